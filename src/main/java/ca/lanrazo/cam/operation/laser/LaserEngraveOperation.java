package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * An engrave operation for laser tools.
 *
 * <p>Engraving follows the edge and island paths verbatim, without
 * stepping inward, at one or more depths. Multiple passes can step
 * deeper into the material.</p>
 */
public class LaserEngraveOperation extends BaseOperation implements LaserOperation {

    /** Default power used when neither the operation nor the preset sets one. */
    private static final int DEFAULT_POWER = 255;

    /**
     * Null means no override; the effective value then comes from the preset, else DEFAULT_POWER.
     */
    private Integer power;

    /** Z depth increment between engrave passes (mm). 0 = all passes at same Z (repeat). */
    private Double zStep;

    /** Number of engraving passes (default 1). */
    private Integer numPasses;

    public LaserEngraveOperation(UUID id, String name, @Nullable Path edge,
                                 @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public LaserEngraveOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public LaserEngraveOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        // Engraving traces islands as plain paths rather than as holes, so island support is
        // reported as off even though islands are engraved.
        return false;
    }

    @Nullable
    public Integer getPower() {
        return power;
    }

    /**
     * Takes a primitive, so the override can only be removed through clearPowerOverride.
     */
    public void setPower(int power) {
        Integer old = this.power;
        this.power = power;
        firePropertyChange("power", old, power);
    }

    /** Clears the explicit power override; the value then inherits the preset, else the default. */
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
    protected Integer resolveLaserPower() {
        // Engrave's burn-in power: an explicit override, else the tool preset's
        // power, else the default.
        return resolvePowerValue();
    }

    @Override
    public Integer resolvePowerValue() {
        // Resolution order is the local override, then the tool preset's power, then
        // DEFAULT_POWER.
        return LaserPresetCascade.resolve(power, getToolPreset(), BaseToolPreset::getPower, DEFAULT_POWER);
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

    /** The explicit, locally-set Z step, or {@code null} if inherited from the tool preset. */
    @Nullable
    public Double getZStepOverride() {
        return zStep;
    }

    /** The effective Z step: an explicit override, else the tool preset's, else {@code 0.0}. */
    public double resolveZStepValue() {
        // A zero result keeps every pass at the same Z, so the passes repeat over one path.
        return LaserPresetCascade.resolve(zStep, getToolPreset(), BaseToolPreset::getZStep, 0.0);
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

    /** The explicit, locally-set pass count, or {@code null} if inherited from the tool preset. */
    @Nullable
    public Integer getNumPassesOverride() {
        return numPasses;
    }

    /** The effective pass count: an explicit override, else the tool preset's, else {@code null}. */
    public Integer resolveNumPassesValue() {
        // May return null; callers have to supply their own fallback, and the planner uses 1.
        return LaserPresetCascade.resolve(numPasses, getToolPreset(), BaseToolPreset::getNumPasses, null);
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = validationSource();

        // Feed is checked only when the preset and project wiring holds.
        if (!LaserValidation.appendWiring(this, source, issues)) {
            return issues;
        }
        LaserValidation.appendHorizontalFeed(this, source, issues);
        return issues;
    }

    @Override
    protected double resolveMicroRetract() {
        // No micro-retract is used between engrave moves.
        return 0.0;
    }

    @Override
    protected double resolveVFeedRate() {
        // Engrave has no plunge; vertical moves use the horizontal cut rate.
        return resolveHFeedRate();
    }

    @Override
    protected boolean preservesEmittedPathOrder() {
        // The planner already orders the paths.
        return true;
    }

    /**
     * The region swept by this operation: the corridor of its paths
     * offset by the laser spot radius. Selector fan-out delegates to the
     * fan-out region.
     */
    @Nullable
    @Override
    public PolygonSet getOperationRegion() {
        // Selector-driven operations take their region from the fan-out, not from their own edge
        // and islands.
        if (isSelectorFanout()) {
            return OperationRegionFanout.region(this);
        }
        List<Path> paths = laserCentrelinePaths();
        // The corridor is widened by the spot radius so the region covers what the beam burns, not
        // just the centreline.
        return paths == null ? null : pathCorridorRegion(paths, laserSpotRadius());
    }

    @Override
    @Nullable
    protected List<Path> laserCentrelinePaths() {
        // The centreline paths the beam traces — the edge and every island —
        // without any planner ordering. null when there is no tool preset or
        // project, or no paths.
        if (getToolPreset().isEmpty() || getProject() == null) {
            // Returns null instead of an empty list, so getOperationRegion yields no region.
            return null;
        }
        List<Path> paths = new ArrayList<>();
        Path edge = getEdge().orElse(null);
        if (edge != null) {
            paths.add(edge);
        }
        paths.addAll(getIslands());
        // Edge first, then islands, in stored order; the planner reorders them later.
        return paths.isEmpty() ? null : paths;
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        return LaserEngravePlanner.plan(this);
    }

    @Override
    public OperationCapabilities capabilities() {
        return OperationCapabilities.LASER_EDGE_ONLY;
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        return List.of(
                PropertyDescriptor.mm("endDepth", null, "Engrave depth (mm), negative"),
                PropertyDescriptor.mmPerMin("hFeedRate", null, "Cutting feed rate (mm/min)"),
                new PropertyDescriptor("power", "int", null, null, "Laser power (0–1000)")
        );
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        return List.of(
                PropertyDescriptor.mm("startDepth", 0.0, "Top of cut (mm)"),
                new PropertyDescriptor("numPasses", "int", null, null,
                        "Number of overlapping engrave passes"),
                PropertyDescriptor.mm("zStep", 0.0, "Z drop between passes (mm)")
        );
    }

    @Override
    public String toString() {
        return "LaserEngraveOperation[name=" + getName() + ", power=" + power + "]";
    }

    @Override
    public Operation copy() {
        // The copy gets a new name, and the three laser fields below are copied by hand because
        // copyStateTo does not handle them.
        LaserEngraveOperation copy = new LaserEngraveOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copy.power = this.power;
        copy.zStep = this.zStep;
        copy.numPasses = this.numPasses;
        return copy;
    }
}
