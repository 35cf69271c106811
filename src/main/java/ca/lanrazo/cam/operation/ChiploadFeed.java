package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;

import javax.annotation.Nullable;

/**
 * Derives the horizontal feed rate from a per-tooth chipload, used by
 * {@link ConfigurableOperation#resolveHFeedRateValue()} when the preset
 * opts into chipload-driven feeds.
 */
final class ChiploadFeed {

    private ChiploadFeed() {}

    /**
     * Chipload-derived horizontal feed rate (mm/min): per-tooth chipload
     * times flute count times spindle RPM. Returns null when the chipload,
     * RPM, or a positive flute count is missing.
     */
    @Nullable
    static Double rate(ConfigurableOperation op) {
        // Chipload has no operation-level field, so the cascade starts at the preset.
        var chipload = op.cascadePreset(null,
                BaseToolPreset::getChipload, null);
        var rpm = op.resolveRpmValue();
        Tool tool = OperationTooling.resolvedTool(op);
        var flutes = (tool != null) ? tool.getFlutes() : null;
        // A zero or negative flute count yields null instead of a zero or negative feed.
        if (chipload != null && rpm != null && flutes != null && flutes > 0) {
            // Example: 0.05 mm chipload × 2 flutes × 18000 rpm gives 1800 mm/min.
            return chipload * flutes * rpm;
        }
        return null;
    }
}
