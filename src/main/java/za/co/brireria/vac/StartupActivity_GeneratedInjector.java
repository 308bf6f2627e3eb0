/*
 * Injection entry point: a component implementing it injects a StartupActivity.
 */
package za.co.brireria.vac;

public interface StartupActivity_GeneratedInjector {
  void injectStartupActivity(StartupActivity startupActivity);
}
