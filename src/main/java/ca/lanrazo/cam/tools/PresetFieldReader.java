package ca.lanrazo.cam.tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

// ============= Field access by name =============

/**
 * Untyped read access to the fields of a {@link BaseToolPreset} by name. This is the
 * single edit point for that mapping on the read side.
 *
 * <p>{@code tool} and {@code toolId} are not exposed here.
 */
final class PresetFieldReader {

    private PresetFieldReader() {}

    /**
     * The value of a named field, or {@code null} if the name is unknown or the
     * field is unset.
     */
    @Nullable
    static Object get(BaseToolPreset preset, String name) {
        // Each case must match the setter name used in PresetFieldWriter.set, or a read and write
        // for the same key disagree.
        return switch (name) {
            case "hFeedRate" -> preset.getHFeedRate();
            case "vFeedRate" -> preset.getVFeedRate();
            case "depthOfCut" -> preset.getDepthOfCut();
            case "stepover" -> preset.getStepover();
            case "chipload" -> preset.getChipload();
            case "useChiploadFeed" -> preset.getUseChiploadFeed();
            case "rpm" -> preset.getRpm();
            case "entryStrategy" -> preset.getEntryStrategy();
            case "direction" -> preset.getDirection();
            case "finishPass" -> preset.getFinishPass();
            case "springPass" -> preset.getSpringPass();
            case "clearShoulders" -> preset.getClearShoulders();
            case "coolant" -> preset.getCoolant();
            case "laserMode" -> preset.getLaserMode();
            case "power" -> preset.getPower();
            case "numPasses" -> preset.getNumPasses();
            case "zStep" -> preset.getZStep();
            // An unknown name and an unset field both give null and so cannot be told apart.
            default -> null;
        };
    }

    /**
     * Fill {@code map} with every field set on this preset, keyed by the name
     * {@link PresetFieldWriter#set} understands. Null fields are skipped.
     */
    static void collectDefined(BaseToolPreset preset, Map<String, Object> map) {
        putIfSet(map, "hFeedRate", preset.getHFeedRate());
        putIfSet(map, "vFeedRate", preset.getVFeedRate());
        putIfSet(map, "depthOfCut", preset.getDepthOfCut());
        putIfSet(map, "stepover", preset.getStepover());
        putIfSet(map, "chipload", preset.getChipload());
        putIfSet(map, "useChiploadFeed", preset.getUseChiploadFeed());
        putIfSet(map, "rpm", preset.getRpm());
        putIfSet(map, "entryStrategy", preset.getEntryStrategy());
        putIfSet(map, "direction", preset.getDirection());
        putIfSet(map, "finishPass", preset.getFinishPass());
        putIfSet(map, "springPass", preset.getSpringPass());
        putIfSet(map, "clearShoulders", preset.getClearShoulders());
        putIfSet(map, "coolant", preset.getCoolant());
        putIfSet(map, "laserMode", preset.getLaserMode());
        putIfSet(map, "power", preset.getPower());
        putIfSet(map, "numPasses", preset.getNumPasses());
        putIfSet(map, "zStep", preset.getZStep());
    }

    private static void putIfSet(Map<String, Object> map, String name, @Nullable Object value) {
        // Null values are left out, so the map only ever holds fields that are set.
        if (value != null) map.put(name, value);
    }

    /** The names of the non-null fields — derived from {@link #collectDefined}, never re-listed. */
    static Set<String> definedNames(BaseToolPreset preset) {
        Map<String, Object> defined = new LinkedHashMap<>();
        collectDefined(preset, defined);
        // The result is immutable and, unlike the map, has no defined order.
        return Set.copyOf(defined.keySet());
    }
}
