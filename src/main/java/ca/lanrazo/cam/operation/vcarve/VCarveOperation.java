package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisComputer;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisOptimizer;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * V-carving operation using the medial axis algorithm.
 *
 * <p>Each medial-axis branch is milled at a sequence of passes, one per depth in
 * {@code passDepths}. Depth is expressed via {@code depthOfCut} (per-pass depth,
 * null/0 = single pass).
 *
 * <p>The operation delegates to:
 * <ul>
 *   <li>{@link VCarveParamResolver} — tool/edge/depth resolution, optimizer setup</li>
 *   <li>{@link VCarveVolumeModeler} — stock-removal volume</li>
 *   <li>{@link VCarveGroupBuilder} — pipeline: prepare branches, optimise per pass</li>
 *   <li>{@link FlatFillBuilder} — flat-bottom pocket fill</li>
 * </ul>
 */
public class VCarveOperation extends BaseOperation {

    /**
     * When true, the medial axis radii are clamped to the tool's maximum half-width
     * and regions too wide for the V-bit are covered by a flat-bottom pocket fill.
     * When false, too-wide regions are rejected with an error.
     */
    private volatile boolean flatBottom;

    /** Tolerance mode for medial axis arc fitting. */
    private MedialAxisOptimizer.ToleranceMode toleranceMode;

    /** Z tolerance in mm (null = use default). */
    private Double zTolerance;

    /** Max Z raise in mm (null = use default). */
    private Double maxZRaise;

    /** Significance threshold for merging small branches (null = use default). */
    private Double significanceThreshold;

    // Transient; readResolve (below) reinitialises it after deserialisation.
    private transient MedialAxisCache medialCache = new MedialAxisCache();

    /**
     * Deserialisation skips the field initialisers, so this hook recreates the
     * transient {@code medialCache}.
     */
    @java.io.Serial
    private Object readResolve() {
        // Without this the cache is null after deserialisation, and the first medial-axis call
        // throws a NullPointerException.
        this.medialCache = new MedialAxisCache();
        return this;
    }

