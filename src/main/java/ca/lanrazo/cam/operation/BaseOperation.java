package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.operation.selector.SelectorCapable;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.NoEntry;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Base class for CNC machining operations that use any optional combination
 * of boundary region and islands to define cutting geometry.
 *
 * <p>{@link #validateOperation()} delegates to {@link OperationValidator#validate}.</p>
 *
 * <p>{@link #getOperationRegion()} and {@link #getOperationVolume} delegate to
 * {@link OperationRegions} and {@link OperationVolumeModeler} respectively.</p>
 *
 * @see Operation for abstract interface and documentation
 * @see OperationValidator for validation rules
 * @see OperationRegions for tool-inflated 2D region geometry
 * @see OperationVolumeModeler for stock-clipped 3D tool-swept volume
 */
public class BaseOperation extends ConfigurableOperation implements SelectorCapable {

    /** Joins a group name to its pass number in multi-pass labels ({@code "name — pass N"}). */
    public static final String PASS_LABEL_INFIX = " — pass ";

    /**
     * Create a BaseOperation with explicit UUID.
     *
     * @param id     the operation's unique identifier
     * @param name   the operation name
     * @param edge   the outer boundary region geometry
     * @param islands the inner boundary regions (voids)
     */
    public BaseOperation(UUID id, String name, @Nullable Path edge,
                         @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    /**
     * Create a BaseOperation with region geometry and island definitions.
     *
     * @param name    the operation name
     * @param edge    the outer boundary region geometry
     * @param islands the inner boundary regions (voids), empty if no interior voids
     */
    public BaseOperation(String name, Path edge, List<Path> islands) {
        this(UUID.randomUUID(), name, edge, islands);
    }

    /**
     * Create a BaseOperation without region geometry.
     *
     * @param name the operation name
     */
    public BaseOperation(String name) {
        this(UUID.randomUUID(), name, null, null);
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        return OperationValidator.validate(this);
    }

    /**
     * Create cutting groups for this operation by analyzing the implied
     * geometry. Subclasses must override this to produce operation-specific
     * cutting groups.
     *
     * <p>{@link #getPathGroups()} enriches each returned group with the
     * operation's resolved parameters (feeds, entry strategy, tool info,
     * etc.); subclasses only decide the shape of the geometry.</p>
     *
     * @return the list of cutting groups
     * @throws UnsupportedOperationException if not overridden by subclass
     */
    protected List<CuttingGroup> createCuttingGroups() {
        throw new UnsupportedOperationException(
            "createCuttingGroups() not implemented for " + getClass().getSimpleName() +
            ". Subclasses must override this method.");
    }

    // ---- Resolved parameter hooks ----

    /**
     * Cutting height above the stock bottom, in mm. Sourced from the
     * resolved end depth (negative below stock top, so flipped); when no
     * negative end depth is available falls back to the full stock
     * thickness, or 0 with no stock.
     *
     * @return the cutting height above the stock bottom, in mm
     */
    public double resolveCuttingHeight() {
        // End depth is negative below the stock top, so -6.0 here becomes a cutting height of 6.0
        // mm.
        Double endDepthVal = resolveEndDepthValue();
        // A zero or positive end depth is not taken as a cut bottom and falls through to the stock
        // thickness.
        if (endDepthVal != null && endDepthVal < 0) {
            return -endDepthVal;
        }
        // Without a project or stock the height falls to 0 rather than throwing.
        if (getProject() != null && getProject().getStock() != null) {
            return getProject().getStock().z();
        }
        return 0;
    }

    /**
     * Profile of the effective cutting tool over the cut, resolved by
     * {@link OperationTooling#sweepProfile}.
     */
    protected SweepProfile resolveSweepProfile() {
        return OperationTooling.sweepProfile(this);
    }

    /**
     * Start position for the first move: the origin at the project's
     * safe Z, or at 30 mm without a project.
     */
    protected Point3D resolveStartPosition() {
        // 30 mm is only used when the operation has no project to supply its safe Z.
        double safeZ = (getProject() != null)
                ? getProject().getSafeZ()
                : 30.0;
        return new Point3D(0, 0, safeZ);
    }

    /**
     * Distance the tool rises between cutting groups, in mm.
     *
     * @return the micro-retract distance above each group, in mm
     */
    protected double resolveMicroRetract() {
        // Fixed for every BaseOperation; subclasses override to change the rise between groups.
        return 0.5;
    }

    /**
     * Overscan past each closed-loop path's re-entry point; 0 by default
     * (no overscan).
     *
     * @return the overscan distance past the re-entry point, in mm
     */
    protected double resolveOverscanDistance() {
        // Zero means the tool stops at the re-entry point of a closed loop.
        return 0;
    }

    /**
     * Horizontal feed rate (mm/min) for cutting moves, cascade-resolved.
     * Required – a cascade that doesn't terminate in a value throws.
     *
     * @return the horizontal feed rate in mm/min
     */
    protected double resolveHFeedRate() {
        // The chipload-derived rate, when opted in and complete, takes precedence over the cascade
        // inside this call.
        Double val = resolveHFeedRateValue();
        // Enrichment calls this for every operation, so a missing feed fails group building rather
        // than emitting a zero feed.
        if (val == null) {
            throw new IllegalStateException("Horizontal feed rate must be specified");
        }
        return val;
    }

    /**
     * Vertical feed rate (mm/min) for plunges, cascade-resolved.
     * Required – a cascade that doesn't terminate in a value throws.
     *
     * @return the vertical feed rate in mm/min
     */
    protected double resolveVFeedRate() {
        // Unlike the horizontal feed, there is no chipload path for the plunge rate.
        Double val = resolveVFeedRateValue();
        if (val == null) {
            throw new IllegalStateException("Vertical feed rate must be specified");
        }
        return val;
    }

    /**
     * Entry strategy for cutting moves, cascade-resolved
     * (operation → preset → group, then project). Laser operations return
     * {@link NoEntry} regardless – a beam has no plunge.
     *
     * @return the entry strategy
     */
    protected EntryStrategy resolveEntryStrategy() {
        // Checked first so a laser never reaches the cascade or the throw below.
        if (OperationTooling.isLaser(this)) return new NoEntry();
        EntryStrategy es = resolveEntryStrategyValue();
        // The project is only consulted when the cascade returns null.
        if (es == null && getProject() != null) {
            es = getProject().getEntryStrategy();
        }
        // Reached only if the project also supplies no entry strategy.
        if (es == null) {
            throw new IllegalStateException("Entry strategy must be specified");
        }
        return es;
    }

    /**
     * Check whether the given label belongs to a multi-pass group.
     *
     * @param label the group label (may be null)
     * @return true if the label contains a pass-number infix
     */
    public static boolean isMultiPassLabel(@Nullable String label) {
        // Relies on PASS_LABEL_INFIX staying the exact separator used by the enricher; an
        // operation name that itself contains it also matches.
        return (label != null) && label.contains(PASS_LABEL_INFIX);
    }

    // ---- Selector hooks ----

    /** The optional path-level selector; null = whole operation. */
    @Override
    public @Nullable PathSelector getSelector() {
        return selector;
    }

    @Override
    public void setSelector(@Nullable PathSelector selector) {
        // Old value is captured before assignment so listeners receive the real previous selector.
        PathSelector old = this.selector;
        this.selector = selector;
        firePropertyChange("selector", old, selector);
    }

    /**
     * Whether {@link #getPathGroups()} fans out over the operation's
     * regions when a selector is set. True by default; subclasses may
     * override.
     *
     * @return true if this operation's toolpath fans out per region
     */
    protected boolean fansOutOverRegions() {
        return true;
    }

    /**
     * True when this operation has a selector set and fans out over its
     * regions.
     */
    public boolean isSelectorFanout() {
        // Both must hold; a set selector alone does not fan out when a subclass returns false from
        // fansOutOverRegions.
        return (getSelector() != null) && fansOutOverRegions();
    }

    // ---- Path-group hooks ----

    /**
     * The cutting groups for this operation, built by
     * {@link CuttingGroupEnricher#groups}: fanned out per region when a
     * selector is set and {@link #fansOutOverRegions()} allows it,
     * otherwise {@link #createCuttingGroups()} enriched with the
     * operation's resolved parameters.
     *
     * @return the enriched cutting groups
     */
    @Override
    public List<CuttingGroup> getPathGroups() {
        // All enrichment, including the required-feed checks, runs on every call; results are not
        // cached here.
        return CuttingGroupEnricher.groups(this);
    }

    /**
     * Operation-owned laser power, or null to defer to the tool.
     */
    protected @Nullable Integer resolveLaserPower() {
        return null;
    }

    /**
     * Whether this operation's emitted path order must be kept as is
     * rather than re-optimized.
     *
     * @return true to keep the emitted order, false by default
     */
    protected boolean preservesEmittedPathOrder() {
        return false;
    }

    // ---- Region / volume geometry ----

    /**
     * Returns the operation's material-removal footprint as a
     * {@link PolygonSet}. Thin wrapper over {@link OperationRegions#fromEdge}.
     */
    @Override
    public @Nullable PolygonSet getOperationRegion() {
        return OperationRegions.fromEdge(this);
    }

    /**
     * Inflate an arbitrary path set by the given radius. Thin wrapper over
     * {@link OperationRegions#corridor}.
     */
    @Override
    public @Nullable PolygonSet pathCorridorRegion(List<Path> paths, double radius) {
        // The execution strategy is passed through so corridor inflation follows this operation's
        // strategy.
        return OperationRegions.corridor(paths, radius, executionStrategy());
    }

    /**
     * Centreline paths for a laser pass; null by default.
     */
    protected @Nullable List<Path> laserCentrelinePaths() {
        return null;
    }

    /**
     * Returns a rough 3D voxel volume for the operation within the given
     * stock volume, built by {@link OperationVolumeModeler#volume}.
     *
     * @param stockVolume the stock envelope
     * @return the operation's voxel volume
     */
    @Override
    public Volume getOperationVolume(StockVolume stockVolume) {
        return OperationVolumeModeler.volume(this, stockVolume);
    }

    /**
     * Whether this operation uses a dynamic-power (laser) tool.
     *
     * @return true for a dynamic-power operation
     */
    protected boolean usesLaserTool() {
        return OperationTooling.usesDynamicPower(this);
    }

    /**
     * The laser beam's spot radius in mm, derived from the effective tool.
     */
    protected double laserSpotRadius() {
        return OperationTooling.spotRadius(this);
    }

    /**
     * The footprint of an image operation's cut as a polygon set, built by
     * {@link OperationRegions#imageFootprint} with this operation's
     * laser spot radius.
     *
     * @param image the engraving image
     * @param dpmm  image resolution in dots per mm
     */
    @Nullable
    protected PolygonSet imageFootprintRegion(EngravingImage image, double dpmm) {
        return OperationRegions.imageFootprint(image, dpmm, laserSpotRadius());
    }

    /**
     * The swept 3D volume of a round-tipped tool over the given region
     * between the given Z levels, built by
     * {@link OperationVolumeModeler#roundedTool}.
     */
    @Nullable
    protected Volume roundedToolVolume(StockVolume stockVolume,
                                       PolygonSet region,
                                       double startZ,
                                       double endZ) {
        return OperationVolumeModeler.roundedTool(this, stockVolume, region, startZ, endZ);
    }

    // ---- Capabilities & parameters ----

    @Override
    public OperationCapabilities capabilities() {
        // Base operations cut with a spindle tool inside an edge that may contain islands.
        return OperationCapabilities.SPINDLE_EDGE_WITH_ISLANDS;
    }

    /**
     * Required parameters for BaseOperation: bottom of cut and all feed
     * rates and the spindle speed.
     */
    @Override
    public List<PropertyDescriptor> requiredProperties() {
        // Null defaults mark these as having no fallback value in the descriptor.
        return List.of(
            PropertyDescriptor.mm("endDepth", null,
                "Bottom of the cut, negative for downward (mm)"),
            PropertyDescriptor.mmPerMin("hFeedRate", null,
                "Horizontal cutting feed rate (mm/min)"),
            PropertyDescriptor.mmPerMin("vFeedRate", null,
                "Vertical plunge feed rate (mm/min)"),
            PropertyDescriptor.rpm("rpm", null, "Spindle speed (RPM)")
        );
    }

    /**
     * Optional parameters with defaults for BaseOperation.
     */
    @Override
    public List<PropertyDescriptor> optionalProperties() {
        // Defaults listed here mirror the cascade fallbacks: stepover 0.5, CLIMB, coolant OFF, no
        // spring pass.
        return List.of(
            PropertyDescriptor.mm("startDepth", 0.0,
                "Top of the cut, 0 = stock surface (mm)"),
            PropertyDescriptor.mm("depthOfCut", null,
                "Maximum depth removed per pass (mm)"),
            PropertyDescriptor.frac("stepover", 0.5,
                "Tool engagement as fraction of diameter (0\u20131)"),
            new PropertyDescriptor("direction",
                PropertyDescriptor.enumType(CutDirection.class),
                null, CutDirection.CLIMB, "CLIMB or CONVENTIONAL"),
            PropertyDescriptor.mm("finishPass", 0.0,
                "Spring-pass / finish allowance (mm)"),
            new PropertyDescriptor("springPass", "bool", null, false,
                "Whether to repeat the final pass at depth"),
            new PropertyDescriptor("clearShoulders", "bool", null, true,
                "Clear the shoulder between depths for variable-width (V-bit/tapered) tools"),
            new PropertyDescriptor("coolant",
                PropertyDescriptor.enumType(Coolant.class),
                null, Coolant.OFF, "Coolant mode (OFF / MIST / FLOOD)"),
            new PropertyDescriptor("opEntryStrategy",
                PropertyDescriptor.complexType(EntryStrategy.class),
                null, null, "Entry move into the cut: "
                    + "{type: PLUNGE|RAMP|SLOT, rampAngle: deg}")
        );
    }

    /**
     * Creates a copy of this BaseOperation with the same parameters.
     *
     * @return a new BaseOperation instance
     */
    @Override
    public Operation copy() {
        // The new operation gets a fresh random id from the name-only constructor before state is
        // copied onto it.
        BaseOperation copy = new BaseOperation(getName() + " (Copy)");
        // Must follow construction so copied identity and fields overwrite the constructor's
        // defaults.
        copyStateTo(copy);
        return copy;
    }
}
