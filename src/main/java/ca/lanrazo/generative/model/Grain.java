package ca.lanrazo.generative.model;

/**
 * Wood grain orientation; {@code NONE} for non-wood materials (metal, foam, etc.).
 */
public enum Grain {
    /**
     * NONE marks materials with no grain at all, not an unknown direction.
     */
    HORIZONTAL, VERTICAL, NONE
}
