package ca.lanrazo.medialaxis.predicate;

/**
 * Turn direction of three points, or sign of a cross product: RIGHT for a clockwise turn
 * (negative), LEFT for a counter-clockwise turn (positive).
 */
public enum OrientationType {
    /** Clockwise turn; negative cross product. */
    RIGHT,
    /** Points on one line; zero cross product. */
    COLLINEAR,
    /** Counter-clockwise turn; positive cross product. */
    LEFT
}
