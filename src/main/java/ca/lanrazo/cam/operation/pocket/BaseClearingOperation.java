package ca.lanrazo.cam.operation.pocket;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.DepthCalculator;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingPattern;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.LineClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.ZigZagClearingStrategy;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Holds the clearing settings shared by pocket-style operations and turns them into cutting
 * groups. Every setting here is nullable so an unset value can fall back at generation time.
 */
public abstract class BaseClearingOperation extends BaseOperation {

    /**
     * The pattern is not stored on its own; it is read back from the strategy's runtime type, so
     * the strategy is the single source of truth for both.
     */
    private ClearingStrategy clearingStrategyField;
    private Double clearingAngle;
    private ClearingOrder clearingOrder;
    private Double microRetract;

    protected BaseClearingOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    protected BaseClearingOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    protected BaseClearingOperation(String name) {
        super(name);
    }

    @Nullable
    public ClearingPattern getClearingPattern() {
        // Returns null when no strategy is set or its type is none of the three known ones.
        return patternOf(clearingStrategyField);
    }

    public void setClearingPattern(@Nullable ClearingPattern pattern) {
        setClearingStrategy(pattern != null ? strategyFor(pattern) : null);
    }

    /**
     * An unset pattern resolves to OFFSET, which matches the default declared for the
     * clearingPattern property.
     */
    public ClearingPattern resolveClearingPatternValue() {
        ClearingPattern pattern = getClearingPattern();
        return pattern != null ? pattern : ClearingPattern.OFFSET;
    }

    @Nullable
    private static ClearingPattern patternOf(@Nullable ClearingStrategy strategy) {
        // Checks use instanceof, so a subclass of one of these strategies still reports that
        // pattern.
        if (strategy instanceof LineClearingStrategy) return ClearingPattern.LINE;
        if (strategy instanceof ZigZagClearingStrategy) return ClearingPattern.ZIGZAG;
        if (strategy instanceof OffsetClearingStrategy) return ClearingPattern.OFFSET;
        return null;
    }

    /**
     * Build a fresh strategy instance for the given pattern.
     * One instance per call, so mutating the returned strategy (e.g. linear angle)
     * does not affect other operations.
     */
    static ClearingStrategy strategyFor(ClearingPattern pattern) {
        // The switch is exhaustive over ClearingPattern with no default, so adding an enum
        // constant fails compilation here until it gets a case.
        return switch (pattern) {
            case LINE -> new LineClearingStrategy();
            case ZIGZAG -> new ZigZagClearingStrategy();
            case OFFSET -> new OffsetClearingStrategy();
        };
    }

    /**
     * Sets the clearing strategy and fires changes for both the strategy and the derived pattern.
     */
    public void setClearingStrategy(@Nullable ClearingStrategy strategy) {
        // Both events go out on every call. The pattern event compares derived values, so swapping
        // one strategy for another of the same type changes the strategy but leaves the pattern
        // unchanged.
        ClearingStrategy old = clearingStrategyField;
        clearingStrategyField = strategy;
        firePropertyChange("clearingStrategy", old, strategy);
        firePropertyChange("clearingPattern", patternOf(old), patternOf(strategy));
    }

    public ClearingStrategy getClearingStrategy() {
        return clearingStrategyField;
    }

    /** Sets the angle in degrees. Only used by LINE and ZIGZAG patterns. */
    public void setClearingAngle(double angle) {
        Double old = clearingAngle;
        clearingAngle = angle;
        firePropertyChange("clearingAngle", old, angle);
    }

    public Double getClearingAngle() {
        return clearingAngle;
    }

    @Nullable
    public ClearingOrder getClearingOrder() {
        return clearingOrder;
    }

    public void setClearingOrder(@Nullable ClearingOrder order) {
        ClearingOrder old = clearingOrder;
        clearingOrder = order;
        firePropertyChange("clearingOrder", old, order);
    }

