package ca.lanrazo.medialaxis.predicate;

/**
 * Three-way outcome of a fast predicate: the answer is known to be less or more, or the fast
 * path could not decide and an exact evaluation must follow.
 */
public enum PredicateResult {
    /** The left-hand quantity is smaller. */
    LESS,
    /** The fast path could not decide. */
    UNDEFINED,
    /** The left-hand quantity is larger. */
    MORE
}
