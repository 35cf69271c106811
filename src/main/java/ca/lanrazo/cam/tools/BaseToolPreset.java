package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

// ============= Preset Implementation =============

public class BaseToolPreset implements ToolPreset {
    private final UUID id;
    private final String name;
    private UUID toolId;  // ID reference to parent tool (serialized)
    private final String material;
    /**
     * Transient, so a deserialized preset has only toolId and getTool() is empty until a tool is
     * reattached.
     */
    private transient Tool tool;  // Optional parent tool reference for convenience

    // Feed rates and cutting parameters
    private Double hFeedRate;
    private Double vFeedRate;
    private Double depthOfCut;
    private Double stepover;
    private Double chipload;       // mm/tooth; derived from hFeedRate, rpm and flutes by backfillFeeds
    private Boolean useChiploadFeed; // true = drive hFeedRate off chipload × flutes × rpm
    private Integer rpm;

    // Advanced parameters (nullable = not customized, use defaults from operation)
    private EntryStrategy entryStrategy;
    private CutDirection direction;
    private Double finishPass;     // Thickness of finishing pass
    private Boolean springPass;      // Re-run the last pass to clear spring-back
    private Boolean clearShoulders;
    private Coolant coolant;

    // Laser-specific parameters (null for CNC)
    private LaserMode laserMode;
    private Integer power;         // Power level
    private Integer numPasses;     // Number of cutting passes
    private Double zStep;

