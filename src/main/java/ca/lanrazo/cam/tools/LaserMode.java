package ca.lanrazo.cam.tools;

/**
 * How a laser preset drives its beam.
 */
public enum LaserMode {
    /**
     * Read as a marker: any non-null mode makes backfillFeeds skip the preset.
     */
    CUT,
    ENGRAVE
}
