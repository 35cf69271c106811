package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The "physical reality" validation rule: does any operation demand
 * a depth the chosen tool cannot physically reach?
 *
 * <p>A milling tool's usable reach is its cutting {@linkplain Tool#getHeight()
 * height}; a laser tool's is its focal length divided by a fixed
 * cut-depth-to-focal-height ratio. A target Z below zero beyond this
 * reach is not machinable:
 *
 * <ul>
 *   <li><b>Critical</b> — target depth exceeds the usable reach outright, which
 *       would crash the tool into the top of the workpiece.</li>
 *   <li><b>Warning</b> — target depth is in the top 25 % of the reach, where a
 *       milling tool suffers chip-evacuation problems and a laser loses
 *       smoke-clearing ability.</li>
 * </ul>
 */
final class ToolReachValidator {

    /** Fraction of the reach beyond which the warning (not critical) band starts. */
    private static final double CUTTING_HEIGHT_WARN_FRACTION = 0.75;

    /**
     * Static rule holder; it is never instantiated.
     */
    private ToolReachValidator() {
    }

    /**
     * Append depth-reach findings for one operation.
     *
     * <p>Silent when the operation or its tool is unknown, when no target depth
     * is specified, or when the depth is at or above the stock top (nothing cut
     * below zero to exceed the tool's reach).
     *
     * @param baseOp     operation to inspect, or {@code null} (no-op)
     * @param tool       its resolved tool, or {@code null} (no-op)
     * @param opName     display name used to locate each finding
     */
    static List<ValidationIssue> issues(@Nullable BaseOperation baseOp,
                                        @Nullable Tool tool,
                                        String opName) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (baseOp == null || tool == null) {
            return issues;
        }
        Double endDepthVal = baseOp.resolveEndDepthValue();
        // A depth at or above zero cuts nothing below the stock top, so there is nothing to check
        // against the reach; a null depth is likewise silent.
        if (endDepthVal == null || endDepthVal >= 0) {
            return issues;
        }
        // Negating turns the below-zero target into a positive depth, e.g. an end depth of -6.0 mm
        // gives a cut depth of 6.0 mm to compare with the reach.
        double cutDepth = -endDepthVal;
        Reach reach = resolveReach(tool);

        // Strictly greater, so a depth exactly equal to the reach is not critical; it falls into
        // the warning band instead.
        if (cutDepth > reach.distance()) {
            issues.add(new ValidationIssue(
                    ValidationIssue.Severity.CRITICAL, opName,
                    String.format(
                            "Cut depth %.2f mm exceeds the tool's usable reach of %.2f mm — "
                                    + "the %s would crash into the top of the workpiece",
                            cutDepth, reach.distance(), reach.body()),
                    "Reduce the cut depth, or use a tool with a longer cutting length / focal length"));
        } else if (cutDepth > CUTTING_HEIGHT_WARN_FRACTION * reach.distance()) {
            // Percentage of the reach in use, e.g. 9 mm of a 10 mm reach gives 90. An infinite
            // reach never gets here, because no finite depth exceeds 0.75 × infinity.
            int pct = (int) Math.round(100.0 * cutDepth / reach.distance());
            issues.add(new ValidationIssue(
                    ValidationIssue.Severity.WARNING, opName,
                    String.format(
                            "Cut depth %.2f mm uses %d%% of the tool's %.2f mm cutting reach — "
                                    + "%s suffers past about %d%%",
                            cutDepth, pct, reach.distance(), reach.clearing(),
                            (int) (CUTTING_HEIGHT_WARN_FRACTION * 100)),
                    "Reduce the cut depth, add passes, or use a tool with more cutting length / focal length"));
        }
        return issues;
    }

    /**
     * The usable reach for a tool, plus the wording phrases used in its messages. A laser's reach
     * is derived from its focal length via the cut-depth ratio; a milling tool's is its height; an
     * unknown/zero reach defaults to infinite (no limit, so no finding ever fires).
     */
    private static Reach resolveReach(Tool tool) {
        if (tool.usesDynamicPower()) {
            // Laser: usable reach from the focal length, via the cut-depth ratio.
            double focal = tool instanceof LaserTool lt ? lt.getCuttingHeight() : 0;
            // The reach is the focal length divided by 1.5, e.g. a 30 mm focal length gives a 20
            // mm reach. A missing or zero focal length gives infinity, so no finding fires.
            double reach = focal > 0 ? focal / 1.5 : Double.POSITIVE_INFINITY;
            return new Reach(reach, "laser lens", "smoke clearing");
        }
        // A zero or negative height is treated as unknown and means unlimited reach, not zero
        // reach, which would otherwise flag every cut.
        double reach = tool.getHeight() > 0 ? tool.getHeight() : Double.POSITIVE_INFINITY;
        return new Reach(reach, "tool shank", "chip evacuation");
    }

    /** A tool's usable reach and the wording phrases used in its messages. */
    private record Reach(double distance, String body, String clearing) {}
}