    public VCarveOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public VCarveOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public VCarveOperation(String name) {
        super(name);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns {@link #getEndDepth()} directly rather than the inherited fallback,
     * so the per-pass depth of cut is not interpreted as a target Z. Null means
     * "no end depth constraint".
     */
    @Override
    @Nullable
    public Double resolveEndDepthValue() {
        // Kept as its own method so FlatFillBuilder.resolveMaxDepth can fall back to depth of cut
        // only when no end depth is set.
        return getEndDepth();
    }

    /**
     * Whether the operation is in flat-bottom mode: too-wide regions are clamped and
     * filled instead of rejected. See {@link #flatBottom}.
     */
    public boolean isFlatBottom() { return flatBottom; }

    /** Sets flat-bottom mode and fires {@code flatBottom} PropertyChange. */
    public void setFlatBottom(boolean flatBottom) {
        boolean old = this.flatBottom;
        this.flatBottom = flatBottom;
        // This does not invalidate the medial cache; the change still takes effect because the
        // fill offset is part of the cache key.
        firePropertyChange("flatBottom", old, flatBottom);
    }

    /** Returns the tolerance mode for arc fitting. */
    public MedialAxisOptimizer.ToleranceMode getToleranceMode() { return toleranceMode; }

    /** Sets the tolerance mode and fires PropertyChange. */
    public void setToleranceMode(MedialAxisOptimizer.ToleranceMode toleranceMode) {
        MedialAxisOptimizer.ToleranceMode old = this.toleranceMode;
        this.toleranceMode = toleranceMode;
        firePropertyChange("toleranceMode", old, toleranceMode);
    }

    /** Returns the Z tolerance in mm, or null to use the default. */
    public Double getZTolerance() { return zTolerance; }

    /** Sets the Z tolerance and fires PropertyChange. */
    public void setZTolerance(Double zTolerance) {
        Double old = this.zTolerance;
        this.zTolerance = zTolerance;
        firePropertyChange("zTolerance", old, zTolerance);
    }

    /** Returns the max Z raise in mm, or null to use the default. */
    public Double getMaxZRaise() { return maxZRaise; }

    /** Sets the max Z raise and fires PropertyChange. */
    public void setMaxZRaise(Double maxZRaise) {
        Double old = this.maxZRaise;
        this.maxZRaise = maxZRaise;
        firePropertyChange("maxZRaise", old, maxZRaise);
    }

    /** Returns the significance threshold, or null to use the default. */
    public Double getSignificanceThreshold() { return significanceThreshold; }

    /** Sets the significance threshold and fires PropertyChange. */
    public void setSignificanceThreshold(Double significanceThreshold) {
        Double old = this.significanceThreshold;
        this.significanceThreshold = significanceThreshold;
        firePropertyChange("significanceThreshold", old, significanceThreshold);
    }

    /** Transient: holds the last medial axis optimizer for diagnostics. */
    transient volatile MedialAxisOptimizer lastMedialAxisOptimizer;

    /**
     * Returns the last medial axis optimizer diagnostic report, or null if no computation
     * has occurred yet.
     */
    @Nullable
    public String getMedialAxisDiagnostics() {
        return lastMedialAxisOptimizer != null ? lastMedialAxisOptimizer.getDiagnostics() : null;
    }

    /**
     * Returns the medial axis paths for this operation, or an empty list when there is
     * no closed edge. Results are cached on the medial-axis cache to avoid recomputation.
     */
    public List<Path> getMedialAxisPaths() {
        MedialAxisComputer.MedialAxisResult result = getMedialAxisResult();
        if (result == null) return List.of();
        // The memoised list is the one stored in the cache and is returned directly to every
        // caller.
        return medialCache.pathsOnly(result);
    }

    /**
     * Returns the raw medial axis result (paths + per-vertex inscribed radius).
     * Same caching semantics as {@link #getMedialAxisPaths()}.
     *
     * <p>When flat-bottom mode is on, the computation receives a fill offset of twice
     * {@link FlatFillBuilder#fillHalfWidth}; otherwise the offset is 0.
     *
     * <p>Recomputed when the edge, islands, or fill offset change.
     */
    @Nullable
    MedialAxisComputer.MedialAxisResult getMedialAxisResult() {
        // Flat-bottom off makes the offset 0. When it is on, the offset is a full width; for
        // example, a half-width of 5 mm gives 10 mm.
        double fillOffset = FlatFillBuilder.fillHalfWidth(this) * 2.0;
        return medialCache.result(
                getEdge().orElse(null), getIslands(), executionStrategy(), fillOffset);
    }

    /** Invalidates the cached medial axis result. Called when the edge or islands change. */
    private void invalidateMedialAxisCache() {
        // Clears the cache on every change, even though the cache also detects a different edge by
        // itself.
        medialCache.invalidate();
    }

    /**
     * Sets the edge path and invalidates the cached medial axis result.
     */
    @Override
    public void setEdge(Path edge) {
        super.setEdge(edge);
        invalidateMedialAxisCache();
    }

    @Override
    public void addIsland(Path island) {
        super.addIsland(island);
        invalidateMedialAxisCache();
    }

    @Override
    public void removeIsland(Path island) {
        super.removeIsland(island);
        invalidateMedialAxisCache();
    }

    @Override
    public void clearIslands() {
        super.clearIslands();
        invalidateMedialAxisCache();
    }

    /**
     * Returns the operation volume for stock removal: the V-groove volume,
     * unioned with the flat-fill pocket volume when {@link #isFlatBottom} is on.
     * See {@link VCarveVolumeModeler} and {@link FlatFillBuilder}.
     */
    @Nullable
    @Override
    public Volume getOperationVolume(StockVolume stockVolume) {
        // The groove volume is computed before the flat fill, which is only added when it applies.
        return FlatFillBuilder.combinedVolume(this,
                stockVolume, VCarveVolumeModeler.volume(this, stockVolume));
    }

    /**
     * Creates cutting groups for this operation using medial axis-based toolpath generation.
     *
     * <p>For each pass in {@code passDepths}, every branch whose natural depth goes beyond
     * the previous pass is optimised with
     * {@link MedialAxisOptimizer#optimizeBranchWithStart} and emitted as its own cutting group.
     */
    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        return VCarveGroupBuilder.build(this);
    }

    @Override
    public List<CuttingGroup> getPathGroups() {
        // The flat fill is added outside super.getPathGroups(), so the pocket is rebuilt on every
        // call rather than held with the base groups.
        return FlatFillBuilder.withFlatFill(this, super.getPathGroups());
    }

    /**
     * Computes the list of pass depths for the carving operation.
     *
     * @param maxDepth    maximum cut depth (positive value below surface)
     * @param depthOfCut  per-pass depth, or null for single pass to full depth
     * @return ordered list of pass depths (each is depth below surface, increasing)
     */
    static List<Double> computePassDepths(double maxDepth, Double depthOfCut) {
        // No per-pass depth, a non-positive one, or one at or beyond the max gives a single
        // full-depth pass.
        if (depthOfCut == null || depthOfCut <= 0.0 || depthOfCut >= maxDepth) {
            return List.of(maxDepth);
        }
        List<Double> depths = new ArrayList<>();
        double depth = depthOfCut;
        // Example: a max of 5 with a 2 mm depth of cut gives 2, 4, 5. With a max of 4, the 1e-9
        // keeps a 3.999999999 step from adding an extra pass just before the final 4.
        while (depth < maxDepth - 1e-9) {
            depths.add(depth);
            depth += depthOfCut;
        }
        depths.add(maxDepth);
        return depths;
    }

    /**
     * Validates the operation configuration.
     *
     * <p>V-carve operations require a closed edge and a variable-width tool.
     */
    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> issues = new ArrayList<>(super.validateOperation());
        String source = validationSource();

        // Tool check
        ToolPreset preset = getToolPreset().orElse(null);
        // With no tool or project, nothing is reported here; the missing preset is left to the
        // base validation.
        Tool vcarveCheckTool = preset != null && getProject() != null
                ? getProject().tools().get(preset.getToolId()) : null;
        if (vcarveCheckTool != null && !vcarveCheckTool.isVariableWidth()) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, "V-carve requires a variable-width tool (V-bit)"));
        }

        // Edge check, skipped for selector-fanout ops.
        if (!isSelectorFanout()) {
            Path edge = getEdge().orElse(null);
            if (edge == null) {
                issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, "V-carve operation requires an edge path"));
            } else if (!edge.isClosed()) {
                issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, "V-carve operation requires a closed edge path"));
            }
        }

        return issues;
    }

    /** Returns the tool requirement for V-carve operations. */
    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.tapered();
    }

    // ---- Capabilities ---------------------------------------------------------------

    @Override
    public OperationCapabilities capabilities() {
        return OperationCapabilities.SPINDLE_EDGE_WITH_ISLANDS;
    }

    // ---- PropertyDescriptors --------------------------------------------------------

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
        base.add(new PropertyDescriptor("flatBottom", "bool", null, false,
                "Clamp regions too wide for the V-bit to a flat floor at max depth instead of rejecting them"));
        base.add(new PropertyDescriptor("toleranceMode",
                PropertyDescriptor.enumType(MedialAxisOptimizer.ToleranceMode.class),
                null, null,
                "Arc-fit tolerance mode for the medial axis approximation"));
        base.add(PropertyDescriptor.mm("zTolerance", null, "Maximum Z error from arc fit (mm)"));
        base.add(PropertyDescriptor.mm("maxZRaise", null, "Maximum tool lift allowed (mm)"));
        base.add(PropertyDescriptor.frac("significanceThreshold", null,
                "Smallest medial-axis branch (as fraction of max width) to keep"));
        // Returned as an unmodifiable copy, so callers can't add to the descriptor list.
        return List.copyOf(base);
    }

    @Override
    public String toString() {
        return "VCarveOperation[name=" + getName() + "]";
    }

    @Override
    public VCarveOperation copy() {
        VCarveOperation copy = new VCarveOperation(getName() + " (Copy)");
        copyStateTo(copy);
        // Set through the fields directly, so the copy fires no property-change events for these
        // values.
        copy.flatBottom = this.flatBottom;
        copy.toleranceMode = this.toleranceMode;
        copy.zTolerance = this.zTolerance;
        copy.maxZRaise = this.maxZRaise;
        copy.significanceThreshold = this.significanceThreshold;
        return copy;
    }
}
