package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;
import ca.lanrazo.voxel.Volumes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Fans a selector operation out into one clone per matched region and combines the clones' results. */
public final class OperationRegionFanout {
    private OperationRegionFanout() {}

    /**
     * Empty clone results are dropped before sequencing, so regions that produce no groups do not
     * affect ordering.
     */
    public static List<CuttingGroup> pathGroups(BaseOperation op) {
        List<List<CuttingGroup>> perRegion = new ArrayList<>();
        for (Operation clone : clones(op)) {
            perRegion.add(clone.getPathGroups());
        }
        return RegionGroupSequencer.sequence(perRegion);
    }

    /** Union of the clones' region footprints, or {@code null} if none has one. */
    @Nullable
    public static PolygonSet region(BaseOperation op) {
        PolygonSet result = null;
        for (Operation clone : clones(op)) {
            PolygonSet r = clone.getOperationRegion();
            if (r != null) {
                // NON_ZERO union, so overlapping footprints fill rather than cancel.
                result = result == null ? r : result.union(r, FillRule.NON_ZERO);
            }
        }
        return result;
    }

    /** One volume per clone that has one. */
    public static List<Volume> volumes(BaseOperation op, StockVolume stockVolume) {
        List<Volume> volumes = new ArrayList<>();
        for (Operation clone : clones(op)) {
            Volume v = clone.getOperationVolume(stockVolume);
            if (v != null) {
                volumes.add(v);
            }
        }
        return volumes;
    }

    /** Whole-operation view as a single volume. */
    @Nullable
    public static Volume volume(BaseOperation op, StockVolume stockVolume) {
        List<Volume> volumes = volumes(op, stockVolume);
        if (volumes.isEmpty()) {
            return null;
        }
        // A single volume is returned as is, without a union.
        return volumes.size() == 1 ? volumes.get(0) : Volumes.union(volumes);
    }

    /** One clone per fill region when the operation supports islands, otherwise one per matched path. */
    private static List<Operation> clones(BaseOperation op) {
        // Clones are rebuilt on every call from the current selector matches, so each public
        // method re-runs matching and nesting.
        List<Path> matched = matchingPaths(op);
        List<Operation> clones = new ArrayList<>();
        if (op.supportsIslands()) {
            for (IslandNesting.FillRegion region : IslandNesting.nest(matched)) {
                Operation clone = cloneFor(op);
                clone.setEdge(region.edge());
                for (Path island : region.islands()) {
                    clone.addIsland(island);
                }
                clones.add(clone);
            }
        } else {
            for (Path path : matched) {
                Operation clone = cloneFor(op);
                clone.setEdge(path);
                clones.add(clone);
            }
        }
        return clones;
    }

    /** Copy, clear the selector and islands, keep the name and the project. */
    private static BaseOperation cloneFor(BaseOperation op) {
        BaseOperation clone = (BaseOperation) op.copy();
        clone.setSelector(null);
        clone.setName(op.getName());
        clone.setProject(op.getProject());
        clone.clearIslands();
        return clone;
    }

    /** The paths the operation's selector matches in its project. */
    public static List<Path> matchedPaths(BaseOperation op) {
        return matchingPaths(op);
    }

    private static List<Path> matchingPaths(BaseOperation op) {
        PathSelector selector = op.getSelector();
        Project project = op.getProject();
        // Without a selector or a project nothing matches, so every fan-out result is empty or
        // null.
        if (selector == null || project == null) {
            return List.of();
        }
        List<Path> matched = new ArrayList<>();
        for (Part part : project.getParts()) {
            for (Path path : part.getPaths()) {
                if (selector.matches(part, path)) {
                    matched.add(path);
                }
            }
        }
        return matched;
    }
}