    /**
     * A tri-state view of clearingOrder: null stays null, and any order other than INSIDE_OUT
     * reads as false.
     */
    @Nullable
    public Boolean getInsideOut() {
        if (clearingOrder == null) return null;
        return clearingOrder == ClearingOrder.INSIDE_OUT;
    }

    /**
     * Maps the boolean onto the two orders; null clears the order so it falls back to OUTSIDE_IN
     * later.
     */
    public void setInsideOut(@Nullable Boolean insideOut) {
        if (insideOut == null) {
            setClearingOrder(null);
        } else {
            setClearingOrder(insideOut ? ClearingOrder.INSIDE_OUT : ClearingOrder.OUTSIDE_IN);
        }
    }

    public Double getMicroRetract() {
        return microRetract;
    }

    /**
     * Passing null here makes resolution use the 0.1 fallback.
     */
    public void setMicroRetract(Double microRetract) {
        Double old = this.microRetract;
        this.microRetract = microRetract;
        firePropertyChange("microRetract", old, microRetract);
    }

    /**
     * Writes the fields directly, so no property-change events fire on the target. The strategy
     * reference is shared rather than rebuilt. That matters because resolveStrategy sets the angle
     * and order on the stored instance, so a copy and its source affect each other's strategy.
     */
    protected void copyClearingStateTo(BaseClearingOperation target) {
        target.clearingStrategyField = this.clearingStrategyField;
        target.clearingAngle = this.clearingAngle;
        target.clearingOrder = this.clearingOrder;
        target.microRetract = this.microRetract;
    }

    /**
     * Gets the clearing shape for this operation's clearing paths.
     * Subclasses return their operation-specific clearing boundary.
     *
     * @return the clearing shape, or null when the operation has no active clearing shape
     */
    protected abstract PolygonSet getClearingShape();

    /**
     * Gets the edge profile of the clearing shape.
     *
     * @return the edge path, or null when unavailable
     */
    protected abstract Path getClearingEdge();

    /**
     * Gets the island profiles of the clearing shape.
     *
     * @return the island paths, or null when unavailable
     */
    protected abstract List<Path> getClearingIslands();

    // =========================================================================================
    // Variable-width shape queries
    // =========================================================================================

    /**
     * Get the clearing shape expanded by the given radius.
     * Used by variable-width clearing to compute the clearing shape for the wall tool radius.
     * Default implementation returns the fixed shape.
     *
     * @param toolRadius the tool radius to expand the shape by
     * @return the expanded shape for that radius, or null if not supported
     */
    protected PolygonSet getClearingShapeForRadius(double toolRadius) {
        // Without an override, the shape does not depend on the radius. Variable-width clearing
        // then cuts the same boundary at every tool radius.
        return getClearingShape();
    }

    /**
     * Extract the largest outer boundary of a clearing shape as a single closed Path.
     * Returns null if the shape has no outer contour.
     */
    @Nullable
    protected Path extractClearingEdge(PolygonSet clearingShape) {
        List<Polygon> outers = clearingShape.outerBoundaries();
        if (outers.isEmpty()) return null;
        Polygon largest = outers.get(0);
        for (int i = 1; i < outers.size(); i++) {
            if (outers.get(i).absArea() > largest.absArea()) largest = outers.get(i);
        }
        return PolygonConverter.toPath(largest, "clearing-edge");
    }

    /**
     * Extract the islands/holes from a clearing shape as a list of closed Paths.
     */
    protected List<Path> extractClearingIslands(PolygonSet clearingShape) {
        List<Polygon> holes = clearingShape.holes();
        // Paths that PolygonConverter returns as null are skipped. The index in each name still
        // follows the hole's position, so the names can have gaps.
        List<Path> islandPaths = new java.util.ArrayList<>();
        for (int i = 0; i < holes.size(); i++) {
            Path path = PolygonConverter.toPath(holes.get(i), "clearing-island-" + i);
            if (path != null) {
                islandPaths.add(path);
            }
        }
        return islandPaths;
    }

