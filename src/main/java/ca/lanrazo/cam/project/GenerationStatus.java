package ca.lanrazo.cam.project;

/**
 * High-level status of the generation pipeline.
 */
public enum GenerationStatus {
    IDLE,                       // Nothing analyzed
    COLLECTING_OPERATIONS,
    CREATING_STOCK_VOLUME,
    MARKING_VOLUMES,
    PREPARING_PATHS,
    PLANNING_TOOLPATH,
    COMPUTING_STATS,
    COMPLETE,
    CANCELLED,
    FAILED;

    /**
     * Whether a generation pass is in flight (any of the six generation phases).
     * False for IDLE and every terminal state.
     */
    public boolean isRunning() {
        // Depends on declaration order: the six phases must stay contiguous between
        // COLLECTING_OPERATIONS and COMPUTING_STATS.
        return this.ordinal() >= COLLECTING_OPERATIONS.ordinal()
                && this.ordinal() <= COMPUTING_STATS.ordinal();
    }
}
