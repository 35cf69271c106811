package ca.lanrazo.cam.material;

/** Coarse classification of a stock material. */
public enum MaterialCategory {
    /**
     * Coarse buckets only; a material may also carry no category at all.
     */
    WOOD,
    METAL,
    PLASTIC,
    COMPOSITE,
    FOAM,
    OTHER
}
