package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.contour.TabCapable;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Laser contour/outline operation — cut along a selected path.
 *
 * <p>The selected edge is offset according to the contour side (plus the extra
 * offset), cut in closed loops at one or more depths, with optional tabs and
 * climb/conventional direction.
 *
 * <p>Pass depths come from {@code numPasses}, or — when that is unset — from
 * {@code cutDepthPerPass} over the span between {@code startDepth} and
 * {@code endDepth}.
 */
public class LaserContourOperation extends BaseOperation implements LaserOperation, TabCapable {

    /** Default laser power when neither operation nor tool set one. */
    private static final int DEFAULT_POWER = 255;

    private Integer power;
    private Double zStep;
    private Integer numPasses;
    private Double cutDepthPerPass;
    private ContourSide contourSide;
    private Double contourOffset;
    private Tabs tabs;

    public LaserContourOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public LaserContourOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public LaserContourOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        // Unlike the line-based laser operations, a contour cuts only its edge, so islands are not
        // accepted.
        return false;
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

    /**
     * The only way to return to the inherited power, since setPower takes a primitive and cannot
     * be passed null.
     */
    public void clearPowerOverride() {
        Integer old = this.power;
        this.power = null;
        firePropertyChange("power", old, null);
    }

    @Nullable
    public Integer getPowerOverride() {
        return power;
    }

    @Override
    protected Integer resolveLaserPower() { return resolvePowerValue(); }

    @Override
    public Integer resolvePowerValue() {
        return LaserPresetCascade.resolve(power, getToolPreset(),
                BaseToolPreset::getPower, DEFAULT_POWER);
    }

    /**
     * Pass count from the operation override or the tool preset, or
     * {@code null} when neither sets one.
     */
    public Integer resolveNumPassesValue() {
        // Unlike the line-based operations there is no default count here; null tells the planner
        // to try cutDepthPerPass or a fixed step instead.
        return LaserPresetCascade.resolve(numPasses, getToolPreset(),
                BaseToolPreset::getNumPasses, null);
    }

    /**
     * The Z step between passes. When a pass count and a downward end depth
     * are known, the step is derived: {@code (startDepth|0 − endDepth) ÷
     * numPasses}, split evenly so the passes land exactly on {@code endDepth}.
     * Otherwise the override or tool preset value is used, falling back to 0.
     */
    public double resolveZStepValue() {
        // The derived step takes precedence over any zStep override whenever it is positive; for
        // example start 0, end −3, 4 passes gives 0.75.
        double calculated = calculatedZStep();
        return calculated > 0 ? calculated : LaserPresetCascade.resolve(zStep,
                getToolPreset(), BaseToolPreset::getZStep, 0.0);
    }

    /** Derived step, or {@code 0} when it cannot derive. */
    private double calculatedZStep() {
        Integer passes = resolveNumPassesValue();
        Double endDepth = resolveEndDepthValue();
        // An end depth of zero or above means no downward cut, so there is nothing to split.
        if (passes == null || passes <= 0 || endDepth == null || endDepth >= 0) return 0;
        Double startDepth = resolveStartDepthValue();
        double sd = startDepth != null ? startDepth : 0;
        // Depths are taken as absolute distance, so a start below the end still yields a positive
        // step.
        return Math.abs(sd - endDepth) / passes;
    }

    /** Explicit Z-step override, or {@code null} when inherited. */
    @Nullable
    public Double getZStep() {
        return zStep;
    }

    public void setZStep(Double zStep) {
        Double old = this.zStep;
        this.zStep = zStep;
        firePropertyChange("zStep", old, zStep);
    }

    /** Explicit Z-step override, or {@code null} when inherited. */
    @Nullable
    public Double getZStepOverride() {
        return zStep;
    }

    /** Explicit pass-count override, or {@code null} when inherited. */
    @Nullable
    public Integer getNumPasses() {
        return numPasses;
    }

    public void setNumPasses(Integer numPasses) {
        Integer old = this.numPasses;
        this.numPasses = numPasses;
        firePropertyChange("numPasses", old, numPasses);
    }

    /** Explicit pass-count override, or {@code null} when inherited. */
    @Nullable
    public Integer getNumPassesOverride() {
        return numPasses;
    }

    /** Depth removed per pass (mm), or null when unset. */
    public Double getCutDepthPerPass() {
        return cutDepthPerPass;
    }

    public void setCutDepthPerPass(Double cutDepthPerPass) {
        Double old = this.cutDepthPerPass;
        this.cutDepthPerPass = cutDepthPerPass;
        firePropertyChange("cutDepthPerPass", old, cutDepthPerPass);
    }

    /** Side of the selected path the kerf compensation is applied to. */
    public ContourSide getSide() {
        return contourSide;
    }

    public void setSide(ContourSide side) {
        ContourSide old = this.contourSide;
        this.contourSide = side;
        firePropertyChange("side", old, side);
    }

    /** Additional contour offset (mm). */
    public Double getOffset() {
        return contourOffset;
    }

    public void setOffset(Double offset) {
        Double old = this.contourOffset;
        this.contourOffset = offset;
        firePropertyChange("offset", old, offset);
    }

    /** Tab configuration, or null when unset. */
    @Override
    @Nullable
    public Tabs getTabs() {
        return tabs;
    }

    @Override
    public void setTabs(@Nullable Tabs tabs) {
        Tabs old = this.tabs;
        this.tabs = tabs;
        firePropertyChange("tabs", old, tabs);
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        return LaserContourValidator.validate(this);
    }

