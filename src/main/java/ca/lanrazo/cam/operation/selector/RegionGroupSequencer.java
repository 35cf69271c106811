/*
 * Orders the groups produced by per-region clones. Empty regions are dropped, and with fewer than
 * two left the groups are returned in their given order. If no region is composite, all groups are
 * flattened and merged by label through CuttingGroupCoalescer. Otherwise each region's groups stay
 * together as one block, and the blocks are ordered by a tour over the region centroids.
 */
package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.TourOptimizer;

import java.util.ArrayList;
import java.util.List;

/** Sequences a fan-out's per-region groups: simple regions coalesce by label, composites keep intact blocks ordered by tour cost. */
final class RegionGroupSequencer {
    private RegionGroupSequencer() {}

    static List<CuttingGroup> sequence(List<List<CuttingGroup>> perRegion) {
        List<List<CuttingGroup>> regions = new ArrayList<>();
        for (List<CuttingGroup> region : perRegion) {
            if (!region.isEmpty()) {
                regions.add(region);
            }
        }
        if (regions.size() < 2) {
            return flatten(regions);
        }
        boolean composite = regions.stream().anyMatch(RegionGroupSequencer::isComposite);
        if (!composite) {
            // Example: three regions that each hold one unordered group labelled "pocket" become
            // one group holding all their paths.
            return CuttingGroupCoalescer.coalesceForOrdering(flatten(regions));
        }
        // Here no merging happens: only whole regions move, and each region's internal group order
        // is kept.
        return flatten(orderByProximity(regions));
    }

    /** A region is composite when it has several groups or any group carries a clearing order. */
    private static boolean isComposite(List<CuttingGroup> region) {
        return region.size() > 1 || region.stream().anyMatch(g -> g.clearingOrder() != null);
    }

    private static List<CuttingGroup> flatten(List<List<CuttingGroup>> regions) {
        List<CuttingGroup> out = new ArrayList<>();
        for (List<CuttingGroup> region : regions) {
            out.addAll(region);
        }
        return out;
    }

    /** Shortest tour over region centroids, starting from (0,0). */
    private static List<List<CuttingGroup>> orderByProximity(List<List<CuttingGroup>> regions) {
        int n = regions.size();
        double[] cx = new double[n];
        double[] cy = new double[n];
        for (int i = 0; i < n; i++) {
            double[] c = centroid(regions.get(i));
            cx[i] = c[0];
            cy[i] = c[1];
        }
        // The tour starts from the origin, and the returned index array gives the order in which
        // regions are emitted.
        int[] order = TourOptimizer.optimize(cx, cy, 0.0, 0.0);
        List<List<CuttingGroup>> ordered = new ArrayList<>(n);
        for (int idx : order) {
            ordered.add(regions.get(idx));
        }
        return ordered;
    }

    /**
     * Mean of every vertex of every path in the region, so regions with denser vertices weigh more
     * than their area would suggest. Example: vertices (0,0), (2,0), (2,2) and (0,2) give (1,1).
     */
    private static double[] centroid(List<CuttingGroup> region) {
        double sx = 0.0;
        double sy = 0.0;
        long count = 0;
        for (CuttingGroup g : region) {
            for (CuttingPath p : g.paths()) {
                for (Point3D v : p.vertices()) {
                    sx += v.x();
                    sy += v.y();
                    count++;
                }
            }
        }
        // A region with no vertices is placed at the origin rather than dividing by zero.
        if (count == 0) {
            return new double[]{0.0, 0.0};
        }
        return new double[]{sx / count, sy / count};
    }
}
