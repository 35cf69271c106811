package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Extends {@link GeometricOperation} with the cascaded cutting parameters
 * (feeds, depths, stepover, entry strategy, direction) and the
 * operation -> preset -> group cascade resolving them.
 */
public abstract class ConfigurableOperation extends GeometricOperation {

    /**
     * The optional path-level selector narrowing this operation to a
     * subset of its geometry, or null for the whole operation.
     */
    protected @Nullable PathSelector selector;

    // ---- Operation-specific configuration (nullable = undefined/inherit) ----
    private Double startDepth;
    /**
     * These fields hold only locally set values; null means the cascade decides.
     */
    private Double endDepth;
    private Double hFeedRate;
    private Double vFeedRate;
    private Double depthOfCut;
    private Double stepover;
    private Integer rpm;
    private EntryStrategy opEntryStrategy;
    private CutDirection direction;

    /**
     * Finish allowance in mm left for a final pass. Null = inherit;
     * resolves to null when nothing in the cascade sets it.
     */
    private Double finishPass;
    /**
     * Whether the final pass is repeated at depth (spring pass).
     * Null = inherit; resolves to false.
     */
    private Boolean springPass;
    /**
     * Clear the shoulder left between depth passes by variable-width
     * (V-bit / tapered) tools. Null = inherit; resolves to false.
     */
    private Boolean clearShoulders;
    /**
     * Coolant mode for this operation. Null at this level means the
     * operation defers upward in the cascade; the default value
     * {@link ca.lanrazo.cam.gcode.Coolant#OFF} applies only after every
     * level has deferred without a set value.
     */
    private Coolant coolant;