    /**
     * Create a preset with a full Tool object reference.
     */
    public BaseToolPreset(UUID id, String name, @Nullable UUID toolId,
                          @Nullable Tool tool, @Nullable String material) {
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }
        this.id = id;
        this.name = name;
        // An explicit toolId wins over the tool's own id; with neither given the preset has no
        // tool link.
        this.toolId = toolId != null ? toolId : (tool != null ? tool.getId() : null);
        this.tool = tool;
        this.material = material;
    }

    /**
     * Create a preset with just a tool ID reference (for serialization).
     */
    public BaseToolPreset(UUID id, String name, @Nullable UUID toolId, @Nullable String material) {
        this(id, name, toolId, null, material);
    }

    /**
     * Create a preset with an auto-generated UUID.
     */
    public BaseToolPreset(String name, Tool tool, String material) {
        this(UUID.randomUUID(), name, tool != null ? tool.getId() : null, tool, material);
    }

    /**
     * Create a preset with a specific UUID.
     */
    public BaseToolPreset(UUID id, String name, Tool tool, String material) {
        this(id, name, tool != null ? tool.getId() : null, tool, material);
    }

    @Override
    public Optional<Tool> getTool() {
        return Optional.ofNullable(tool);
    }

    @Override
    public void setTool(Tool tool) {
        this.tool = tool;
        this.toolId = tool.getId();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getToolId() {
        return toolId;
    }

    @Override
    public String getMaterial() {
        return material;
    }

    // Feed rate and cutting parameter getters/setters
    public Double getHFeedRate() { return hFeedRate; }
    public void setHFeedRate(Double hFeedRate) { this.hFeedRate = hFeedRate; }

    public Double getVFeedRate() { return vFeedRate; }
    public void setVFeedRate(Double vFeedRate) { this.vFeedRate = vFeedRate; }

    public Double getDepthOfCut() { return depthOfCut; }
    public void setDepthOfCut(Double depthOfCut) { this.depthOfCut = depthOfCut; }

    public Double getStepover() { return stepover; }
    public void setStepover(Double stepover) { this.stepover = stepover; }

    public Double getChipload() { return chipload; }
    public void setChipload(Double chipload) { this.chipload = chipload; }

    public Boolean getUseChiploadFeed() { return useChiploadFeed; }
    public void setUseChiploadFeed(@Nullable Boolean useChiploadFeed) { this.useChiploadFeed = useChiploadFeed; }

    public Integer getRpm() { return rpm; }
    public void setRpm(Integer rpm) { this.rpm = rpm; }

    /**
     * Fills in whichever of hFeedRate or chipload is missing, e.g. 3000 mm/min at 15000 rpm with 2
     * flutes gives chipload 0.1, and chipload 0.1 gives back 3000.
     */
    public void backfillFeeds(int flutes) {
        // Laser presets carry neither spindle speed nor feed rates -> off limits
        if (laserMode != null) return;
        // No usable RPM or flute count -> can't derive; leave the calculator fields alone
        if (rpm == null || rpm <= 0 || flutes <= 0) return;

        // Zero or negative values count as unset here, so they are overwritten rather than used.
        boolean hasFeed = hFeedRate != null && hFeedRate > 0;
        boolean hasChip = chipload != null && chipload > 0;
        // Both set or neither set -> nothing to derive
        if (hasFeed == hasChip) return;

        if (hasFeed) {
            // The double cast keeps flutes × rpm from being computed in int arithmetic before the
            // division.
            chipload = hFeedRate / ((double) flutes * rpm);   // repopulate chipload
        } else {
            hFeedRate = chipload * flutes * rpm;    // repopulate feed
        }
    }

    // Advanced parameter getters/setters
    public EntryStrategy getEntryStrategy() { return entryStrategy; }
    public void setEntryStrategy(EntryStrategy entryStrategy) { this.entryStrategy = entryStrategy; }

    public CutDirection getDirection() { return direction; }
    public void setDirection(CutDirection direction) { this.direction = direction; }

    public Double getFinishPass() { return finishPass; }
    public void setFinishPass(Double finishPass) { this.finishPass = finishPass; }

    public Boolean getSpringPass() { return springPass; }
    public void setSpringPass(@Nullable Boolean springPass) { this.springPass = springPass; }

    public Boolean getClearShoulders() { return clearShoulders; }
    public void setClearShoulders(@Nullable Boolean clearShoulders) { this.clearShoulders = clearShoulders; }

    public Coolant getCoolant() { return coolant; }
    public void setCoolant(Coolant coolant) { this.coolant = coolant; }

    /**
     * Overlay the non-null fields of {@code params} onto this preset; null fields
     * are left untouched. Thin entry point that dispatches to {@link PresetFieldWriter}.
     */
    public void applyParameters(PresetParameters params) {
        PresetFieldWriter.apply(this, params);
    }

    // Laser getters/setters
    public LaserMode getLaserMode() { return laserMode; }
    public void setLaserMode(@Nullable LaserMode laserMode) { this.laserMode = laserMode; }

    public Integer getPower() { return power; }
    public void setPower(@Nullable Integer power) { this.power = power; }

    public Integer getNumPasses() { return numPasses; }
    public void setNumPasses(@Nullable Integer numPasses) { this.numPasses = numPasses; }

    public Double getZStep() { return zStep; }
    public void setZStep(@Nullable Double zStep) { this.zStep = zStep; }

    // Reflection-free field access by name

    /**
     * Names of the non-null preset fields, usable as {@link #getPropertyByName} keys.
     *
     * <p>The identity link ({@code tool} / {@code toolId}) never appears here.
     */
    public Set<String> definedPropertyNames() {
        return PresetFieldReader.definedNames(this);
    }

    public Optional<Object> getPropertyByName(String name) {
        return Optional.ofNullable(PresetFieldReader.get(this, name));
    }

    /**
     * Values must already have the field's boxed type; a mismatched type fails the cast in
     * PresetFieldWriter.
     */
    public void setPropertyByName(String name, Object value) {
        PresetFieldWriter.set(this, name, value);
    }

    @Override
    public ToolPreset copy() {
        BaseToolPreset copy = new BaseToolPreset(UUID.randomUUID(), name, toolId, material);
        copy.hFeedRate = hFeedRate;
        copy.vFeedRate = vFeedRate;
        copy.depthOfCut = depthOfCut;
        copy.stepover = stepover;
        copy.chipload = chipload;
        copy.useChiploadFeed = useChiploadFeed;
        copy.rpm = rpm;
        copy.entryStrategy = entryStrategy;
        copy.direction = direction;
        copy.finishPass = finishPass;
        copy.springPass = springPass;
        copy.clearShoulders = clearShoulders;
        copy.coolant = coolant;
        copy.laserMode = laserMode;
        copy.power = power;
        copy.numPasses = numPasses;
        copy.zStep = zStep;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BaseToolPreset that = (BaseToolPreset) obj;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "BaseToolPreset[" + name + ", toolId=" + toolId + "]";
    }
}
