/*
 * Turns the resolved clearing parameters and an ordered list of depths into an ordered list of
 * cutting groups. buildGroups chooses the variable-width branch when the tool reports a variable
 * width, and the constant-width branch otherwise. Both branches walk the depths in the order given
 * and hand each one to addContourAndClearingGroups, which appends that depth's contour loops and
 * then its clearing passes. Both branches also set the execution strategy on the shared
 * ClearingStrategy instance before any clearing is generated, and both may end with a spring-pass
 * contour at the end depth.
 */
package ca.lanrazo.cam.operation.pocket;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

/// Builds [CuttingGroup]s for a clearing operation -- either a constant-width flow
/// driven by the operation's [ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy],
/// or a variable-width flow used when the tool's width varies with height.
///
/// In each branch:
/// 1. Each depth band gets one group containing the contour path
///    (the clearing edge and islands).
/// 2. Each depth band with clearing paths gets one group containing them
///    (computed at a stepover-inset shape so the gap to the edge equals the stepover).
/// 3. Each clearing group carries the resolved clearing order.
final class ClearingGroupBuilder {

    private ClearingGroupBuilder() {
    }

    static List<CuttingGroup> buildGroups(BaseClearingOperation op,
                                          BaseClearingOperation.ClearingParams params,
                                          List<Double> depths,
                                          ExecutionStrategy execStrategy) {
        // Only the branch is chosen here; both branches return a fresh mutable list that is
        // checked below.
        List<CuttingGroup> groups = params.tool().isVariableWidth()
                ? variableWidthGroups(op, params, depths, execStrategy)
                : constantWidthGroups(op, params, depths, execStrategy);
        // An empty depth list ends up here, as do depths that produced neither a contour loop nor
        // a clearing path. This stops with an exception instead of returning an empty plan.
        if (groups.isEmpty()) {
            throw new IllegalStateException("No cutting groups generated");
        }
        return groups;
    }

    private static List<CuttingGroup> constantWidthGroups(BaseClearingOperation op,
                                                          BaseClearingOperation.ClearingParams params,
                                                          List<Double> depths,
                                                          ExecutionStrategy execStrategy) {
        // The shape is inset by one stepover so that the first clearing pass sits one stepover
        // inside the edge profile. For example, a tool width of 6 with a stepover fraction of 0.5
        // gives a stepover of 3, so the shape shrinks by 3.
        PolygonSet interiorShape = params.clearingShape()
                .offset(-params.stepover(), OffsetOptions.defaults());
        List<CuttingPath> clearingPaths;
        // The inset leaves nothing when the pocket is too narrow for it. In that case the strategy
        // is never called, and each depth gets only its contour group.
        if (interiorShape.isEmpty()) {
            clearingPaths = List.of();
        } else {
            params.clearingStrategy().setExecutionStrategy(execStrategy);
            clearingPaths = params.clearingStrategy()
                    .generateClearing(interiorShape, params.toolWidth(), params.stepover());
        }

        List<CuttingGroup> groups = new ArrayList<>();
        // The paths are generated once and reused at every depth, because the shape and the tool
        // width do not change with depth in this branch.
        for (double depth : depths) {
            addContourAndClearingGroups(op, groups, params.clearingEdge(), params.clearingIslands(), clearingPaths, depth);
        }
        // The spring pass appends one more contour group at the end depth, after every depth has
        // been cut.
        if (params.springPass() && !depths.isEmpty()) {
            addContourGroup(groups, params.clearingEdge(), params.clearingIslands(), params.endDepth());
        }
        return groups;
    }

    private static List<CuttingGroup> variableWidthGroups(BaseClearingOperation op,
                                                          BaseClearingOperation.ClearingParams params,
                                                          List<Double> depths,
                                                          ExecutionStrategy execStrategy) {
        ClearingStrategy strategy = params.clearingStrategy();
        strategy.setExecutionStrategy(execStrategy);

        // Example: a start depth of 0 and an end depth of -5 give a wall depth of 5. The wall
        // radius is then half the width the tool reports at height 5.
        double wallDepth = params.startDepth() - params.endDepth();
        double wallToolRadius = params.tool().getWidthAtHeight(wallDepth) / 2.0;
        // The shape is rebuilt for the wall radius. The default implementation returns the fixed
        // shape, and a null or empty result fails outright.
        PolygonSet clearingShape = op.getClearingShapeForRadius(wallToolRadius);
        if (clearingShape == null || clearingShape.isEmpty()) {
            throw new IllegalStateException("Shape is too small for the selected tool");
        }
        // The edge and islands come from the shape rebuilt for the wall radius, not from the
        // ClearingParams values. The contours therefore match that shape, including the spring
        // pass below.
        Path clearingEdge = op.extractClearingEdge(clearingShape);
        List<Path> clearingIslands = op.extractClearingIslands(clearingShape);

        List<CuttingGroup> groups = new ArrayList<>();
        for (double depth : depths) {
            // Width and stepover are recomputed for each depth from the stored fraction. For
            // example, a width of 4 at this depth with a fraction of 0.5 gives a stepover of 2 and
            // an inset of 2.
            double toolWidth = params.tool().getWidthAtHeight(-depth);
            double stepover = toolWidth * params.stepoverFraction();
            // A depth whose inset shape is empty gets only its contour group.
            PolygonSet interiorShape = clearingShape.offset(-stepover, OffsetOptions.defaults());
            List<CuttingPath> clearingPaths = interiorShape.isEmpty()
                    ? List.of()
                    : strategy.generateClearing(interiorShape, toolWidth, stepover);
            addContourAndClearingGroups(op, groups, clearingEdge, clearingIslands, clearingPaths, depth);
        }
        if (params.springPass() && !depths.isEmpty()) {
            addContourGroup(groups, clearingEdge, clearingIslands, params.endDepth());
        }
        return groups;
    }

    private static void addContourAndClearingGroups(BaseClearingOperation op,
                                                    List<CuttingGroup> groups,
                                                    Path clearingEdge,
                                                    List<Path> clearingIslands,
                                                    List<CuttingPath> clearingPaths,
                                                    double depth) {
        // The contour group is added first, so each depth contributes its contour group followed
        // by its clearing group.
        addContourGroup(groups, clearingEdge, clearingIslands, depth);
        if (clearingPaths.isEmpty()) {
            return;
        }
        List<CuttingPath> depthPaths = new ArrayList<>(clearingPaths.size());
        // The shared template paths are placed at this depth one by one, so one list serves every
        // depth.
        for (CuttingPath path : clearingPaths) depthPaths.add(path.atDepth(depth));
        // The order falls back to OUTSIDE_IN, the same default that resolveStrategy writes onto an
        // offset strategy.
        ClearingOrder order = op.getClearingOrder() != null ? op.getClearingOrder() : ClearingOrder.OUTSIDE_IN;
        groups.add(new CuttingGroup(depthPaths).withClearingOrder(order));
    }

    private static void addContourGroup(List<CuttingGroup> groups,
                                        Path clearingEdge,
                                        List<Path> clearingIslands,
                                        double depth) {
        List<CuttingPath> contourPaths = new ArrayList<>();
        // A null edge or a null island list is skipped. No group is added when neither yields a
        // loop.
        if (clearingEdge != null) contourPaths.add(CuttingPathConverter.toLoop(clearingEdge, depth));
        if (clearingIslands != null) {
            for (Path island : clearingIslands) {
                contourPaths.add(CuttingPathConverter.toLoop(island, depth));
            }
        }
        if (!contourPaths.isEmpty()) groups.add(new CuttingGroup(contourPaths));
    }
}
