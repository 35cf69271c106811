package ca.lanrazo.generative.model;

/**
 * A function that takes from or adds to outer material / changes physical geometry:
 * tabs, pockets, holes. Applied to a {@link Part}, it yields the changed part.
 */
@FunctionalInterface
public interface Feature {
    /**
     * Returns a new part; Part is immutable, so the input is left as it was.
     */
    Part applyTo(Part part);
}
