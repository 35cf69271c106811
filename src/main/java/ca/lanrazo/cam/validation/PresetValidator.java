package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Intrinsic validation for a tool preset — fields the user is required to set (spindle speed,
 * feed rates, power, etc.), independent of any operation it may be assigned to.
 *
 * <p>Dispatches to the laser or router (endmill) check based on the tool: a {@link LaserTool} or
 * a preset carrying a laser mode uses {@link LaserPresetValidator}; otherwise {@link
 * EndmillPresetValidator}.</p>
 */
public final class PresetValidator {

    private PresetValidator() {
    }

    /**
     * Validates a preset. Returns an empty list for non-{@link BaseToolPreset} presets.
     *
     * @param preset the preset to check
     * @param tool   the tool-library tool referenced by the preset; used to detect a laser cutter
     */
    public static List<ValidationIssue> validate(@Nullable ToolPreset preset, @Nullable Tool tool) {
        // A null preset or one of another type is not an instance of BaseToolPreset, so nothing is
        // validated for it.
        if (!(preset instanceof BaseToolPreset base)) {
            return List.of();
        }
        return isLaser(base, tool) ? LaserPresetValidator.validate(base) : EndmillPresetValidator.validate(base);
    }

    /**
     * Either signal is enough. A preset with a laser mode counts as laser even when its tool is
     * missing or is not a LaserTool.
     */
    private static boolean isLaser(BaseToolPreset preset, @Nullable Tool tool) {
        return tool instanceof LaserTool || preset.getLaserMode() != null;
    }
}
