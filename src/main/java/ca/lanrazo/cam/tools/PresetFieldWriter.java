package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

/**
 * The single edit point for the untyped-field write path on {@link BaseToolPreset}.
 *
 * @see PresetFieldReader
 */
final class PresetFieldWriter {

    private PresetFieldWriter() {}

    /**
     * Set a named field on the preset. Unknown names are silently ignored.
     * The {@code tool}/{@code toolId} binding is not settable through this path;
     * a preset's tool reference is established via its constructor.
     */
    static void set(BaseToolPreset preset, String name, Object value) {
        // Casts are unchecked up front, so a value of the wrong type throws ClassCastException
        // here; a null value clears the field.
        switch (name) {
            case "hFeedRate" -> preset.setHFeedRate((Double) value);
            case "vFeedRate" -> preset.setVFeedRate((Double) value);
            case "depthOfCut" -> preset.setDepthOfCut((Double) value);
            case "stepover" -> preset.setStepover((Double) value);
            case "chipload" -> preset.setChipload((Double) value);
            case "useChiploadFeed" -> preset.setUseChiploadFeed((Boolean) value);
            case "rpm" -> preset.setRpm((Integer) value);
            case "entryStrategy" -> preset.setEntryStrategy((EntryStrategy) value);
            case "direction" -> preset.setDirection((CutDirection) value);
            case "finishPass" -> preset.setFinishPass((Double) value);
            case "springPass" -> preset.setSpringPass((Boolean) value);
            case "clearShoulders" -> preset.setClearShoulders((Boolean) value);
            case "coolant" -> preset.setCoolant((Coolant) value);
            case "laserMode" -> preset.setLaserMode((LaserMode) value);
            case "power" -> preset.setPower((Integer) value);
            case "numPasses" -> preset.setNumPasses((Integer) value);
            case "zStep" -> preset.setZStep((Double) value);
            // An unknown name does nothing and raises no error.
            default -> { }
        }
    }

    /**
     * Overlay the non-null fields of {@code params} onto this preset; null fields are
     * left untouched. A null {@code params} does nothing.
     */
    static void apply(BaseToolPreset preset, PresetParameters params) {
        // Cutting fields are applied before finishing fields; the two touch disjoint fields, so
        // the order does not change the result.
        if (params == null) return;
        applyCutting(preset, params);
        applyFinishing(preset, params);
    }

    // Feeds, depths and spindle speed
    private static void applyCutting(BaseToolPreset preset, PresetParameters params) {
        // Chipload, useChiploadFeed, entry strategy and laser fields are never taken from a
        // PresetParameters here.
        if (params.hFeedRate() != null) preset.setHFeedRate(params.hFeedRate());
        if (params.vFeedRate() != null) preset.setVFeedRate(params.vFeedRate());
        if (params.depthOfCut() != null) preset.setDepthOfCut(params.depthOfCut());
        if (params.stepover() != null) preset.setStepover(params.stepover());
        if (params.rpm() != null) preset.setRpm(params.rpm());
    }

    private static void applyFinishing(BaseToolPreset preset, PresetParameters params) {
        if (params.direction() != null) preset.setDirection(params.direction());
        if (params.finishPass() != null) preset.setFinishPass(params.finishPass());
        if (params.springPass() != null) preset.setSpringPass(params.springPass());
        if (params.clearShoulders() != null) preset.setClearShoulders(params.clearShoulders());
        if (params.coolant() != null) preset.setCoolant(params.coolant());
    }
}
