/*
 * Holds mutable toolpath optimization settings: an on/off switch for each pass, tolerances in mm,
 * arc-fit limits and the stock voxel resolution. A new instance takes the field initializer
 * values, which defaults() returns unchanged. disabled() starts from those values and switches
 * four passes off. Setters store any value without range checks. copy() builds an independent
 * instance field by field, so callers can change a copy without touching the source; every field
 * is a primitive, so the copy shares no state.
 */
package ca.lanrazo.cam.toolpath.optimizer;

/**
 * Toolpath optimization settings.
 */
public class OptimizationConfig {

    // --- Redundant Move Removal ---
    private boolean redundantMoveEnabled = true;

    // --- Cross-Operation Ordering ---
    private boolean crossOperationOrderingEnabled = false;

    // --- Collinear Segment Merging ---
    private boolean collinearMergeEnabled = true;
    /**
     * The default is 0.001 mm; no setter here checks ranges, so zero or negative values are stored
     * unchanged.
     */
    private double collinearTolerance = 0.001;   // mm

    // --- Arc Fitting ---
    private boolean arcFitEnabled = true;
    /**
     * The XY and Z arc-fit tolerances are held separately, and both default to 0.01 mm.
     */
    private double arcFitXYTolerance = 0.01;    // mm
    private double arcFitZTolerance = 0.01;     // mm
    /** Minimum arc chord length to qualify for G2/G3 arc fitting (mm). */
    private double arcFitMinArcLength = 0.1;
    /** Minimum arc sweep angle to qualify for G2/G3 arc fitting (degrees). */
    private double arcFitMinArcAngle = 15.0;

    // --- Feed Rate Optimization ---
    private boolean feedRateOptimizationEnabled = true;

    // --- Stock Awareness ---
    /** Voxel resolution for the stock voxelizer, in mm. Default is 0.2 mm. */
    private double voxelResolution = 0.2;

    /** When true, the voxel resolution is computed automatically instead of
     *  using the fixed voxelResolution setting. */
    private boolean autoVoxelResolution = false;

    /**
     * Each call returns a new instance, so changing it never alters the defaults another caller
     * gets.
     */
    public static OptimizationConfig defaults() {
        return new OptimizationConfig();
    }

    /**
     * Turns off redundant-move removal, collinear merging, arc fitting and feed-rate optimization.
     * Cross-operation ordering is already off by default. All tolerances and voxel settings keep
     * their defaults, so re-enabling a pass through a setter uses the default limits.
     */
    public static OptimizationConfig disabled() {
        OptimizationConfig config = new OptimizationConfig();
        config.redundantMoveEnabled = false;
        config.collinearMergeEnabled = false;
        config.arcFitEnabled = false;
        config.feedRateOptimizationEnabled = false;
        return config;
    }

    // --- Getters / Setters ---

    public boolean isRedundantMoveEnabled() { return redundantMoveEnabled; }
    public void setRedundantMoveEnabled(boolean redundantMoveEnabled) { this.redundantMoveEnabled = redundantMoveEnabled; }

    /**
     * This is off by default and disabled() does not touch it, so it stays off unless a caller
     * sets it.
     */
    public boolean isCrossOperationOrderingEnabled() { return crossOperationOrderingEnabled; }
    public void setCrossOperationOrderingEnabled(boolean crossOperationOrderingEnabled) { this.crossOperationOrderingEnabled = crossOperationOrderingEnabled; }

    public boolean isCollinearMergeEnabled() { return collinearMergeEnabled; }
    public void setCollinearMergeEnabled(boolean collinearMergeEnabled) { this.collinearMergeEnabled = collinearMergeEnabled; }

    public double getCollinearTolerance() { return collinearTolerance; }
    public void setCollinearTolerance(double collinearTolerance) { this.collinearTolerance = collinearTolerance; }

    public boolean isArcFitEnabled() { return arcFitEnabled; }
    public void setArcFitEnabled(boolean arcFitEnabled) { this.arcFitEnabled = arcFitEnabled; }

    public double getArcFitXYTolerance() { return arcFitXYTolerance; }
    public void setArcFitXYTolerance(double arcFitXYTolerance) { this.arcFitXYTolerance = arcFitXYTolerance; }

    public double getArcFitZTolerance() { return arcFitZTolerance; }
    public void setArcFitZTolerance(double arcFitZTolerance) { this.arcFitZTolerance = arcFitZTolerance; }

    public double getArcFitMinArcLength() { return arcFitMinArcLength; }
    public void setArcFitMinArcLength(double arcFitMinArcLength) { this.arcFitMinArcLength = arcFitMinArcLength; }

    /**
     * The angle is held in degrees, with a default of 15.
     */
    public double getArcFitMinArcAngle() { return arcFitMinArcAngle; }
    public void setArcFitMinArcAngle(double arcFitMinArcAngle) { this.arcFitMinArcAngle = arcFitMinArcAngle; }

    public boolean isFeedRateOptimizationEnabled() { return feedRateOptimizationEnabled; }
    public void setFeedRateOptimizationEnabled(boolean feedRateOptimizationEnabled) { this.feedRateOptimizationEnabled = feedRateOptimizationEnabled; }

    /**
     * This is a fixed resolution in mm; the auto flag is a separate switch, and setting it leaves
     * this value unchanged.
     */
    public double getVoxelResolution() { return voxelResolution; }
    public void setVoxelResolution(double voxelResolution) { this.voxelResolution = voxelResolution; }

    public boolean isAutoVoxelResolution() { return autoVoxelResolution; }
    public void setAutoVoxelResolution(boolean autoVoxelResolution) { this.autoVoxelResolution = autoVoxelResolution; }

    /** Returns a deep copy of this config. */
    public OptimizationConfig copy() {
        // Each field must be copied here by hand; a field added to the class but left out here
        // would come back in the copy as its initializer default.
        OptimizationConfig c = new OptimizationConfig();
        c.redundantMoveEnabled = this.redundantMoveEnabled;
        c.crossOperationOrderingEnabled = this.crossOperationOrderingEnabled;
        c.collinearMergeEnabled = this.collinearMergeEnabled;
        c.collinearTolerance = this.collinearTolerance;
        c.arcFitEnabled = this.arcFitEnabled;
        c.arcFitXYTolerance = this.arcFitXYTolerance;
        c.arcFitZTolerance = this.arcFitZTolerance;
        c.arcFitMinArcLength = this.arcFitMinArcLength;
        c.arcFitMinArcAngle = this.arcFitMinArcAngle;
        c.feedRateOptimizationEnabled = this.feedRateOptimizationEnabled;
        c.voxelResolution = this.voxelResolution;
        c.autoVoxelResolution = this.autoVoxelResolution;
        return c;
    }
}
