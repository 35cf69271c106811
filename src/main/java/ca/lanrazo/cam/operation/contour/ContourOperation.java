package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Contour operation that cuts along the edge of a path.
 * 
 * Contour operations:
 * - Follow the edge of a path
 * - Support multiple depth passes
 * - Can cut inside, outside, or on the line of the path
 * - Support tabs to prevent part from moving during cutting
 * 
 * Contour operations require an edge - they follow the path geometry.
 */
public class ContourOperation extends BaseOperation implements TabCapable {

	/** Side of the path to cut - nullable; resolves to OUTSIDE when null */
	private ContourSide contourSide;

	/** Extra offset in mm from the edge (positive = more clearance, negative = less) - nullable; resolves to 0 */
	private Double contourOffset;

	/** Tab configuration - may be null (meaning off; tabs can be off by default) */
	private Tabs tabs;

	/**
	 * Create a new Contour operation with generated ID.
	 */
	public ContourOperation(String name, Path edge, List<Path> islands) {
		super(name, edge, islands);
		// Contour is a perimeter cut — islands are meaningless here
	}

	/**
	 * Create a Contour operation with specified ID (for loading from file).
	 * Contour operations require an edge.
	 */
	public ContourOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
		super(id, name, edge, islands);
		// Contour is a perimeter cut — islands are meaningless here
	}

	/**
	 * Create a Contour operation with only a name.
	 * Used by {@link #copy()}.
	 */
	public ContourOperation(String name) {
		super(name);
	}

	// ===== Abstract method implementations =====

	@Override
	public boolean supportsIslands() {
		return false;
	}

	// ===== Contour-specific accessors =====

	/**
	 * Get the side of the path to cut.
	 */
	public ContourSide getSide() {
		return contourSide;
	}

	/**
	 * Set the side of the path to cut.
	 */
	public void setSide(ContourSide side) {
		ContourSide old = this.contourSide;
		this.contourSide = side;
		// Listeners get the old value, which is null when the side was never set, not the resolved
		// OUTSIDE.
		firePropertyChange("side", old, side);
	}

	/**
	 * Get the extra offset from the edge.
	 */
	public Double getOffset() {
		return contourOffset;
	}

	/**
	 * Set the extra offset from the edge in mm.
	 */
	public void setOffset(double offset) {
		Double old = this.contourOffset;
		this.contourOffset = offset;
		firePropertyChange("offset", old, offset);
	}

	@Override
	public @Nullable Tabs getTabs() {
		return tabs;
	}

	@Override
	public void setTabs(@Nullable Tabs tabs) {
		Tabs old = this.tabs;
		this.tabs = tabs;
		firePropertyChange("tabs", old, tabs);
	}

	/** Resolve side to OUTSIDE when null. */
	public ContourSide resolveSideValue() {
		return contourSide != null ? contourSide : ContourSide.OUTSIDE;
	}

	/** Resolve offset to 0 when null. */
	public Double resolveOffsetValue() {
		return contourOffset != null ? contourOffset : 0.0;
	}

	@Override
	public List<ValidationIssue> validateOperation() {
		List<ValidationIssue> issues = new ArrayList<>(super.validateOperation());
		String source = validationSource();
		// The range is checked only on an explicit offset. A null offset resolves to 0 and always
		// passes.
		if (contourOffset != null && (contourOffset < -100 || contourOffset > 100)) {
			issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source,
					"Offset must be between -100 and 100 mm"));
		}
		// Missing tabs count as tabs turned off.
		Tabs resolvedTabs = tabs != null ? tabs : Tabs.off();
		if (resolvedTabs.isEnabled()) {
			for (String configError : resolvedTabs.validate()) {
				issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, configError));
			}
			// The cut depth is the tool tip's depth below the surface.
			// The tip must descend past the tab top or the part is never released.
			validateTabDepth(resolvedTabs, source, issues);
			for (Point3D pos : ContourTabs.offContourManualTabs(this)) {
				issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source,
						ContourTabs.offContourTabMessage(pos)));
			}
		}
		return issues;
	}

	private void validateTabDepth(Tabs resolvedTabs, String source, List<ValidationIssue> issues) {
		// Only a cut that goes below the surface can be checked against the tab height
		Double endDepth = resolveEndDepthValue();
		// An end depth that is missing, zero or above the surface has no cut depth to compare with
		// the tab height, so that check is skipped.
		if (endDepth == null || endDepth >= 0) {
			return;
		}
		double cutDepth = -endDepth;
		// A positive diff means the tab is taller than the cut. Example: a 3 mm tab with a 2 mm
		// cut gives diff = 1, which is critical. A diff within ±1e-6 counts as equal and only
		// gives a warning.
		double diff = resolvedTabs.getHeight() - cutDepth;
		if (diff > TAB_DEPTH_EPS) {
			issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source,
					String.format("Tab height (%.2f mm) exceeds the cut depth (%.2f mm)",
							resolvedTabs.getHeight(), cutDepth)));
		} else if (diff > -TAB_DEPTH_EPS) {
			issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, source,
					String.format("Tab height (%.2f mm) equals the cut depth; "
							+ "the part will not be released", resolvedTabs.getHeight())));
		}
	}

	/**
	 * Resolve the cutting width of the selected tool at the cutting height;
	 * 0 when there is no tool preset, project or tool.
	 */
	double resolveToolWidth() {
		ToolPreset tp = getToolPreset().orElse(null);
		Project p = getProject();
		if (tp == null || p == null) {
			// Returning 0 instead of failing lets region and volume modeling run before a tool or
			// project is attached.
			return 0;
		}
		Tool tool = p.tools().get(tp.getToolId());
		if (tool == null) {
			return 0;
		}
		return tool.getWidthAtHeight(resolveCuttingHeight());
	}

	// ===== Unified modeling: profile + execution strategy flow through to the region.

	@Override
	@Nullable
	public PolygonSet getOperationRegion() {
		// Selector fan-out operations build their region and volume through OperationRegionFanout
		// and skip the contour modeler.
		if (isSelectorFanout())
			return ca.lanrazo.cam.operation.selector.OperationRegionFanout.region(this);
		return ContourRegionModeler.region(this, resolveCuttingHeight(), executionStrategy());
	}

	@Override
	public Volume getOperationVolume(StockVolume stockVolume) {
		if (isSelectorFanout())
			return ca.lanrazo.cam.operation.selector.OperationRegionFanout.volume(this, stockVolume);
		return ContourRegionModeler.volume(this, stockVolume, resolveCuttingHeight(), executionStrategy(),
				this::resolveSweepProfile);
	}

	@Override
	protected List<CuttingGroup> createCuttingGroups() {
		return ContourGroupBuilder.createCuttingGroups(this);
	}

	/** All resolved parameters needed for contour path computation. */
	record ContourParams(Path toolPath, Point3D entryPoint, double startDepth, double endDepth, double depthOfCut,
			double hFeedRate, double vFeedRate, EntryStrategy entryStrategy, @Nullable Double finishPass,
			boolean springPass, double safeZ, double clearance, Tabs tabs,
			@Nullable List<TabCalculator.TabInterval> tabIntervals, @Nullable Double tabZ, Tool tool, ContourSide side,
			double userOffset, boolean wantCCW) {
	}

	/** Core parameters shared between the simple and multi-pass (tabs) paths. */
	record BaseParams(Tool tool, ContourSide side, double userOffset, double toolRadius, double startDepth,
			double endDepth, double depthOfCut, double hFeedRate, double vFeedRate, CutDirection direction,
			EntryStrategy entryStrategy, @Nullable Double finishPass, boolean springPass, double safeZ,
			double clearance, double totalOffset, boolean wantCCW, Tabs tabs) {
	}

	/**
	 * Compute the total offset of the tool center line from the path.
	 *
	 * Example for a 3.175 mm (1/8") bit with OUTSIDE side and 0 offset:
	 * totalOffset = 1.5875 (tool center runs at the edge + radius).
	 *
	 * @param side
	 *            which side of the path the cutter runs
	 * @param toolRadius
	 *            radius of the tool in mm
	 * @param userOffset
	 *            additional user-specified offset in mm
	 * @return total signed offset of the tool center line from the path in mm
	 */
	public static double computeTotalOffset(ContourSide side, double toolRadius, double userOffset) {
		// Because the switch has no default, adding a ContourSide constant breaks compilation
		// until it is handled here. A null side throws, so callers pass the resolved side.
		return switch (side) {
			case OUTSIDE -> +toolRadius + userOffset;
			case ON_LINE -> userOffset;
			// INSIDE negates the radius. Example: a 3.175 mm bit with a 0.2 mm user offset gives
			// -1.5875 + 0.2 = -1.3875.
			case INSIDE -> -toolRadius + userOffset;
		};
	}

	/** Resolve all parameters needed for contour path computation. */
	protected ContourParams resolveParams() {
		return ContourParamResolver.resolveParams(this);
	}

	protected List<ContourParams> resolveAllParams() {
		return ContourParamResolver.resolveAllParams(this);
	}

	// ===== Operation capabilities & property descriptors =====

	@Override
	public OperationCapabilities capabilities() {
		return new OperationCapabilities(true, true, true, java.util.List.of("spindle"));
	}

	@Override
	public List<PropertyDescriptor> requiredProperties() {
		List<PropertyDescriptor> base = new ArrayList<>(super.requiredProperties());
		base.add(new PropertyDescriptor("side", PropertyDescriptor.enumType(ContourSide.class), null, ContourSide.OUTSIDE,
				"OUTSIDE / ON_LINE / INSIDE — which side of the path the tool runs"));
		return java.util.List.copyOf(base);
	}

	@Override
	public List<PropertyDescriptor> optionalProperties() {
		List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
		base.add(PropertyDescriptor.mm("offset", 0.0, "Extra clearance from the edge in mm (positive = wider cut)"));
		base.add(new PropertyDescriptor("tabs", PropertyDescriptor.complexType(Tabs.class), null, null,
				"Tab configuration: { mode (OFF/AUTO/MANUAL), count, width, height }"));
		return java.util.List.copyOf(base);
	}

	@Override
	public String toString() {
		return "ContourOperation[name=" + getName() + ", side=" + contourSide + "]";
	}

	@Override
	public Operation copy() {
		// The copy takes the name with " (Copy)" added, uses the name-only constructor, and gets a
		// fresh ID from that constructor.
		ContourOperation copy = new ContourOperation(getName() + " (Copy)");
		// Base state is copied before contour state. copyContourStateTo writes the fields
		// directly, so the copy fires no property-change events.
		copyStateTo(copy);
		copyContourStateTo(copy);
		return copy;
	}

	protected void copyContourStateTo(ContourOperation target) {
		target.contourSide = contourSide;
		target.contourOffset = contourOffset;
		// The Tabs object is shared by reference, not copied, so the original and the copy point
		// to the same tab configuration.
		target.tabs = tabs;
	}

	private static final double TAB_DEPTH_EPS = 1e-6;
}
