package za.co.brireria.vac;

/**
 * Injection entry point for VAC; SingletonC implements it, so the root component injects VAC.
 */
public interface VAC_GeneratedInjector {
  void injectVAC(VAC vac);
}
