package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Heightfield;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Finishes an imported surface {@link Heightfield} with the resolved {@link SweepProfile}, both
 * raster and waterline.
 *
 * <p>Shallow ground gets a raster ({@link SurfaceRasterPlanner}); ground steeper than
 * {@link #getSteepAngleThreshold()} is finished by a tool-center-compensated waterline.
 */
public class SurfaceFinishOperation extends BaseOperation implements SurfaceOperation {

    /**
     * Default raster sample spacing and along-line step (mm); also the floor for the raster
     * stepover, which is never smaller than it.
     */
    public static final double DEFAULT_SAMPLE_STEP = 0.5;
    /** Level spacing when neither a scallop height nor a depth-of-cut is set (mm). */
    public static final double DEFAULT_Z_STEP = 1.0;
    /** Ground steeper than this (degrees from horizontal) is finished by waterline, not raster. */
    public static final double DEFAULT_STEEP_ANGLE = 45.0;

    /**
     * Tolerance (mm) for the placement checks and for rejecting a vanishing scallop-derived level
     * spacing.
     */
    private static final double PLACEMENT_EPS = 1e-6;

    /** The imported surface heightfield. */
    @Nullable private Heightfield surface;

    /** Model extents the surface covers. */
    @Nullable private Aabb bounds;

    /** Where the surface came from. */
    @Nullable private SurfaceSource surfaceSource;

    /**
     * Z offset added to every surface height to place it in the stock; negative sinks the part
     * into the material.
     */
    private double translateZ;

    /** Raster scan-line sample spacing and along-line step (mm). */
    private double sampleStep = DEFAULT_SAMPLE_STEP;
    /** Raster line direction: {@code true} runs lines along X (stepping over in Y). */
    private boolean scanAlongX = true;
    /** Angle above which a wall is finished by waterline instead of raster (degrees from horizontal). */
    private double steepAngleThreshold = DEFAULT_STEEP_ANGLE;
    /** Target waterline cusp height (mm); when {@code > 0} it derives the level spacing, else the depth-of-cut. */
    private double scallopHeight;

    /**
     * Restores an existing operation by id; the surface, bounds and source start unset and must be
     * bound separately.
     */
    public SurfaceFinishOperation(UUID id, String name, @Nullable Path edgePath, @Nullable List<Path> voidPaths) {
        super(id, name, edgePath, voidPaths);
    }

    public SurfaceFinishOperation(String name) {
        super(name);
    }

    /** Convenience: attach an imported heightfield and its world bounds in one call. */
    public SurfaceFinishOperation(String name, Heightfield surface, Aabb bounds) {
        // The surface and bounds are set together so planning, which needs both, can run without a
        // later setSurface call.
        super(name);
        this.surface = surface;
        this.bounds = bounds;
    }

    @Nullable public Heightfield getSurface() { return surface; }

    @Override
    public void setSurface(Heightfield surface, Aabb bounds) {
        this.surface = surface;
        this.bounds = bounds;
    }

    @Override
    @Nullable
    public SurfaceSource getSurfaceSource() { return surfaceSource; }

    @Override
    public void setSurfaceSource(@Nullable SurfaceSource source) { this.surfaceSource = source; }

    @Nullable public Aabb getBounds() { return bounds; }

    /** Z offset of the surface in the stock ({@code 0} = heights unshifted). */
    public double getTranslateZ() { return translateZ; }
    /**
     * Not validated: any Z offset is allowed, and validateOperation warns when the placed peak or
     * valley ends up outside the stock.
     */
    public void setTranslateZ(double translateZ) { this.translateZ = translateZ; }

    public double getSampleStep() { return sampleStep; }
    public void setSampleStep(double sampleStep) {
        // Zero would make the raster and slicer sample counts divide by zero, so only positive
        // steps are accepted.
        if (sampleStep <= 0) throw new IllegalArgumentException("sampleStep must be positive, got " + sampleStep);
        this.sampleStep = sampleStep;
    }

    /** Whether raster scan lines run along X (stepping over in Y) rather than along Y. */
    public boolean isScanAlongX() { return scanAlongX; }
    public void setScanAlongX(boolean scanAlongX) { this.scanAlongX = scanAlongX; }

    /** Slope-angle (degrees from horizontal) above which a point is finished by waterline instead of raster. */
    public double getSteepAngleThreshold() { return steepAngleThreshold; }
    public void setSteepAngleThreshold(double steepAngleThreshold) {
        // Zero would mark every sample steep and leave nothing to raster; 90 is allowed and leaves
        // only vertical ground to the waterline.
        if (steepAngleThreshold <= 0 || steepAngleThreshold > 90) {
            throw new IllegalArgumentException("steepAngleThreshold must be in (0, 90], got " + steepAngleThreshold);
        }
        this.steepAngleThreshold = steepAngleThreshold;
    }

    /** Target waterline cusp height (mm); {@code 0} means use the depth-of-cut for level spacing. */
    public double getScallopHeight() { return scallopHeight; }
    public void setScallopHeight(double scallopHeight) {
        // Zero is the "unset" value that falls back to the depth-of-cut, so only negatives are
        // rejected.
        if (scallopHeight < 0) throw new IllegalArgumentException("scallopHeight must be >= 0, got " + scallopHeight);
        this.scallopHeight = scallopHeight;
    }

    /**
     * Waterline level spacing. If a scallop height is set it drives the spacing so the cusp left
     * between adjacent levels equals it; otherwise the depth-of-cut is used.
     */
    private double resolveZStep(double toolRadius) {
        // A zero tool radius would make the cusp formula meaningless, so both values must be
        // positive before it is used.
        if (scallopHeight > 0 && toolRadius > 0) {
            // Clamp below the radius so 2Rh - h^2 stays positive; at h = R the cusp formula no
            // longer describes adjacent levels.
            double h = Math.min(scallopHeight, 0.99 * toolRadius);
            // Cusp between adjacent levels: h = R - sqrt(R^2-(dz/2)^2) -> dz = 2*sqrt(2*R*h - h^2).
            double dz = 2.0 * Math.sqrt(2.0 * toolRadius * h - h * h);
            // Example: R = 3, h = 0.1 gives dz = 2*sqrt(0.6 - 0.01) ≈ 1.54 mm. A vanishing dz
            // would make the waterline loop step by almost nothing, so it falls back.
            if (dz > PLACEMENT_EPS) return dz;
        }
        Double docValue = resolveDepthOfCutValue();
        // Used when no scallop is set or it gave no usable spacing; a missing or non-positive
        // depth-of-cut uses the 1 mm default.
        return (docValue != null && docValue > 0) ? docValue : DEFAULT_Z_STEP;
    }

    @Override
    protected boolean preservesEmittedPathOrder() {
        // Emit raster and waterline paths in the order they were planned.
        return true;
    }

    // ─── Operation region / volume ────────────────────────────────────────

    @Override
    @Nullable
    public PolygonSet getOperationRegion() {
        // Null when no bounds are bound or the footprint has no area.
        return SurfaceRegion.footprint(bounds);
    }

    @Override
    @Nullable
    public Volume getOperationVolume(StockVolume stockVolume) {
        // Null when nothing lies below the stock top under the placed surface.
        return SurfaceRegion.placedVolume(bounds, translateZ, stockVolume);
    }

    // ─── Planning ─────────────────────────────────────────────────────────

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        Heightfield field = this.surface;
        Aabb region = this.bounds;
        // An operation with no bound surface plans no cutting at all.
        if (field == null || region == null) return List.of();

        SurfacePlacement placement = new SurfacePlacement(translateZ);
        SweepProfile profile = resolveSweepProfile();
        // Floored at 0.01 mm so a zero-size profile still yields a positive radius, offset and
        // stepover.
        double toolRadius = Math.max(profile.tipRadius() + profile.cornerRadius(), 0.01);
        double toolDiameter = 2.0 * toolRadius;
        Double stepoverValue = resolveStepoverValue();
        // Stepover is a fraction of the diameter (default 0.5), kept at least one sample step.
        // Example: 6 mm tool, 0.4 stepover, 0.5 step gives 2.4 mm.
        double rasterStepover = Math.max((stepoverValue != null ? stepoverValue : 0.5) * toolDiameter, sampleStep);
        double zStep = resolveZStep(toolRadius);

        // Peak and valley are passed already placed, so every Z the planner sees is in the same
        // stock-relative frame as the sampler.
        return new SurfaceFinishPlanner(placement.place(field), region,
                placement.placedPeakZ(region), placement.placedValleyZ(region),
                sampleStep, rasterStepover, zStep, toolRadius, profile,
                scanAlongX, steepAngleThreshold).plan();
    }

    // ─── Validation ───────────────────────────────────────────────────────

    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> messages = new ArrayList<>(super.validateOperation());
        // Placement checks need both the surface and the project stock; without them only the base
        // checks are returned.
        if (surface == null || bounds == null || getProject() == null) return messages;

        String source = validationSource();
        SurfacePlacement placement = new SurfacePlacement(translateZ);
        // Sit-above-stock check: the placed peak must not rise above the stock top.
        if (placement.placedPeakZ(bounds) > PLACEMENT_EPS) {
            messages.add(new ValidationIssue(ValidationIssue.Severity.WARNING, source,
                "Surface peak sits above the stock top; lower translateZ so it cuts into stock."));
        }
        // The placed valley must not fall below the stock bottom.
        if (getProject().getStock() != null
                && placement.placedValleyZ(bounds) < -getProject().getStock().z() - PLACEMENT_EPS) {
            // The stock bottom sits at -stock.z(), so a valley lower than that cannot be reached
            // in the material.
            messages.add(new ValidationIssue(ValidationIssue.Severity.WARNING, source,
                "Surface valley sits below the stock floor; the model is deeper than the stock."));
        }
        return messages;
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        List<PropertyDescriptor> props = new ArrayList<>(super.optionalProperties());
        props.add(PropertyDescriptor.mm("translateZ", 0.0,
            "Z placement of the imported surface in the stock (mm; 0 = stock surface, negative = into material)"));
        props.add(PropertyDescriptor.mm("sampleStep", DEFAULT_SAMPLE_STEP,
            "Surface sampling spacing (mm); finer = tighter"));
        props.add(new PropertyDescriptor("scanAlongX", "bool", null, true,
            "Raster scan lines run along X (stepping over in Y); false runs them along Y"));
        props.add(new PropertyDescriptor("steepAngleThreshold", "double", "deg", DEFAULT_STEEP_ANGLE,
            "Slope angle above which a wall is finished by waterline instead of raster"));
        props.add(PropertyDescriptor.mm("scallopHeight", 0.0,
            "Target waterline cusp height (mm); when >0 it drives level spacing instead of depth-of-cut"));
        return props;
    }

    @Override
    public Operation copy() {
        // copyStateTo runs first so the surface fields below are set on top of the base state.
        SurfaceFinishOperation copy = new SurfaceFinishOperation(getName() + " (Copy)");
        copyStateTo(copy);
        // The surface, bounds and source are shared with the copy.
        copy.surface = this.surface;
        copy.bounds = this.bounds;
        copy.surfaceSource = this.surfaceSource;
        copy.translateZ = this.translateZ;
        copy.sampleStep = this.sampleStep;
        copy.scanAlongX = this.scanAlongX;
        copy.steepAngleThreshold = this.steepAngleThreshold;
        copy.scallopHeight = this.scallopHeight;
        return copy;
    }

    @Override
    public String toString() {
        return "SurfaceFinishOperation[name=" + getName() + "]";
    }
}
