/*
 * Sets StartupActivity's mdmExecutorProvider field from a Dagger Provider. create wraps the
 * provider, and injectMembers calls provider.get() on every injection, so whether activities share
 * one MdmExecutorProvider depends on how that binding is scoped.
 */
package za.co.brireria.vac;

import dagger.MembersInjector;

import javax.inject.Provider;

import za.co.brireria.vac.manager.MdmExecutorProvider;

public final class StartupActivity_MembersInjector implements MembersInjector<StartupActivity> {
  private final Provider<MdmExecutorProvider> mdmExecutorProvider;

  public StartupActivity_MembersInjector(Provider<MdmExecutorProvider> mdmExecutorProvider) {
    this.mdmExecutorProvider = mdmExecutorProvider;
  }

  public static MembersInjector<StartupActivity> create(
      Provider<MdmExecutorProvider> mdmExecutorProvider) {
    return new StartupActivity_MembersInjector(mdmExecutorProvider);
  }

  @Override
  public void injectMembers(StartupActivity instance) {
    injectMdmExecutorProvider(instance, mdmExecutorProvider.get());
  }

  public static void injectMdmExecutorProvider(StartupActivity instance,
      MdmExecutorProvider mdmExecutorProvider) {
    // Assigns the field directly, so StartupActivity's mdmExecutorProvider must not be private.
    instance.mdmExecutorProvider = mdmExecutorProvider;
  }
}
