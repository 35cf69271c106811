/*
 * Shared validation helpers for laser operations that append CRITICAL issues to the caller's list
 * instead of throwing.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.List;

final class LaserValidation {

    private LaserValidation() {
    }

    /**
     * Returns false when later checks cannot run (no preset id, no project, or the preset is not
     * found), which tells the caller to stop. A preset whose tool id is absent from the project's
     * tools adds an issue but still returns true.
     */
    static boolean appendWiring(BaseOperation op, String source, List<ValidationIssue> issues) {
        if (op.getToolPresetId() == null) {
            issues.add(critical(source, "Operation must have a tool preset"));
            return false;
        }

        Project project = op.getProject();
        if (project == null) {
            issues.add(critical(source, "Operation must be associated with a project"));
            return false;
        }

        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) {
            issues.add(critical(source, "Tool preset not found in project"));
            return false;
        }

        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) {
            issues.add(critical(source, "Tool preset must reference a tool"));
        }
        return true;
    }

    /**
     * Resolves the effective horizontal feed and reports missing and non-positive values with
     * separate messages.
     */
    static void appendHorizontalFeed(BaseOperation op, String source, List<ValidationIssue> issues) {
        Double hFeed = op.resolveHFeedRateValue();
        if (hFeed == null) {
            issues.add(critical(source, "Horizontal feed rate must be specified"));
        } else if (hFeed <= 0.0) {
            issues.add(critical(source, "Horizontal Feed Rate must be greater than 0"));
        }
    }

    static ValidationIssue critical(String source, String message) {
        return new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, message);
    }
}
