package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Shared state for the laser operations that plan along lines and paths
 * directly.
 *
 * <p>Holds the laser-shaped state
 * ({@code power} / {@code zStep} / {@code numPasses} / {@code overscanDistance})
 * and the shared {@link LaserOperation} plumbing.
 */
public abstract class AbstractLaserLineOperation extends BaseOperation implements LaserOperation {

    /**
     * Default laser power when neither operation nor tool preset sets one.
     */
    private static final int DEFAULT_POWER = 255;

    /** Default number of passes when neither operation nor preset sets one. */
    private static final int DEFAULT_NUM_PASSES = 1;

    /** Override — null = inherit {@link BaseToolPreset#getPower()}. */
    private Integer power;

    /** Override — null = inherit {@link BaseToolPreset#getZStep()}. */
    private Double zStep;

    /** Override — null = inherit {@link BaseToolPreset#getNumPasses()}. */
    private Integer numPasses;

    /** Overscan distance (mm). */
    private double overscanDistance = 0.0;

    protected AbstractLaserLineOperation(UUID id, String name, Path edge, List<Path> islands) {
        super(id, name, edge, islands);
    }

    protected AbstractLaserLineOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    protected AbstractLaserLineOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        return true;
    }

    // ---- LaserOperation override accessors ----

    @Nullable
    public Integer getPower() {
        return power;
    }

    public void setPower(int power) {
        Integer old = this.power;
        this.power = power;
        firePropertyChange("power", old, power);
    }

    @Nullable
    public Integer getPowerOverride() {
        return power;
    }

    /** {@inheritDoc} */
    @Override
    public Integer resolvePowerValue() {
        // An explicit override wins even when it is 0; only null falls through to the preset, and
        // a non-laser preset or no preset gives 255.
        if (power != null) return power;
        return getToolPreset()
                .filter(BaseToolPreset.class::isInstance)
                .map(p -> ((BaseToolPreset) p).getPower())
                .orElse(DEFAULT_POWER);
    }

    @Nullable
    public Double getZStep() {
        return zStep;
    }

    public void setZStep(Double zStep) {
        Double old = this.zStep;
        this.zStep = zStep;
        firePropertyChange("zStep", old, zStep);
    }

    @Nullable
    public Double getZStepOverride() {
        return zStep;
    }

    /**
     * Returns 0 when nothing sets a step, so every pass then runs at the same Z.
     */
    public double resolveZStepValue() {
        if (zStep != null) return zStep;
        return getToolPreset()
                .filter(BaseToolPreset.class::isInstance)
                .map(p -> ((BaseToolPreset) p).getZStep())
                .orElse(0.0);
    }

    @Nullable
    public Integer getNumPasses() {
        return numPasses;
    }

    public void setNumPasses(Integer numPasses) {
        Integer old = this.numPasses;
        this.numPasses = numPasses;
        firePropertyChange("numPasses", old, numPasses);
    }

    @Nullable
    public Integer getNumPassesOverride() {
        return numPasses;
    }

    /**
     * Never null unless a preset returns null: a missing preset falls back to one pass.
     */
    public Integer resolveNumPassesValue() {
        if (numPasses != null) return numPasses;
        return getToolPreset()
                .filter(BaseToolPreset.class::isInstance)
                .map(p -> ((BaseToolPreset) p).getNumPasses())
                .orElse(DEFAULT_NUM_PASSES);
    }

    // ---- Overscan (laser-specific) ----

    public double getOverscanDistance() {
        return overscanDistance;
    }

    public void setOverscanDistance(double overscanDistance) {
        double old = this.overscanDistance;
        this.overscanDistance = overscanDistance;
        firePropertyChange("overscanDistance", old, overscanDistance);
    }

    // ---- Validation ----

    /**
     * Shared pre-checks delegated to {@link LaserValidation}:
     * laser wiring, then horizontal feed rate.
     */
    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = validationSource();
        // Feed checks run only when the wiring check passes, since a failed wiring check returns
        // the list early.
        if (!LaserValidation.appendWiring(this, source, issues)) return issues;
        LaserValidation.appendHorizontalFeed(this, source, issues);
        return issues;
    }

    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.dynamicPower();
    }

    // ---- Laser-style planning hooks ----

    @Override
    protected double resolveMicroRetract() { return 0; }

    /** Laser has no plunge — the vertical feed rate is the horizontal one. */
    @Override
    protected double resolveVFeedRate() { return resolveHFeedRate(); }

    /**
     * Laser paths are cut in the order the planners emit them rather than being re-sorted.
     */
    @Override
    protected boolean preservesEmittedPathOrder() { return true; }

    @Override
    protected Integer resolveLaserPower() { return resolvePowerValue(); }

    @Override
    protected double resolveOverscanDistance() { return getOverscanDistance(); }

    // ---- Shared conversions + state copy used by subclass planners ----

    /**
     * Convert LineSegments to CuttingLines at the given Z level.
     * Useful for laser operations where each segment is a separate cutting element.
     */
    protected List<CuttingPath> segmentsToCuttingPaths(List<LineSegment> segments, double depth) {
        // Each segment becomes its own two-point line at the given depth; input Z is discarded.
        List<CuttingPath> paths = new ArrayList<>(segments.size());
        for (LineSegment seg : segments) {
            Point3D start = seg.start().withZ(depth);
            Point3D end = seg.end().withZ(depth);
            paths.add(new CuttingLine(List.of(start, end)));
        }
        return paths;
    }

    /**
     * Convert Paths (contours) to CuttingPaths at the given Z level. Each
     * Path becomes a single CuttingPath; empty Paths are skipped.
     */
    protected List<CuttingPath> pathsToCuttingPaths(List<Path> geometryPaths, double depth) {
        List<CuttingPath> paths = new ArrayList<>(geometryPaths.size());
        for (Path path : geometryPaths) {
            // A path with no segments would give a cutting path with nothing to cut, so it is
            // dropped rather than converted.
            if (path.getSegments().isEmpty()) continue;
            paths.add(CuttingPathConverter.toCuttingPath(path, depth));
        }
        return paths;
    }

    /**
     * Copy the laser-specific state (every nullable override field +
     * {@code overscanDistance}) onto the target. Generic base state goes
     * through {@link BaseOperation#copyStateTo}.
     */
    protected void copyLaserStateTo(AbstractLaserLineOperation target) {
        // Fields are assigned directly, so no property-change events fire on the target.
        target.power = this.power;
        target.zStep = this.zStep;
        target.numPasses = this.numPasses;
        target.overscanDistance = this.overscanDistance;
    }
}
