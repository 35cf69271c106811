package ca.lanrazo.cam.operation.pocket.clearing;

/**
 * Ordering of pocket clearing paths.
 *
 */
public enum ClearingOrder {
    /**
     * Start from the center and work outward.
     */
    INSIDE_OUT,

    /**
     * Start from outside and work toward the center.
     */
    OUTSIDE_IN,

    /**
     * Automatically choose the appropriate order.
     */
    OPTIMAL
}
