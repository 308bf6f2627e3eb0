/*
 * Dagger factory that builds MdmExecutorProvider. get() pulls a Context from the injected provider
 * and passes it to newInstance, while create wraps a provider in a new factory.
 */
package za.co.brireria.vac.manager;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MdmExecutorProvider_Factory implements Factory<MdmExecutorProvider> {
  private final Provider<Context> contextProvider;

  public MdmExecutorProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  // Builds a new instance on every call; nothing is cached here.
  @Override
  public MdmExecutorProvider get() {
    return newInstance(contextProvider.get());
  }

  public static MdmExecutorProvider_Factory create(Provider<Context> contextProvider) {
    return new MdmExecutorProvider_Factory(contextProvider);
  }

  public static MdmExecutorProvider newInstance(Context context) {
    return new MdmExecutorProvider(context);
  }
}
