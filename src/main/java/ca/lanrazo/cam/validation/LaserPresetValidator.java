/*
 * Checks a laser preset for a positive feed rate and a positive power, adding one critical issue
 * for each that is null or not above zero.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.tools.BaseToolPreset;

import java.util.ArrayList;
import java.util.List;

/**
 * Preset-intrinsic validation for laser tool presets. Only a cutting speed and a power are
 * required here.
 */
public final class LaserPresetValidator {

    private LaserPresetValidator() {
    }

    public static List<ValidationIssue> validate(BaseToolPreset preset) {
        List<ValidationIssue> issues = new ArrayList<>();
        // The source label falls back to "Preset (unnamed)" when the name is null.
        String src = "Preset " + (preset.getName() != null ? preset.getName() : "(unnamed)");
        if (preset.getHFeedRate() == null || preset.getHFeedRate() <= 0) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL,
                src, "Cutting speed (feed rate) is required", "Set the feed rate"));
        }
        if (preset.getPower() == null || preset.getPower() <= 0) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL,
                src, "Laser power is required", "Set the power"));
        }
        return issues;
    }
}
