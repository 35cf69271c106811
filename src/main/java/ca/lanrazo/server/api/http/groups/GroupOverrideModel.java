package ca.lanrazo.server.api.http.groups;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pure read/write of {@link OperationGroup} override fields — the one place that names the
 * override members. {@link #read} returns a snapshot of the named fields; {@link #apply} writes
 * staged values.
 */
final class GroupOverrideModel {
    private GroupOverrideModel() {}

    /** The current value of each of {@code fields} (null = not overridden or unknown field). */
    static Map<String, Object> read(OperationGroup group, Iterable<String> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : fields) {
            // Keys follow the caller's iteration order, and an unknown field still gets a key
            // whose value is null.
            out.put(field, current(group, field));
        }
        return out;
    }

    /** The current value of one override field, or {@code null} when it isn't overridden. */
    private static @Nullable Object current(OperationGroup group, String field) {
        return switch (field) {
            case "tool_preset_id" -> group.getToolPresetId();
            case "h_feed_rate" -> group.getHFeedRate();
            case "v_feed_rate" -> group.getVFeedRate();
            case "depth_of_cut" -> group.getDepthOfCut();
            case "stepover" -> group.getStepover();
            case "rpm" -> group.getRpm();
            case "direction" -> group.getDirection();
            case "coolant" -> group.getCoolant();
            case "finish_pass" -> group.getFinishPass();
            case "spring_pass" -> group.getSpringPass();
            case "clear_shoulders" -> group.getClearShoulders();
            // Both booleans are read with is-getters and are never absent the way the clearable
            // overrides are.
            case "expanded" -> group.isExpanded();
            case "auto_optimize" -> group.isAutoOptimize();
            case "entry_strategy" -> group.getEntryStrategy();
            default -> null;
        };
    }

    /** Writes the staged override values onto {@code group}; unknown keys are ignored. */
    static void apply(OperationGroup group, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                // The casts expect the exact types GroupOverrides.decode produces. A wrong type
                // throws ClassCastException partway through, leaving earlier keys already written.
                case "tool_preset_id" -> group.setToolPresetId((UUID) value);
                case "h_feed_rate" -> group.setHFeedRate((Double) value);
                case "v_feed_rate" -> group.setVFeedRate((Double) value);
                case "depth_of_cut" -> group.setDepthOfCut((Double) value);
                case "stepover" -> group.setStepover((Double) value);
                // rpm must arrive as an Integer; a Long or Double here would fail the cast.
                case "rpm" -> group.setRpm((Integer) value);
                case "direction" -> group.setDirection((CutDirection) value);
                case "coolant" -> group.setCoolant((Coolant) value);
                case "finish_pass" -> group.setFinishPass((Double) value);
                case "spring_pass" -> group.setSpringPass((Boolean) value);
                case "clear_shoulders" -> group.setClearShoulders((Boolean) value);
                case "expanded" -> group.setExpanded((Boolean) value);
                case "auto_optimize" -> group.setAutoOptimize((Boolean) value);
                case "entry_strategy" -> group.setEntryStrategy((EntryStrategy) value);
                // Unknown keys are skipped silently, so any validation has to happen in
                // GroupOverrides.parse before this runs.
                default -> {}
            }
        }
    }
}
