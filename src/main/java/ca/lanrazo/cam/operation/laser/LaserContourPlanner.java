/*
 * Turns a laser contour operation into cutting groups, one closed loop per offset tool path per
 * pass depth. It first resolves the edge, project, tool preset and tool, throwing
 * IllegalStateException when any is missing. It then offsets the edge by the kerf for the chosen
 * side and computes the pass depths once. Each offset path is wound for the cut direction and
 * rotated to start near the entry point. Its tab intervals are computed once and reused at every
 * depth, so groups come out path by path, then shallow to deep.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.WindingDirection;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.contour.TabCalculator;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLoop;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.List;

final class LaserContourPlanner {

    private LaserContourPlanner() {}

    static List<CuttingGroup> plan(LaserContourOperation op) {
        Path edge = op.getEdge()
                .orElseThrow(() -> new IllegalStateException("Laser contour operation requires an edge path"));
        Project project = op.getProject();
        if (project == null) {
            throw new IllegalStateException("Operation must be associated with a project");
        }

        ToolPreset preset = op.getToolPreset()
                .orElseThrow(() -> new IllegalStateException("Operation must have a tool preset"));
        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) {
            throw new IllegalStateException("Tool preset must have a tool");
        }

        ContourSide side = op.getSide() != null ? op.getSide() : ContourSide.ON_LINE;
        double offset = op.getOffset() != null ? op.getOffset() : 0;
        CutDirection direction = op.resolveDirectionValue();
        Tabs resolvedTabs = op.getTabs() != null ? op.getTabs() : Tabs.off();

        // The kerf is the tool width at height 0. For example, width 0.2 with extra offset 0.05
        // gives total offsets of 0.15 (OUTSIDE), 0.05 (ON_LINE) and -0.05 (INSIDE).
        double toolWidth = tool.getWidthAtHeight(0.0);
        double toolRadius = toolWidth / 2.0;
        double totalOffset = switch (side) {
            case OUTSIDE -> toolRadius + offset;
            case ON_LINE -> offset;
            case INSIDE -> -toolRadius + offset;
        };

        // The offset can split one edge into several loops, and each becomes its own series of
        // groups; an empty result throws rather than planning nothing.
        List<Path> toolPaths = edge.offsetToMultiple(totalOffset, JoinStyle.ROUND);
        if (toolPaths.isEmpty()) {
            throw new IllegalStateException("Path offset resulted in empty path - offset may be too large");
        }

        List<Double> passDepths = calculatePasses(op);
        boolean wantCcw = wantsCounterClockwise(side, direction);
        Point3D entryPoint = op.getEntryPoint().orElse(null);

        List<CuttingGroup> groups = new ArrayList<>();
        for (Path toolPath : toolPaths) {
            Path oriented = prepareToolPath(toolPath, wantCcw, entryPoint);
            // Intervals are measured on the already oriented and reordered path, so orientation
            // must happen first for tabs to land where computed.
            List<TabCalculator.TabInterval> tabIntervals =
                    TabCalculator.calculateIntervals(oriented, resolvedTabs, toolWidth);
            for (double depth : passDepths) {
                groups.add(new CuttingGroup(List.of(
                        loopForPass(oriented, depth, resolvedTabs, tabIntervals))));
            }
        }
        return groups;
    }

    private static boolean wantsCounterClockwise(ContourSide side, CutDirection direction) {
        // ON_LINE winds like OUTSIDE: CLIMB on the outside or CONVENTIONAL on the inside asks for
        // counter-clockwise, and every other combination for clockwise.
        boolean isOutside = side == ContourSide.OUTSIDE || side == ContourSide.ON_LINE;
        return (isOutside && direction == CutDirection.CLIMB) ||
                (!isOutside && direction == CutDirection.CONVENTIONAL);
    }

    private static CuttingLoop loopForPass(
            Path toolPath,
            double depth,
            Tabs resolvedTabs,
            List<TabCalculator.TabInterval> tabIntervals
    ) {
        // Enabled tabs that yield no intervals, for example on a path too short for them, fall
        // back to a plain loop.
        boolean passNeedsTabs = resolvedTabs.isEnabled() && !tabIntervals.isEmpty();
        return passNeedsTabs
                ? CuttingPathConverter.toLoopWithTabs(toolPath, depth, 0.0, tabIntervals)
                : CuttingPathConverter.toLoop(toolPath, depth);
    }

    /**
     * Picks the first rule that applies: a pass count with a negative end depth, then a positive
     * cut depth per pass with a negative end depth, then fixed Z steps.
     */
    static List<Double> calculatePasses(LaserContourOperation op) {
        Integer effectivePasses = op.resolveNumPassesValue();
        Double endDepth = op.resolveEndDepthValue();
        Double startDepthVal = op.resolveStartDepthValue();
        double sd = startDepthVal != null ? startDepthVal : 0;

        if (effectivePasses != null && effectivePasses > 0 && endDepth != null && endDepth < 0) {
            return evenlySplitPasses(sd, endDepth, effectivePasses);
        }

        Double cutDepthPerPass = op.getCutDepthPerPass();
        if (cutDepthPerPass != null && cutDepthPerPass > 0 && endDepth != null && endDepth < 0) {
            return perPassDepthPasses(sd, endDepth, cutDepthPerPass);
        }

        return fixedStepPasses(effectivePasses, op.resolveZStepValue());
    }

    private static List<Double> evenlySplitPasses(double sd, double endDepth, int passes) {
        // For example, start 0, end -1.5 and 3 passes give a step of 0.5 and depths -0.5, -1.0,
        // -1.5; the start depth itself is never cut.
        double step = Math.abs(sd - endDepth) / passes;
        List<Double> depths = new ArrayList<>(passes);
        for (int i = 1; i <= passes; i++) {
            depths.add(sd - (i * step));
        }
        return depths;
    }

    private static List<Double> perPassDepthPasses(double sd, double endDepth, double cutDepthPerPass) {
        double totalDepth = Math.abs(sd - endDepth);
        // Rounding up covers any remainder; for example depth 1 at 0.3 per pass gives 4 passes:
        // −0.3, −0.6, −0.9, −1.0.
        // A relative tolerance keeps exact multiples that are inexact in binary from gaining a pass.
        int passes = (int) Math.ceil(totalDepth / cutDepthPerPass * (1 - 1e-12));
        List<Double> depths = new ArrayList<>(passes);
        for (int i = 1; i <= passes; i++) {
            // Clamping to endDepth stops the rounded-up last pass from cutting deeper than the
            // end.
            depths.add(Math.max(sd - (i * cutDepthPerPass), endDepth));
        }
        return depths;
    }

    private static List<Double> fixedStepPasses(Integer effectivePasses, double zStep) {
        // Unlike the other two rules, this starts at Z 0 and ignores the start depth. For example,
        // 3 passes with step 0.2 give 0, -0.2 and -0.4, and a step of 0 repeats Z 0 on every pass.
        int passes = effectivePasses != null && effectivePasses > 0 ? effectivePasses : 1;
        List<Double> depths = new ArrayList<>(passes);
        for (int i = 0; i < passes; i++) {
            depths.add(-i * zStep);
        }
        return depths;
    }

    private static Path prepareToolPath(Path toolPath, boolean wantCcw, Point3D entryPoint) {
        boolean isCcw = toolPath.getDirection() == WindingDirection.CCW;
        // Reversing only on a winding mismatch keeps an already matching path as it is.
        Path path = wantCcw != isCcw ? toolPath.reverse() : toolPath;
        // Without an entry point, the loop starts where the offset path already begins.
        PathPoint entry = entryPoint != null
                ? path.closestPointTo(entryPoint)
                : path.getPointAtDistance(0);
        return path.reorderFrom(entry);
    }
}
