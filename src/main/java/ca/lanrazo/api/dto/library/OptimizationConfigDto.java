/*
 * Carries the toolpath optimizer's settings over the wire and converts them both ways. The from
 * method reads each getter of a library OptimizationConfig into the record, and toLibCam builds a
 * fresh config by calling the matching setters. Both methods map the same twelve settings, so
 * adding a setting needs a record component, a getter line in from and a setter line in toLibCam.
 */
package ca.lanrazo.api.dto.library;

import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;

/**
 * Wire form of the toolpath optimizer's knobs ({@link OptimizationConfig}).
 */
public record OptimizationConfigDto(
        boolean redundantMoveEnabled,
        boolean crossOperationOrderingEnabled,
        boolean collinearMergeEnabled,
        double collinearTolerance,
        boolean arcFitEnabled,
        double arcFitXyTolerance,
        double arcFitZTolerance,
        double arcFitMinArcLength,
        double arcFitMinArcAngle,
        boolean feedRateOptimizationEnabled,
        double voxelResolution,
        boolean autoVoxelResolution
) {

    public static OptimizationConfigDto from(OptimizationConfig c) {
        // Arguments are positional and follow the component order; swapping two neighbouring
        // doubles, such as the arc-fit tolerances, still compiles but mixes the settings up.
        return new OptimizationConfigDto(
                c.isRedundantMoveEnabled(),
                c.isCrossOperationOrderingEnabled(),
                c.isCollinearMergeEnabled(),
                c.getCollinearTolerance(),
                c.isArcFitEnabled(),
                c.getArcFitXYTolerance(),
                c.getArcFitZTolerance(),
                c.getArcFitMinArcLength(),
                c.getArcFitMinArcAngle(),
                c.isFeedRateOptimizationEnabled(),
                c.getVoxelResolution(),
                c.isAutoVoxelResolution());
    }

    /** Converts this wire form into a new {@link OptimizationConfig}. */
    public OptimizationConfig toLibCam() {
        // Every setting this record carries is set explicitly below, so the config's own defaults
        // apply only to settings the record lacks.
        OptimizationConfig c = new OptimizationConfig();
        c.setRedundantMoveEnabled(redundantMoveEnabled);
        c.setCrossOperationOrderingEnabled(crossOperationOrderingEnabled);
        c.setCollinearMergeEnabled(collinearMergeEnabled);
        c.setCollinearTolerance(collinearTolerance);
        c.setArcFitEnabled(arcFitEnabled);
        // The record spells this component arcFitXyTolerance, unlike the library's XY getter and
        // setter.
        c.setArcFitXYTolerance(arcFitXyTolerance);
        c.setArcFitZTolerance(arcFitZTolerance);
        c.setArcFitMinArcLength(arcFitMinArcLength);
        c.setArcFitMinArcAngle(arcFitMinArcAngle);
        c.setFeedRateOptimizationEnabled(feedRateOptimizationEnabled);
        c.setVoxelResolution(voxelResolution);
        c.setAutoVoxelResolution(autoVoxelResolution);
        return c;
    }
}
