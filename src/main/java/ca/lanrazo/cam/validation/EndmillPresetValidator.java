/*
 * Checks an endmill preset for spindle speed, plunge feed and a horizontal feed or chipload,
 * adding one critical issue for each requirement that is missing.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.tools.BaseToolPreset;

import java.util.ArrayList;
import java.util.List;

/**
 * Preset-intrinsic validation for router endmill (CNC) presets. Checks that the spindle speed,
 * plunge rate and a horizontal feed (or chipload) are all set. Laser presets are handled by
 * {@link LaserPresetValidator}.
 */
public final class EndmillPresetValidator {

    private EndmillPresetValidator() {
    }

    public static List<ValidationIssue> validate(BaseToolPreset preset) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A null name falls back to "(unnamed)", giving the source "Preset (unnamed)".
        String src = "Preset " + (preset.getName() != null ? preset.getName() : "(unnamed)");
        checkRpm(preset, src, issues);
        checkPlungeFeed(preset, src, issues);
        checkFeedOrChipload(preset, src, issues);
        // Issues come in the order RPM, plunge, feed; there are at most three, and the list is
        // empty when all are set.
        return issues;
    }

    private static void checkRpm(BaseToolPreset preset, String src, List<ValidationIssue> issues) {
        // A null value and a value of zero or below both count as unset, so zero RPM fails the
        // same way as a missing one.
        if (preset.getRpm() == null || preset.getRpm() <= 0) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL,
                src, "Spindle speed (RPM) is required", "Set the RPM"));
        }
    }

    private static void checkPlungeFeed(BaseToolPreset preset, String src, List<ValidationIssue> issues) {
        if (preset.getVFeedRate() == null || preset.getVFeedRate() <= 0) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL,
                src, "Vertical (plunge) feed rate is required", "Set the vertical feed rate"));
        }
    }

    private static void checkFeedOrChipload(BaseToolPreset preset, String src, List<ValidationIssue> issues) {
        // Either positive value satisfies the rule; one issue is raised only when both are null or
        // not above zero, e.g. a feed of 0 with a chipload of 0.05 passes.
        boolean hasFeed = preset.getHFeedRate() != null && preset.getHFeedRate() > 0;
        boolean hasChipload = preset.getChipload() != null && preset.getChipload() > 0;
        if (!hasFeed && !hasChipload) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL,
                src, "A horizontal feed rate or a chipload is required (the other is computed from it)",
                "Set either the horizontal feed rate or the chipload"));
        }
    }
}
