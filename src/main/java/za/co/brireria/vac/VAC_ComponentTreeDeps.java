package za.co.brireria.vac;

/**
 * Declares an empty final class with no fields, methods or state.
 */
public final class VAC_ComponentTreeDeps {
}
