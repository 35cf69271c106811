package ca.lanrazo.cam.operation.drill;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.List;

/**
 * Operation-specific validation for {@link DrillOperation}.
 *
 * <p>Peck-depth sanity, edge containment, and tool reach. Issues are appended
 * to the list produced by the base validation.
 */
final class DrillValidator {

    private DrillValidator() {}

    static List<ValidationIssue> validate(DrillOperation op, List<ValidationIssue> baseIssues) {
        String source = op.validationSource();

        // Only explicit non-positive values are flagged; null means the tool default and is
        // allowed.
        if (op.getPeckDepth() != null && op.getPeckDepth() <= 0) {
            baseIssues.add(critical(source, "Peck depth must be greater than 0"));
        }

        // Selector-fanout drilling has no edge, so the edge checks are skipped.
        if (!op.isSelectorFanout()) {
            appendEdgeChecks(op, source, baseIssues);
        }
        appendReachCheck(op, source, baseIssues);
        return baseIssues;
    }

    /**
     * Reports a missing edge, or a drill point that falls outside a closed edge
     * (see {@link DrillOperation#isDrillPointInsideEdge}), as critical issues.
     */
    private static void appendEdgeChecks(DrillOperation op, String source, List<ValidationIssue> out) {
        if (op.getEdge().isEmpty()) {
            out.add(critical(source, "Drill operation requires an edge path"));
            // Returns early because the containment test would report an open-path or missing edge
            // as inside anyway.
            return;
        }
        if (!op.isDrillPointInsideEdge()) {
            Point3D dp = op.resolveDrillPoint();
            out.add(critical(source,
                    "Drill point (" + (dp == null ? "unknown" : String.format("%.3f, %.3f", dp.x(), dp.y()))
                    + ") falls outside the edge polygon (concave or compound shape) — "
                    + "drill would punch through air. Split into convex sub-shapes."));
        }
    }

    private static void appendReachCheck(DrillOperation op, String source, List<ValidationIssue> out) {
        Tool tool = DrillGeometry.resolveTool(op);
        Double endDepth = op.resolveEndDepthValue();
        // Missing tool or end depth are left to other checks; this one only compares depth against
        // tool height.
        if (tool == null || endDepth == null) return;
        double cuttingDepth = op.resolveStartDepthValue() - endDepth;
        // Uses the same tolerance as toolpath generation so validation and generation agree on
        // what is reachable.
        if (cuttingDepth > tool.getHeight() + 1e-9) {
            out.add(critical(source, String.format(
                    "Drill depth %.3fmm exceeds tool '%s' cutting height %.3fmm",
                    cuttingDepth, tool.getName(), tool.getHeight())));
        }
    }

    private static ValidationIssue critical(String source, String message) {
        return new ValidationIssue(ValidationIssue.Severity.CRITICAL, source, message);
    }
}
