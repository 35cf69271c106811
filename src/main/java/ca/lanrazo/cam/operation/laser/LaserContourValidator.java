/*
 * Checks a laser contour's setup and collects every problem as a critical issue in one list. The
 * wiring checks run in order and stop at the first missing link, because the later checks read the
 * project and preset. A missing tool is recorded but does not stop validation. The feed, offset,
 * tabs and lens checks then append to the same list, and the lens check is skipped when there is
 * no laser tool.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Validates a {@link LaserContourOperation}'s configuration — its tool
 * preset wiring, horizontal feed rate, offset bounds, tabs config, and
 * laser lens-range safety — returning a flat list of
 * {@link ValidationIssue}s (empty when nothing is wrong). All checks are
 * critical.
 */
final class LaserContourValidator {

    private LaserContourValidator() {
        // Utility class
    }

    /** Returns all validation issues for a laser contour; empty when clean. */
    static List<ValidationIssue> validate(LaserContourOperation op) {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = op.validationSource();

        // Each early return yields a one-issue list, since nothing further can be resolved without
        // this link.
        if (op.getToolPresetId() == null) {
            issues.add(critical(source, "Operation must have a tool preset"));
            return issues;
        }

        Project project = op.getProject();
        if (project == null) {
            issues.add(critical(source, "Operation must be associated with a project"));
            return issues;
        }

        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) {
            issues.add(critical(source, "Tool preset not found in project"));
            return issues;
        }

        Tool tool = project.tools().get(preset.getToolId());
        // No return here, so feed, offset and tab problems are still reported; the null tool later
        // makes the lens check a no-op.
        if (tool == null) {
            issues.add(critical(source, "Tool preset must reference a tool"));
        }

        checkFeedRate(op, source, issues);
        checkOffset(op, source, issues);
        checkTabs(op, source, issues);
        checkLensSafety(op, tool, source, issues);

        return issues;
    }

    private static void checkFeedRate(LaserContourOperation op, String source, List<ValidationIssue> out) {
        // A missing feed and a non-positive feed get separate messages, and exactly 0 is rejected.
        Double hFeed = op.resolveHFeedRateValue();
        if (hFeed == null) {
            out.add(critical(source, "Horizontal feed rate must be specified"));
        } else if (hFeed <= 0) {
            out.add(critical(source, "Horizontal Feed Rate must be greater than 0"));
        }
    }

    private static void checkOffset(LaserContourOperation op, String source, List<ValidationIssue> out) {
        Double offset = op.getOffset();
        // A null offset counts as unset and passes; the bounds are inclusive, so 100 passes and
        // 100.01 fails.
        if (offset != null && (offset < -100 || offset > 100)) {
            out.add(critical(source, "Offset must be between -100 and 100 mm"));
        }
    }

    private static void checkTabs(LaserContourOperation op, String source, List<ValidationIssue> out) {
        // Null tabs are treated as disabled, so they add no errors.
        Tabs resolvedTabs = op.getTabs() != null ? op.getTabs() : Tabs.off();
        if (resolvedTabs.isEnabled()) {
            for (String configError : resolvedTabs.validate()) {
                out.add(critical(source, configError));
            }
        }
    }

    /** For laser tools, ensure deepest pass <= cuttingHeight / 1.5. */
    private static void checkLensSafety(LaserContourOperation op, @Nullable Tool tool, String source,
                                        List<ValidationIssue> out) {
        if (!(tool instanceof LaserTool laserTool)) {
            return;
        }
        // A non-positive cutting height skips the check rather than flagging every cut.
        if (laserTool.getCuttingHeight() <= 0) {
            return;
        }
        List<Double> passes = LaserContourPlanner.calculatePasses(op);
        // Negating each pass Z turns a level below the surface into a positive depth, so passes
        // -1.0 and -2.0 give 2.0. No passes give 0.0, which always passes.
        double deepestZ = passes.stream().mapToDouble(d -> -d).max().orElse(0.0);
        // For example, a 12 mm cutting height allows up to 8.0 mm of descent.
        double maxAllowed = laserTool.getCuttingHeight() / 1.5;
        if (deepestZ <= maxAllowed) {
            return;
        }
        out.add(critical(source, String.format(
                "Cut plan reaches %.2fmm below surface (%d passes × %.2fmm step) "
                        + "but the %s lens focal length of %.1fmm only allows "
                        + "%.2fmm of safe descent (focal_length / 1.5). "
                        + "Reduce passes or cut depth, or use a longer-focal lens.",
                deepestZ,
                op.resolveNumPassesValue() != null ? op.resolveNumPassesValue() : 1,
                op.resolveZStepValue(),
                laserTool.getName(),
                laserTool.getCuttingHeight(),
                maxAllowed)));
    }

    /**
     * Every issue is built here, so all of them share CRITICAL severity.
     */
    private static ValidationIssue critical(String source, String message) {
        return new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, message);
    }
}
