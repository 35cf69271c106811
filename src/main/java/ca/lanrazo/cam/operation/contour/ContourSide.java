package ca.lanrazo.cam.operation.contour;

/**
 * Which side of the edge path the tool runs on.
 */
public enum ContourSide {
    /** Cut around the outside of the path. */
    OUTSIDE,
    /** Follow the path itself. */
    ON_LINE,
    /** Cut around the inside of the path. */
    INSIDE;
}