    @Override
    protected double resolveMicroRetract() {
        // Uses the same 0.1 fallback as ClearingParamsResolver; the two values must be changed
        // together.
        return microRetract != null ? microRetract : 0.1;
    }

    /**
     * Build cutting groups from clearing paths at each depth level.
     *
     * <p>Uses "stepover from perimeter" convention: the gap between the edge profile
     * and the first clearing pass equals the stepover distance.
     *
     * <p>When {@code springPass} is true, an additional contour-only pass is added at the
     * final depth after all clearing depths are complete.
     */
    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        ClearingParams params = resolveParams();
        // Depths come from DepthCalculator, which adds the finish pass. Each returned depth
        // becomes one contour group plus one clearing group.
        List<Double> depths = DepthCalculator.calculatePassesWithFinish(
                params.startDepth(), params.endDepth(), params.depthOfCut(), params.finishPass());
        return ClearingGroupBuilder.buildGroups(this, params, depths, executionStrategy());
    }

    /**
     * Parameters resolved from cascade and tool/project configuration.
     *
     * @param tool              the tool of record for generation
     * @param clearingShape     the full operation shape used for clearing
     * @param clearingEdge      the edge profile of the clearing shape
     * @param clearingIslands   islands/holes of the clearing shape
     * @param clearingStrategy  the configured clearing strategy for this operation
     * @param toolWidth         tool diameter used for stepover
     * @param stepoverFraction  stepover as fraction of tool width -- kept so the stepover can be
     *                          recomputed when {@code toolWidth} varies with depth
     * @param stepover          stepover distance for clearing path inset (toolWidth * stepoverFraction)
     * @param startDepth        depth to start cutting from
     * @param endDepth          final depth to cut to
     * @param depthOfCut        max Z per pass
     * @param hFeedRate         horizontal feed rate (XY)
     * @param vFeedRate         plunge feed rate (Z)
     * @param safeZ             safe retract height
     * @param clearance         rapid-to-feed transition height
     * @param microRetract      Z lift between adjacent clearing passes
     * @param entryStrategy     cascaded entry strategy for this operation (may be null)
     * @param finishPass        height of a finishing pass (0 = no finishing pass)
     * @param springPass        whether to add an extra contour pass at final depth
     */
    protected record ClearingParams(Tool tool,
                                    PolygonSet clearingShape,
                                    Path clearingEdge,
                                    List<Path> clearingIslands,
                                    ClearingStrategy clearingStrategy,
                                    double toolWidth,
                                    double stepoverFraction,
                                    double stepover,
                                    double startDepth,
                                    double endDepth,
                                    double depthOfCut,
                                    double hFeedRate,
                                    double vFeedRate,
                                    EntryStrategy entryStrategy,
                                    double finishPass,
                                    boolean springPass,
                                    double safeZ,
                                    double clearance,
                                    double microRetract) {
    }

    /**
     * Resolve all clearing parameters from the cascade and the operation's clearing state.
     */
    protected ClearingParams resolveParams() {
        return ClearingParamsResolver.resolve(this);
    }

    // ===== Property Declarations =====

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        List<PropertyDescriptor> base = new java.util.ArrayList<>(super.optionalProperties());
        base.add(new PropertyDescriptor("clearingPattern", PropertyDescriptor.enumType(ClearingPattern.class),
                null, ClearingPattern.OFFSET,
                "Pocket clearing pattern: LINE, ZIGZAG, or OFFSET. "
                        + "Angle is set via clearingAngle; order via clearingOrder."));
        base.add(new PropertyDescriptor("clearingAngle", "double", "deg",
                null, "Angle of linear/zigzag pattern in degrees"));
        base.add(PropertyDescriptor.mm("microRetract", null,
                "Z lift (mm) between adjacent clearing passes; 0 = none"));
        base.add(new PropertyDescriptor("clearingOrder", PropertyDescriptor.enumType(ClearingOrder.class),
                null, null, "Order in which clearing passes are emitted (e.g., OUTSIDE_IN, INSIDE_OUT)"));
        return List.copyOf(base);
    }

}
