package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy;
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
 * Roughs an imported 3D model given as a heightfield plus its XY bounds.
 * Depth-stepped: from one depth-of-cut below the stock top down to the
 * model's lowest point, each level clearing the footprint area not occupied
 * by model material above that level (grown by the finish allowance and
 * compensated by the tool radius), with
 * {@link ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy}
 * waves.
 *
 * <p>The source blob ({@link #getSurfaceSource()}) is carried alongside the
 * surface and bounds; toolpath generation uses only the surface, bounds and
 * tool.</p>
 */
public class SurfaceRoughingOperation extends BaseOperation implements SurfaceOperation {

    /** Default depth-of-cut step between roughing levels (mm). */
    public static final double DEFAULT_DEPTH_OF_CUT = 1.0;
    /** Default finish allowance left on the model for a finishing pass (mm). */
    public static final double DEFAULT_FINISH_ALLOWANCE = 0.5;
    /** Default cross-section slicing step (mm). */
    public static final double DEFAULT_SLICE_STEP = 0.5;
    /**
     * Slack for the Z placement checks, so a surface whose peak or valley lands exactly on the
     * stock top or floor does not warn or get skipped over rounding noise.
     */
    private static final double PLACEMENT_EPS = 1e-6;

    /**
     * Stays null until a surface is supplied; every consumer must then treat the operation as
     * having nothing to cut.
     */
    @Nullable
    private Heightfield surface;
    @Nullable
    private Aabb bounds;
    @Nullable
    private SurfaceSource surfaceSource;

    /**
     * Defaults to 0, which lays the surface on the stock top; negative values sink it into the
     * material.
     */
    private double translateZ;
    private double finishAllowance = DEFAULT_FINISH_ALLOWANCE;
    private double sliceStep = DEFAULT_SLICE_STEP;

    public SurfaceRoughingOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public SurfaceRoughingOperation(String name) {
        super(name);
    }

    /**
     * Surface and bounds are stored as given, so later changes to the passed objects show through
     * here.
     */
    public SurfaceRoughingOperation(String name, Heightfield surface, Aabb bounds) {
        super(name);
        this.surface = surface;
        this.bounds = bounds;
    }

    /** The rasterized surface, or null when none is set (no toolpath is generated then). */
    @Nullable
    public Heightfield getSurface() {
        return surface;
    }

    /** Set the surface and its XY footprint together. */
    @Override
    public void setSurface(Heightfield surface, Aabb bounds) {
        // Both are replaced together, so the surface and its footprint never refer to different
        // imports.
        this.surface = surface;
        this.bounds = bounds;
    }

    /** The import source blob, or null when none is attached. */
    @Override
    @Nullable
    public SurfaceSource getSurfaceSource() {
        return surfaceSource;
    }

    /**
     * Attach the source blob. Setting the surface via {@link #setSurface(Heightfield,
     * Aabb)} never clears the source.
     */
    @Override
    public void setSurfaceSource(@Nullable SurfaceSource source) {
        this.surfaceSource = source;
    }

    /** XY bounds the heightfield covers, or null with no surface. */
    @Nullable
    public Aabb getBounds() {
        return bounds;
    }

    /** Z placement (mm): 0 lays the surface on the stock top, negative sinks it into material. */
    public double getTranslateZ() {
        return translateZ;
    }

    public void setTranslateZ(double translateZ) {
        this.translateZ = translateZ;
    }

    public double getFinishAllowance() {
        return finishAllowance;
    }

    /** Material left around the model (mm) for a finishing pass; {@code >= 0}. */
    public void setFinishAllowance(double finishAllowance) {
        // Zero is allowed and means the levels cut right up to the sliced contour of the model.
        if (finishAllowance < 0) {
            throw new IllegalArgumentException("finishAllowance must be >= 0, got " + finishAllowance);
        }
        this.finishAllowance = finishAllowance;
    }

    public double getSliceStep() {
        return sliceStep;
    }

    /** Cross-section sampling spacing (mm); finer step = tighter contours. Must be positive. */
    public void setSliceStep(double sliceStep) {
        // Zero or negative would leave the slicer's grid axis with no usable spacing.
        if (sliceStep <= 0) {
            throw new IllegalArgumentException("sliceStep must be positive, got " + sliceStep);
        }
        this.sliceStep = sliceStep;
    }

    @Override
    @Nullable
    public PolygonSet getOperationRegion() {
        // Derived from the bounds only, so the region follows setSurface without needing extra
        // state.
        return SurfaceRegion.footprint(bounds);
    }

    @Override
    @Nullable
    public Volume getOperationVolume(StockVolume stockVolume) {
        return SurfaceRegion.placedVolume(bounds, translateZ, stockVolume);
    }

    /**
     * Warns when the placed surface does not sit within the stock's depth:
     * its peak above the stock top, or its valley below the stock floor.
     */
    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> messages = new ArrayList<>(super.validateOperation());
        // With no surface, bounds or project there is nothing placed to check, so only the base
        // issues are returned.
        if (surface == null || bounds == null || getProject() == null) {
            return messages;
        }
        String source = validationSource();
        SurfacePlacement placement = new SurfacePlacement(translateZ);
        // Peak above the stock top.
        if (placement.placedPeakZ(bounds) > PLACEMENT_EPS) {
            messages.add(new ValidationIssue(ValidationIssue.Severity.WARNING, source,
                    "Surface peak sits above the stock top; lower translateZ so it cuts into stock."));
        }
        // Valley below the stock floor: the model is deeper than the stock.
        if (getProject().getStock() != null
                && placement.placedValleyZ(bounds) < -getProject().getStock().z() - PLACEMENT_EPS) {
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
        props.add(PropertyDescriptor.mm("finishAllowance", DEFAULT_FINISH_ALLOWANCE,
                "Material (mm) left around the model for a finishing pass"));
        props.add(PropertyDescriptor.mm("sliceStep", DEFAULT_SLICE_STEP,
                "Cross-section sampling spacing (mm); finer = tighter"));
        return props;
    }

    /**
     * Clears the stock around the model, leaving the finish allowance; level
     * stepdowns come from the operation's depth-of-cut parameter.
     */
    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        // Copied into locals once, so the null checks and the planner below all see the same pair.
        Heightfield field = surface;
        Aabb region = bounds;
        if (field == null || region == null) {
            return List.of();
        }
        SurfacePlacement placement = new SurfacePlacement(translateZ);
        double valley = placement.placedValleyZ(region);
        // The model sits at or above the stock top → nothing to rough.
        if (valley >= -PLACEMENT_EPS) {
            return List.of();
        }
        SweepProfile profile = resolveSweepProfile();
        // 0.01 floors a degenerate (zero-width) profile so the stepover
        // always has width to offset.
        double toolRadius = Math.max(profile.tipRadius() + profile.cornerRadius(), 0.01);
        double toolWidth = 2 * toolRadius;
        Double stepoverFraction = resolveStepoverValue();
        // A missing stepover falls back to half the tool width; for example, a 3 mm tool radius
        // gives width 6 and stepover 3.
        double stepover = Math.max((stepoverFraction != null ? stepoverFraction : 0.5) * toolWidth, 0.01);
        Double doc = resolveDepthOfCutValue();
        // A missing or non-positive depth of cut would stall the level loop, so the default is
        // used instead.
        double depthOfCut = (doc != null && doc > 0) ? doc : DEFAULT_DEPTH_OF_CUT;

        return new SurfaceRoughingPlanner(placement.place(field), region, valley, sliceStep, depthOfCut,
                finishAllowance, toolRadius, toolWidth, stepover, new OffsetClearingStrategy()).plan();
    }

    @Override
    public Operation copy() {
        SurfaceRoughingOperation copy = new SurfaceRoughingOperation(getName() + " (Copy)");
        copyStateTo(copy);
        // The surface, bounds and source are shared with the copy rather than duplicated.
        copy.surface = this.surface;
        copy.bounds = this.bounds;
        copy.surfaceSource = this.surfaceSource;
        copy.translateZ = this.translateZ;
        copy.finishAllowance = this.finishAllowance;
        copy.sliceStep = this.sliceStep;
        return copy;
    }

    @Override
    public String toString() {
        return "SurfaceRoughingOperation[name=" + getName() + "]";
    }
}