    /**
     * A laser cut needs no micro retract. Laser cuts stay at one Z, so
     * {@link #resolveVFeedRate()} is the horizontal rate.
     */
    @Override
    protected double resolveMicroRetract() { return 0; }

    @Override
    protected double resolveVFeedRate() { return resolveHFeedRate(); }

    /**
     * The laser contour's covered set is its centreline path corridor
     * dilated by the spot radius.
     *
     * <p>When this op is a <em>selector</em> fanout parent, the region
     * comes from {@link OperationRegionFanout} instead.
     *
     * <p>Null when the edge is missing, no tool preset is set, or the
     * operation is not yet attached to a project.
     */
    @Override
    @Nullable
    public PolygonSet getOperationRegion() {
        if (isSelectorFanout()) {
            return OperationRegionFanout.region(this);
        }
        List<Path> centrelines = laserCentrelinePaths();
        // With no centrelines there is no footprint, so callers get null instead of an empty
        // region.
        if (centrelines == null) return null;
        return pathCorridorRegion(centrelines, laserSpotRadius());
    }

    /**
     * The contour centrelines for footprint reporting: the edge offset by the
     * spot radius according to the side, plus the extra offset, with round
     * joins. Null when the edge is missing, no tool preset is set, the offset
     * collapses, or the operation is not attached to a project.
     */
    @Override
    @Nullable
    protected List<Path> laserCentrelinePaths() {
        Path edge = getEdge().orElse(null);
        // All three are needed to size the spot and offset; without any one the footprint cannot
        // be computed.
        if (edge == null || getToolPreset().isEmpty() || getProject() == null) return null;
        double spotRadius = laserSpotRadius();
        // The defaults here match those the planner uses, so the reported footprint follows the
        // planned cut.
        ContourSide side = contourSide != null ? contourSide : ContourSide.ON_LINE;
        double offset = contourOffset != null ? contourOffset : 0;
        double totalOffset = switch (side) {
            // Outside moves the centreline out by the spot radius so the kerf edge lands on the
            // path; inside moves it in.
            case OUTSIDE -> spotRadius + offset;
            case ON_LINE -> offset;
            case INSIDE -> -spotRadius + offset;
        };
        // Offsetting can split one edge into several loops or remove it entirely, so a list is
        // returned.
        List<Path> centrelines = edge.offsetToMultiple(totalOffset, JoinStyle.ROUND);
        return centrelines.isEmpty() ? null : centrelines;
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        return LaserContourPlanner.plan(this);
    }

    @Override
    public String toString() {
        return "LaserContourOperation[name=" + getName() +
                ", power=" + power + ", side=" + contourSide + "]";
    }

    @Override
    public ca.lanrazo.cam.operation.OperationCapabilities capabilities() {
        return new ca.lanrazo.cam.operation.OperationCapabilities(
                true,
                true,
                true,
                java.util.List.of("laser")
        );
    }

    @Override
    public java.util.List<ca.lanrazo.cam.operation.PropertyDescriptor> requiredProperties() {
        return java.util.List.of(
                ca.lanrazo.cam.operation.PropertyDescriptor.mm("endDepth", null, "Cut depth (mm), negative for downward"),
                ca.lanrazo.cam.operation.PropertyDescriptor.mmPerMin("hFeedRate", null, "Cutting feed rate (mm/min)"),
                new ca.lanrazo.cam.operation.PropertyDescriptor("power", "int", null, null, "Laser power (0–1000 typical S value)"),
                new ca.lanrazo.cam.operation.PropertyDescriptor("side", ca.lanrazo.cam.operation.PropertyDescriptor.enumType(ca.lanrazo.cam.operation.contour.ContourSide.class), null, null, "OUTSIDE / ON_LINE / INSIDE — which side of the path the kerf compensates for")
        );
    }

    @Override
    public java.util.List<ca.lanrazo.cam.operation.PropertyDescriptor> optionalProperties() {
        return java.util.List.of(
                ca.lanrazo.cam.operation.PropertyDescriptor.mm("startDepth", 0.0, "Top of the cut (mm)"),
                new ca.lanrazo.cam.operation.PropertyDescriptor("numPasses", "int", null, null, "Number of passes; the cut depth is split evenly across them (Z step = depth ÷ passes)"),
                ca.lanrazo.cam.operation.PropertyDescriptor.mm("cutDepthPerPass", null, "Depth removed each pass (mm); driven from total depth ÷ passes when unset"),
                ca.lanrazo.cam.operation.PropertyDescriptor.mm("zStep", null, "Z step between passes (mm); driven from cut depth ÷ passes when unset"),
                ca.lanrazo.cam.operation.PropertyDescriptor.mm("offset", 0.0, "Extra kerf compensation (mm) on top of the standard tool offset"),
                new ca.lanrazo.cam.operation.PropertyDescriptor("tabs", ca.lanrazo.cam.operation.PropertyDescriptor.complexType(ca.lanrazo.cam.operation.contour.Tabs.class), null, null, "Tab configuration: { mode, count, width, height }")
        );
    }

    @Override
    public ca.lanrazo.cam.operation.Operation copy() {
        // The copy gets a fresh identity from the name-only constructor; tabs is shared by
        // reference.
        LaserContourOperation copy = new LaserContourOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copy.power = power;
        copy.zStep = zStep;
        copy.numPasses = numPasses;
        copy.cutDepthPerPass = cutDepthPerPass;
        copy.contourSide = contourSide;
        copy.contourOffset = contourOffset;
        copy.tabs = tabs;
        return copy;
    }
}
