package ca.lanrazo.cam.operation.pocket.clearing;

/**
 * Clearing patterns used for region fill operations.
 *
 */
public enum ClearingPattern {
    /** Simple parallel lines */
    LINE,

    /** Zigzag / boustrophedon pattern */
    ZIGZAG,

    /** Contour-parallel offset rings */
    OFFSET
}
