package ca.lanrazo.cam.operation.contour;

/**
 * How tabs are configured for a contour operation.
 */
public enum TabMode {
    /** No tabs. */
    OFF,
    /** Automatic distribution of tabs around the contour. */
    AUTO,
    /** User-specified manual tab positions along the contour. */
    MANUAL
}