    /**
     * Protected constructor for subclass forwarding - delegates to
     * {@link GeometricOperation#GeometricOperation(UUID, String, Path, List)}.
     *
     * @param id the operation's unique identifier
     * @param name the operation name
     * @param edge the outer boundary region geometry, null for dangling operations
     * @param islands the inner boundary regions (voids), null if no interior voids
     */
    protected ConfigurableOperation(UUID id, String name, @Nullable Path edge,
                                    @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    /**
     * Returns the startDepth value for this operation.
     *
     * @return the start depth in mm (0 = stock surface), or null if not explicitly set
     */
    public Double getStartDepth() {
        return startDepth;
    }

    /**
     * Sets the startDepth value for this operation.
     *
     * @param startDepth the start depth in mm (0 = stock surface), or null to clear
     */
    public void setStartDepth(Double startDepth) {
        Double old = this.startDepth;
        this.startDepth = startDepth;
        firePropertyChange("startDepth", old, startDepth);
    }

    /**
     * Returns the endDepth value for this operation.
     *
     * @return the bottom of cut (negative mm below stock top), or null if not explicitly set
     */
    public Double getEndDepth() {
        return endDepth;
    }

    /**
     * Sets the endDepth value for this operation.
     *
     * @param endDepth the bottom of cut (negative mm below stock top), or null to clear
     */
    public void setEndDepth(Double endDepth) {
        Double old = this.endDepth;
        this.endDepth = endDepth;
        firePropertyChange("endDepth", old, endDepth);
    }

    /**
     * Returns the hFeedRate value for this operation.
     *
     * @return the horizontal feed rate in mm/min, or null if not explicitly set
     */
    public Double getHFeedRate() {
        return hFeedRate;
    }

    /**
     * Sets the hFeedRate value for this operation.
     *
     * @param hFeedRate the horizontal feed rate in mm/min, or null to clear
     */
    public void setHFeedRate(Double hFeedRate) {
        Double old = this.hFeedRate;
        this.hFeedRate = hFeedRate;
        firePropertyChange("hFeedRate", old, hFeedRate);
    }

    /**
     * Returns the vFeedRate value for this operation.
     *
     * @return the vertical/plunge feed rate in mm/min, or null if not explicitly set
     */
    public Double getVFeedRate() {
        return vFeedRate;
    }

    /**
     * Sets the vFeedRate value for this operation.
     *
     * @param vFeedRate the plunge feed rate in mm/min, or null to clear
     */
    public void setVFeedRate(Double vFeedRate) {
        Double old = this.vFeedRate;
        this.vFeedRate = vFeedRate;
        firePropertyChange("vFeedRate", old, vFeedRate);
    }

    /**
     * Returns the depthOfCut value for this operation.
     *
     * @return the depth per pass in mm (positive), or null if not explicitly set
     */
    public Double getDepthOfCut() {
        return depthOfCut;
    }

    /**
     * Sets the depthOfCut value for this operation.
     *
     * @param depthOfCut the depth per pass in mm (positive), or null to clear
     */
    public void setDepthOfCut(Double depthOfCut) {
        Double old = this.depthOfCut;
        this.depthOfCut = depthOfCut;
        firePropertyChange("depthOfCut", old, depthOfCut);
    }

    /**
     * Returns the stepover value for this operation.
     *
     * @return the stepover as a fraction of tool diameter (0.0-1.0), or null if not explicitly set
     */
    public Double getStepover() {
        return stepover;
    }

    /**
     * Sets the stepover value for this operation.
     *
     * @param stepover the stepover as a fraction of tool diameter (0.0-1.0), or null to clear
     */
    public void setStepover(Double stepover) {
        Double old = this.stepover;
        this.stepover = stepover;
        firePropertyChange("stepover", old, stepover);
    }

    /**
     * Returns the rpm value for this operation.
     *
     * @return the spindle speed in RPM, or null if not explicitly set
     */
    public Integer getRpm() {
        return rpm;
    }

    /**
     * Sets the rpm value for this operation.
     *
     * @param rpm the spindle speed in RPM, or null to clear
     */
    public void setRpm(Integer rpm) {
        Integer old = this.rpm;
        this.rpm = rpm;
        firePropertyChange("rpm", old, rpm);
    }

    /**
     * Returns the entryStrategy value for this operation.
     *
     * @return the operation-specific entry strategy, or null if not explicitly set
     */
    public EntryStrategy getOpEntryStrategy() {
        return opEntryStrategy;
    }

    /**
     * Sets the entryStrategy value for this operation.
     *
     * @param opEntryStrategy the operation-specific entry strategy, or null to clear
     */
    public void setOpEntryStrategy(EntryStrategy opEntryStrategy) {
        EntryStrategy old = this.opEntryStrategy;
        this.opEntryStrategy = opEntryStrategy;
        // The event name is "entryStrategy", not the field name opEntryStrategy; listeners must
        // use this name.
        firePropertyChange("entryStrategy", old, opEntryStrategy);
    }

    /**
     * Returns the direction value for this operation.
     *
     * @return the cutting direction, or null if not explicitly set
     */
    public CutDirection getDirection() {
        return direction;
    }

    /**
     * Sets the direction value for this operation.
     *
     * @param direction the cutting direction, or null to clear
     */
    public void setDirection(CutDirection direction) {
        CutDirection old = this.direction;
        this.direction = direction;
        firePropertyChange("direction", old, direction);
    }

    /** @return the finish allowance in mm, or null if not explicitly set */
    public Double getFinishPass() {
        return finishPass;
    }

    /** @param finishPass the finish allowance in mm, or null to clear */
    public void setFinishPass(Double finishPass) {
        Double old = this.finishPass;
        this.finishPass = finishPass;
        firePropertyChange("finishPass", old, finishPass);
    }

    /** @return true if the final pass is repeated at depth, or null if not explicitly set */
    public Boolean getSpringPass() {
        return springPass;
    }

    /** @param springPass true to repeat the final pass at depth, or null to clear */
    public void setSpringPass(Boolean springPass) {
        Boolean old = this.springPass;
        this.springPass = springPass;
        firePropertyChange("springPass", old, springPass);
    }

    /** @return true if the shoulder between depth passes is cleared, or null if not explicitly set */
    public Boolean getClearShoulders() {
        return clearShoulders;
    }

    /** @param clearShoulders true to clear the shoulder between depth passes, or null to clear */
    public void setClearShoulders(Boolean clearShoulders) {
        Boolean old = this.clearShoulders;
        this.clearShoulders = clearShoulders;
        firePropertyChange("clearShoulders", old, clearShoulders);
    }

    /** @return the coolant mode, or null to defer to the next level up the cascade */
    public Coolant getCoolant() {
        return coolant;
    }

    /** @param coolant the coolant mode, or null to defer to the next level up */
    public void setCoolant(Coolant coolant) {
        Coolant old = this.coolant;
        this.coolant = coolant;
        firePropertyChange("coolant", old, coolant);
    }

    // ---- Resolve-with-cascade-fallback methods ----
    //
    // Each method returns the LOCAL value if set, otherwise cascades
    // through the referenced tool preset and the parent group to a
    // fallback. The backing fields keep their pure local semantics
    // (null = not explicitly set here).

    /**
     * Generic preset-cascade resolver.
     *
     * Returns the first non-null value found in this order:
     * 1. The operation's own field ({@code opField}).
     * 2. The referenced BaseToolPreset (via {@code toolPresetId} and project).
     * 3. The parent group's cascaded value.
     * 4. The ultimate fallback ({@code fallback}).
     */
    protected <T> T cascadePreset(@Nullable T opField,
                                   Function<BaseToolPreset, T> presetGetter,
                                   @Nullable T fallback) {
        // A locally set value always wins, even when the preset or group also sets one.
        if (opField != null) {
            return opField;
        }
        // A preset id that is not found, or is not a BaseToolPreset, is skipped rather than
        // treated as an error.
        if (getToolPresetId() != null && getProject() != null) {
            ToolPreset preset = getProject().presets().get(getToolPresetId());
            if (preset instanceof BaseToolPreset btp) {
                T val = presetGetter.apply(btp);
                // A preset that returns null for this getter defers to the group instead of ending
                // the search.
                if (val != null) {
                    return val;
                }
            }
        }
        if (getParentGroup() != null) {
            // The group receives the getter, not the operation's local value, so it resolves its
            // own cascade for the same property.
            T groupVal = getParentGroup().cascadeValue(presetGetter);
            if (groupVal != null) {
                return groupVal;
            }
        }
        // The fallback is returned as given; callers that pass null can get null back.
        return fallback;
    }

    /**
     * Resolve startDepth: local value or 0 (cut starts at surface).
     *
     * @return the start depth in mm
     */
    public Double resolveStartDepthValue() {
        // Start depth skips the preset and group cascade entirely.
        return (startDepth != null) ? startDepth : 0.0;
    }

    /**
     * Resolve endDepth: the local value, or for non-laser operations the
     * negated stock thickness (stock.z()).
     *
     * @return the resolved endDepth in mm, or null if unset for a laser op or stock is missing
     */
    public @Nullable Double resolveEndDepthValue() {
        if (endDepth != null) {
            return endDepth;
        }
        // Lasers get null here, and resolveCuttingHeight then falls back to the stock thickness.
        if (OperationTooling.isLaser(this)) {
            // Laser operations never derive a depth from the stock.
            return null;
        }
        if (getProject() != null && getProject().getStock() != null) {
            // Example: a 12 mm thick stock gives an end depth of -12.0, a through cut.
            return -getProject().getStock().z();
        }
        return null;
    }

    /**
     * Resolve hFeedRate: chipload-derived rate when opted in, otherwise
     * operation → preset → group → null.
     *
     * @return the horizontal feed rate in mm/min, or null
     */
    public Double resolveHFeedRateValue() {
        // When the preset opts into chipload-driven feeds, derive the
        // rate from chipload x flutes x rpm; fall through to the cascade
        // when any of them is missing.
        if (Boolean.TRUE.equals(resolveUseChiploadFeedValue())) {
            // Null from the chipload calculation falls through to the ordinary cascade below.
            Double computed = chiploadFeedRate();
            if (computed != null) {
                return computed;
            }
        }
        return cascadePreset(hFeedRate, BaseToolPreset::getHFeedRate, null);
    }

    /**
     * Resolve the tool preset's chipload-feed opt-in flag.
     *
     * @return true if the feed rate is computed from chipload, null if unset
     */
    public Boolean resolveUseChiploadFeedValue() {
        // Only presets and groups carry this flag; there is no operation-level override.
        return cascadePreset(null, BaseToolPreset::getUseChiploadFeed, null);
    }

    /**
     * Chipload-derived horizontal feed rate (mm/min): per-tooth chipload
     * times flute count times spindle RPM. Returns null when the chipload,
     * RPM, or a positive flute count is missing.
     */
    public @Nullable Double chiploadFeedRate() {
        return ChiploadFeed.rate(this);
    }

    /**
     * Resolve vFeedRate: operation → preset → group → null.
     *
     * @return the plunge feed rate in mm/min, or null
     */
    public Double resolveVFeedRateValue() {
        return cascadePreset(vFeedRate, BaseToolPreset::getVFeedRate, null);
    }

    /**
     * Resolve depthOfCut: operation → preset → group → null.
     *
     * @return the maximum depth per pass in mm, or null
     */
    public Double resolveDepthOfCutValue() {
        return cascadePreset(depthOfCut, BaseToolPreset::getDepthOfCut, null);
    }

    /**
     * Resolve stepover: operation → preset → group → 0.5.
     *
     * @return the stepover as a fraction of tool diameter (0.0-1.0)
     */
    public Double resolveStepoverValue() {
        return cascadePreset(stepover, BaseToolPreset::getStepover, 0.5);
    }

    /**
     * Resolve rpm: operation → preset → group → null.
     *
     * @return the spindle speed in RPM, or null
     */
    public Integer resolveRpmValue() {
        return cascadePreset(rpm, BaseToolPreset::getRpm, null);
    }

    /**
     * Resolve entryStrategy: operation → preset → group → new PlungeEntry().
     *
     * @return the entry strategy for this operation
     */
    public EntryStrategy resolveEntryStrategyValue() {
        // Because of the PlungeEntry fallback this never returns null, so the project fallback in
        // BaseOperation is not reached through it.
        return cascadePreset(opEntryStrategy, BaseToolPreset::getEntryStrategy,
                new PlungeEntry());
    }

    /**
     * Resolve direction: operation → preset → group → CLIMB.
     *
     * @return the cutting direction (CLIMB or CONVENTIONAL)
     */
    public CutDirection resolveDirectionValue() {
        return cascadePreset(direction, BaseToolPreset::getDirection, CutDirection.CLIMB);
    }

    /**
     * Resolve finishPass: operation → preset → group → null.
     *
     * @return the finish allowance in mm, or null
     */
    public Double resolveFinishPassValue() {
        return cascadePreset(finishPass, BaseToolPreset::getFinishPass, null);
    }

    /**
     * Resolve springPass: operation → preset → group → false.
     *
     * @return true if the final pass is repeated at depth
     */
    public Boolean resolveSpringPassValue() {
        return cascadePreset(springPass, BaseToolPreset::getSpringPass, false);
    }

    /**
     * Resolve clearShoulders: operation → preset → group → false.
     *
     * @return true if the shoulder between depth passes is cleared
     */
    public Boolean resolveClearShouldersValue() {
        return cascadePreset(clearShoulders, BaseToolPreset::getClearShoulders, false);
    }

    /**
     * Resolve coolant mode: operation → preset → group → default
     * of {@link ca.lanrazo.cam.gcode.Coolant#OFF}.
     *
     * @return the coolant mode
     */
    public Coolant resolveCoolantValue() {
        return cascadePreset(coolant, BaseToolPreset::getCoolant, Coolant.OFF);
    }

    /**
     * Copy this operation's identity, its selector (deep copy via the
     * selector's encoded form) and every configuration field into
     * {@code target}.
     */
    protected void copyStateTo(ConfigurableOperation target) {
        copyIdentityTo(target);
        // The selector is round-tripped through its encoded form so the copy does not share it
        // with the source.
        target.selector = (selector == null)
                ? null : PathSelector.decode(selector.encode());
        target.startDepth = startDepth;
        target.endDepth = endDepth;
        target.hFeedRate = hFeedRate;
        target.vFeedRate = vFeedRate;
        target.depthOfCut = depthOfCut;
        target.stepover = stepover;
        target.rpm = rpm;
        // The entry strategy is assigned by reference, not copied.
        target.opEntryStrategy = opEntryStrategy;
        target.direction = direction;
        target.finishPass = finishPass;
        target.springPass = springPass;
        target.clearShoulders = clearShoulders;
        target.coolant = coolant;
    }
}
