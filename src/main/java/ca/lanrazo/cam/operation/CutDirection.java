package ca.lanrazo.cam.operation;

/**
 * The cutting direction for an operation.
 */
public enum CutDirection {
    /**
     * Used as the fallback direction when the cascade resolves no value.
     */
    CLIMB,
    CONVENTIONAL
}
