/*
 * Combines an operation group's children into single results. Each query walks the children in
 * list order and skips disabled children, except validation, which covers every child. Path groups
 * are concatenated per child, regions are unioned with the non-zero fill rule, volumes are unioned
 * and validation issues are collected. With auto-optimization on and more than one contributing
 * child, whole children are reordered by a greedy nearest-neighbour tour from the origin. The tour
 * compares each child's first entry vertex with the previous child's last exit vertex, in X and Y
 * only. The class holds no state.
 */
package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;
import ca.lanrazo.voxel.Volumes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The part of {@link OperationGroup} that composes its children — queries
 * fanned out across the children plus the nearest-neighbour reorder used to
 * reduce rapids when auto-optimization is on.
 */
final class GroupAggregator {

    private GroupAggregator() {
    }

    static List<CuttingGroup> pathGroups(List<Operation> children, boolean autoOptimize,
                                         @Nullable Runnable cancelCheck) {
        // Groups stay bundled per child so reordering moves each child's groups as one block.
        List<List<CuttingGroup>> perChild = new ArrayList<>();
        for (Operation child : children) {
            if (!child.isEnabled()) continue;
            // Runs once per enabled child before its groups are computed; nested groups receive
            // the same callback.
            if (cancelCheck != null) cancelCheck.run();
            List<CuttingGroup> groups = (child instanceof OperationGroup childGroup)
                    ? childGroup.getPathGroups(cancelCheck)
                    : child.getPathGroups();
            // Children with no groups are dropped, so the reorder never reads the first group of
            // an empty list.
            if (!groups.isEmpty()) {
                perChild.add(groups);
            }
        }

        if (perChild.isEmpty()) {
            return List.of();
        }

        // A single child needs no reordering.
        if (autoOptimize && perChild.size() > 1) {
            perChild = reorderByNearestNeighbor(perChild, 0, 0);
        }

        // Flattening keeps the chosen child order and each child's own group order.
        return perChild.stream().flatMap(Collection::stream).toList();
    }

    @Nullable
    static PolygonSet operationRegion(List<Operation> children) {
        // Stays null until the first non-null region, so regions A, null, B give A ∪ B and
        // all-null gives null.
        PolygonSet result = null;
        for (Operation child : children) {
            if (!child.isEnabled()) continue;
            PolygonSet childRegion = child.getOperationRegion();
            if (childRegion != null) {
                result = (result == null)
                        ? childRegion
                        : result.union(childRegion, FillRule.NON_ZERO);
            }
        }
        return result;
    }

    @Nullable
    static Volume operationVolume(List<Operation> children, StockVolume stockVolume) {
        List<Volume> volumes = new ArrayList<>();
        for (Operation child : children) {
            if (!child.isEnabled()) continue;
            Volume v = child.getOperationVolume(stockVolume);
            if (v != null) {
                volumes.add(v);
            }
        }

        if (volumes.isEmpty()) {
            return null;
        }
        // A single volume is returned as is, skipping the union.
        if (volumes.size() == 1) {
            return volumes.getFirst();
        }
        return Volumes.union(volumes);
    }

    static List<ValidationIssue> validate(List<Operation> children, String groupName) {
        List<ValidationIssue> issues = new ArrayList<>();
        // An empty group yields exactly one critical issue and nothing else.
        if (children.isEmpty()) {
            issues.add(new ValidationIssue(
                    ValidationIssue.Severity.CRITICAL, groupName,
                    "Operation group '" + groupName + "' has no operations"));
            return issues;
        }
        for (Operation child : children) {
            issues.addAll(child.validateOperation());
        }
        return issues;
    }

    /**
     * Reorder child operation groups using nearest-neighbor TSP heuristic
     * to reduce rapid travel between groups.
     *
     * @param groupLists pre-computed path groups from each child (to avoid recomputation)
     * @param startX     start X
     * @param startY     start Y
     * @return reordered path groups matching the chosen child order
     */
    private static List<List<CuttingGroup>> reorderByNearestNeighbor(
            List<List<CuttingGroup>> groupLists, double startX, double startY) {
        // Working copy, so the caller's list is left unchanged.
        List<List<CuttingGroup>> remaining = new ArrayList<>(groupLists);
        List<List<CuttingGroup>> result = new ArrayList<>(groupLists.size());
        double cx = startX, cy = startY;

        while (!remaining.isEmpty()) {
            int bestIdx = 0;
            double bestDist = Double.MAX_VALUE;

            for (int j = 0; j < remaining.size(); j++) {
                // Use entry point of first group's first path
                List<CuttingPath> paths = remaining.get(j).getFirst().paths();
                Point3D firstVert = paths.getFirst().vertices().getFirst();
                double dx = firstVert.x() - cx;
                double dy = firstVert.y() - cy;
                // Squared distance keeps the same ordering as true distance without a square root,
                // e.g. from (0,0), entries at (3,4) give 25 and (1,1) give 2, so (1,1) is chosen.
                // The strict comparison keeps the earlier child on ties.
                double dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIdx = j;
                }
            }

            // Each pass scans all remaining children, so the tour costs O(n²) comparisons for n
            // children.
            List<CuttingGroup> chosen = remaining.remove(bestIdx);
            result.add(chosen);

            // Advance current position to the exit point (last path's last vertex)
            CuttingGroup lastGroup = chosen.getLast();
            // The next search starts from this child's exit point.
            Point3D lastVert = lastGroup.paths().getLast().vertices().getLast();
            cx = lastVert.x();
            cy = lastVert.y();
        }

        return result;
    }
}
