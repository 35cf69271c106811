package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds {@link CuttingGroup}s for a {@link LaserEngraveOperation}.
 *
 * <p>Engrave follows the source paths verbatim (no offset).</p>
 *
 * <p>A non-zero {@link LaserEngraveOperation#getZStep()} repeats the path at
 * incrementally deeper Z levels for multi-pass depth, combined with the
 * number of passes.</p>
 */
final class LaserEngravePlanner {

    private LaserEngravePlanner() {
        // Utility class
    }

    /** Plans the cutting groups for an engrave operation. */
    static List<CuttingGroup> plan(LaserEngraveOperation op) {
        Project project = op.getProject();
        if (project == null) {
            // Unlike validation, planning throws, because it runs only on an operation expected to
            // be valid.
            throw new IllegalStateException("Operation must be associated with a project");
        }
        op.getToolPreset().orElseThrow(
                () -> new IllegalStateException("Operation must have a tool preset"));

        List<Path> paths = new ArrayList<>();
        Path edge = op.getEdge().orElse(null);
        if (edge != null) {
            paths.add(edge);
        }
        paths.addAll(op.getIslands());
        if (paths.isEmpty()) {
            // An operation with neither edge nor islands cannot be planned.
            throw new IllegalStateException("Laser engrave operation has no paths to engrave");
        }
        // Order the paths to reduce travel between them.
        paths = NearestNeighborPathOrderer.order(paths);

        Integer effectivePasses = op.resolveNumPassesValue();
        // Null, zero or negative pass counts fall back to a single pass.
        int passes = effectivePasses != null && effectivePasses > 0 ? effectivePasses : 1;
        double effectiveZStep = op.resolveZStepValue();

        List<CuttingGroup> groups = new ArrayList<>();
        for (int pass = 0; pass < passes; pass++) {
            // Depth is relative to the surface and grows downward. Example: zStep 0.2 with 3
            // passes gives 0, -0.2, -0.4.
            double depth = -pass * effectiveZStep;
            List<CuttingPath> cuttingPaths = new ArrayList<>();
            for (Path path : paths) {
                // Paths with no segments are skipped; a pass where every path is empty adds no
                // group.
                if (path.getSegments().isEmpty()) {
                    continue;
                }
                cuttingPaths.add(CuttingPathConverter.toCuttingPath(path, depth));
            }
            if (!cuttingPaths.isEmpty()) {
                groups.add(new CuttingGroup(cuttingPaths));
            }
        }
        return groups;
    }
}
