package ca.lanrazo.cam.operation.contour;

/** Where a tab marker's geometry originated. */
public enum TabOrigin {
    /** User-placed tab (in MANUAL mode). */
    MANUAL,
    /** Auto-generated tab (in AUTO mode). */
    AUTO
}
