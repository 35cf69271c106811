package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a {@link BaseOperation}'s readiness for toolpath generation, returning structured
 * issues rather than throwing.
 *
 * <p>Stateless: the operation is passed in, so this holds only the rules — non-owning static
 * utilities split out of {@code AbstractOperation}.
 */
final class OperationValidator {
    private OperationValidator() {
    }

    /**
     * The operation's readiness for generation: tool preset resolves, depths/feeds/speeds are
     * set and sane. Returns structured issues — never throws.
     */
    static List<ValidationIssue> validate(BaseOperation op) {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = op.validationSource();

        if (op.getProject() == null) {
            issues.add(critical(source, "Operation must be associated with a project"));
            // This early return means an operation with no project reports just this one issue.
            return issues;                              // nothing else resolves without a project
        }

        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) {
            String message = op.getToolPresetId() != null
                    ? "Tool preset not found in project"
                    : "Operation must have a tool preset";
            issues.add(new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, message,
                    "Assign a tool preset in the Properties panel"));
            // If the preset is missing, the other checks would only give noise, so validation
            // stops here.
            return issues;
        }

        Tool tool = op.getProject().tools().get(preset.getToolId());
        // A missing tool is reported, but the checks keep going and treat the tool as non-laser,
        // so the router checks still run.
        if (tool == null) {
            issues.add(critical(source, "Tool preset must reference a tool"));
        }

        // Laser tools skip the depth, spindle and cutter checks; the horizontal feed check
        // applies to every tool.
        boolean laser = tool != null && tool.getToolType() == ToolType.LASER;
        if (!laser) {
            checkDepthAndRpm(op, source, issues);
        }
        checkHorizontalFeed(op, source, issues);
        if (!laser) {
            checkRouterParams(op, source, issues);
        }
        return issues;
    }

    /** Depth range and spindle presence — router/mill only, skipped for a laser. */
    private static void checkDepthAndRpm(BaseOperation op, String source,
                                                 List<ValidationIssue> out) {
        Double startDepthVal = op.resolveStartDepthValue();
        Double endDepthVal = op.resolveEndDepthValue();
        if (endDepthVal == null) {
            out.add(critical(source, "End depth must be specified"));
        } else {
            // Depths are negative, so the end must be the smaller number. For example, a start of
            // 0 and an end of -3 passes.
            if (startDepthVal != null && endDepthVal >= startDepthVal) {
                out.add(critical(source, "End depth must be below start depth"));
            }
            if (op.getProject() != null && op.getProject().getStock() != null) {
                // The limit allows 1 mm past the stock thickness. With 12 mm stock, anything below
                // -13 fails.
                double maxDepth = -(op.getProject().getStock().z() + 1.0);
                if (endDepthVal < maxDepth) {
                    out.add(critical(source, "End depth exceeds stock thickness"));
                }
            }
        }

        // An RPM that is null is caught here. The value being greater than 0 is checked separately
        // in checkSpindleAndDepthSign, so one operation can report both issues.
        if (op.resolveRpmValue() == null) {
            out.add(critical(source, "Spindle speed (RPM) must be specified"));
        }
    }

    // Applies to laser and router tools alike.
    private static void checkHorizontalFeed(BaseOperation op, String source,
                                                    List<ValidationIssue> out) {
        Double hFeed = op.resolveHFeedRateValue();
        // A null feed is allowed and only a value that is set gets checked, so an unset feed
        // raises no issue.
        if (hFeed != null && hFeed <= 0.0) {
            out.add(critical(source, "Horizontal Feed Rate must be greater than 0"));
        }
    }

    /** Mill/drill params — router/mill only, skipped for a laser. */
    private static void checkRouterParams(BaseOperation op, String source,
                                                  List<ValidationIssue> out) {
        checkPlungeParams(op, source, out);
        checkSpindleAndDepthSign(op, source, out);
    }

    private static void checkPlungeParams(BaseOperation op, String source,
                                                  List<ValidationIssue> out) {
        Double vFeed = op.resolveVFeedRateValue();
        if (vFeed != null && vFeed <= 0.0) {
            out.add(critical(source, "Vertical Feed Rate must be greater than 0"));
        }

        Double doc = op.resolveDepthOfCutValue();
        if (doc != null && doc <= 0.0) {
            out.add(critical(source, "Depth of Cut must be greater than 0"));
        }

        Double so = op.resolveStepoverValue();
        // Stepover is a fraction of the tool, so 1.0 is allowed and 0 is not.
        if (so != null && (so <= 0.0 || so > 1.0)) {
            out.add(critical(source, "Stepover must be between 0 (exclusive) and 1.0"));
        }
    }

    private static void checkSpindleAndDepthSign(BaseOperation op, String source,
                                                         List<ValidationIssue> out) {
        Integer rpmVal = op.resolveRpmValue();
        if (rpmVal != null && rpmVal <= 0) {
            out.add(critical(source, "Spindle Speed must be greater than 0"));
        }

        // Depths are negative (into stock).
        Double endDepthVal = op.resolveEndDepthValue();
        // An end depth of 0 or above fails here. It can also fail the start-depth check above, so
        // there may be two issues.
        if (endDepthVal != null && endDepthVal >= 0) {
            out.add(critical(source,
                    "End Depth must be less than 0"));
        }
    }

    private static ValidationIssue critical(String source, String message) {
        return new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, message);
    }
}
