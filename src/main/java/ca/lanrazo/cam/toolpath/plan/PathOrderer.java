package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-group path ordering: preordered passthrough, a group-supplied
 * {@link ClearingOrder} (reversed under OPTIMAL when the last path is closer),
 * tour-optimized ordering for all-loop groups, and greedy nearest-path
 * ordering with mid-line splitting for everything else.
 */
final class PathOrderer {

    private PathOrderer() {}

    /** Resolve the order to process paths in a group. Returns a new list ready to iterate. */
    static List<CuttingPath> resolveGroupPathOrder(CuttingGroup group, Point3D currentPosition) {
        if (group.preordered()) {
            return new ArrayList<>(group.paths());
        } else {
            ClearingOrder order = group.clearingOrder();
            // A single path has nothing to order, so one-path groups fall through to orderPaths
            // even when a clearing order is set.
            if (order != null && group.paths().size() >= 2) {
                // Group-supplied spatial order — trust it, reverse if OPTIMAL and
                // the other end is closer.
                List<CuttingPath> paths = new ArrayList<>(group.paths());
                if (order == ClearingOrder.OPTIMAL) {
                    // Squared distances are enough for this comparison, and ties keep the supplied
                    // order.
                    double distToFirst = PlannerGeometry.startDistanceSq(paths.get(0), currentPosition);
                    double distToLast = PlannerGeometry.startDistanceSq(paths.get(paths.size() - 1), currentPosition);
                    if (distToLast < distToFirst) {
                        Collections.reverse(paths);
                    }
                }
                return paths;
            } else {
                return orderPaths(group.paths(), currentPosition);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Path ordering — orient + order
    // -------------------------------------------------------------------------

    private static List<CuttingPath> orderPaths(List<CuttingPath> paths, Point3D currentPosition) {
        if (paths.size() <= 1) {
            return new ArrayList<>(paths);
        }

        // All-loop fast path: order the loops by their centroids with the tour optimizer.
        if (paths.size() >= 3 && allLoops(paths)) {
            return twoOptLoopOrder(paths, currentPosition);
        }

        // Mixed / open path: greedy nearest-neighbor with line splitting.
        List<CuttingPath> remaining = new ArrayList<>(paths);
        List<CuttingPath> result = new ArrayList<>(paths.size());
        double cx = currentPosition.x();
        double cy = currentPosition.y();

        // Ends because each pass removes one path and emitLine adds back at most one strictly
        // shorter piece.
        while (!remaining.isEmpty()) {
            int bestIdx = pickNearest(remaining, cx, cy);
            CuttingPath chosen = remaining.remove(bestIdx);

            if (chosen instanceof CuttingLine line) {
                double[] cursor = emitLine(line, cx, cy, result, remaining);
                cx = cursor[0];
                cy = cursor[1];
            } else {
                // Non-line path: continue from its vertex nearest the cursor.
                result.add(chosen);
                // For a non-line path the cursor moves to its vertex nearest the old cursor, not
                // to its end.
                Point3D closest = PlannerGeometry.closestVertex(chosen.vertices(), cx, cy);
                cx = closest.x();
                cy = closest.y();
            }
        }

        return result;
    }

    private static boolean allLoops(List<CuttingPath> paths) {
        for (CuttingPath p : paths) {
            if (!(p instanceof CuttingLoop)) return false;
        }
        return true;
    }

    private static List<CuttingPath> twoOptLoopOrder(List<CuttingPath> loops, Point3D start) {
        int n = loops.size();
        double[] cx = new double[n];
        double[] cy = new double[n];
        // Each centroid is the plain mean of the vertices, not an area centroid; a loop with no
        // vertices would divide by zero here.
        for (int i = 0; i < n; i++) {
            List<Point3D> verts = loops.get(i).vertices();
            double sx = 0, sy = 0;
            for (Point3D v : verts) { sx += v.x(); sy += v.y(); }
            cx[i] = sx / verts.size();
            cy[i] = sy / verts.size();
        }

        // The returned indices refer to the centroid arrays, which share indices with loops.
        int[] order = TourOptimizer.optimize(cx, cy, start.x(), start.y());

        List<CuttingPath> out = new ArrayList<>(n);
        for (int idx : order) out.add(loops.get(idx));
        return out;
    }

    /** Index in {@code remaining} of the closest source (line start or splittable projection). */
    private static int pickNearest(List<CuttingPath> remaining, double cx, double cy) {
        // Starting at index 0 means the first path is chosen even if every distance is infinite or
        // NaN.
        int bestIdx = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < remaining.size(); i++) {
            CuttingPath path = remaining.get(i);
            double dist;
            if (path instanceof CuttingLine line) {
                double startDist = PlannerGeometry.xyDistanceSq(cx, cy, line.start());
                PlannerGeometry.ClosestOnPath closest = PlannerGeometry.closestPointOnPath(line, cx, cy);
                // A line may be reached at its start or, after splitting, at any interior point,
                // so it scores by the nearer of the two.
                dist = Math.min(startDist, closest.distSq());
            } else {
                dist = PlannerGeometry.closestVertexDistSq(path.vertices(), cx, cy);
            }
            if (dist < bestDist) { bestDist = dist; bestIdx = i; }
        }
        return bestIdx;
    }

    /**
     * Emit a line, deciding whether to split around the closest mid-line point
     * or pick the start/end half nearest to the cursor.
     *
     * @return {@code [endX, endY]} — the point the planner continues from.
     */
    private static double[] emitLine(CuttingLine line, double cx, double cy,
                                     List<CuttingPath> result,
                                     List<CuttingPath> remaining) {
        // Squared distance from the cursor to the line start, the cost of emitting the line whole;
        // compared below against the squared mid-line distance.
        double startDistSq = PlannerGeometry.xyDistanceSq(cx, cy, line.start());
        PlannerGeometry.ClosestOnPath closest = PlannerGeometry.closestPointOnPath(line, cx, cy);
        Point3D sp = closest.point();

        double lineLen = PlannerGeometry.pathLength(line);
        double distFromStart = PlannerGeometry.pathLengthTo(line, closest.segmentStartIdx(), sp);
        // Position of the closest point along the line as a 0..1 share of its length; a
        // zero-length line counts as 0, so it is never split. Example: closest point 3 units along
        // a 10-unit line gives 0.3.
        double fraction = lineLen > 1e-6 ? distFromStart / lineLen : 0;

        boolean closestOnArc = line.segments().get(closest.segmentStartIdx()) instanceof Seg.Arc;

        // Split only on a straight segment, only if the mid-line point is strictly nearer than the
        // start (with a 1e-6 margin), and only in the middle 75% (fraction 0.125 to 0.875), so
        // near-end hits do not leave tiny stubs.
        boolean splitBeneficial = !closestOnArc
                && closest.distSq() < startDistSq - 1e-6
                && fraction > 0.125 && fraction < 0.875;

        if (!splitBeneficial) {
            result.add(line);
            return new double[]{line.end().x(), line.end().y()};
        }

        // Cut the half whose start is nearer the cursor now; the other half goes back into
        // remaining and is picked again later by the greedy loop.
        ArcMath.LineSplit split = ArcMath.splitLineAtPoint(line, closest.segmentStartIdx(), sp);
        double beforeStartDist = PlannerGeometry.xyDistanceSq(cx, cy, split.before().start());
        double afterStartDist = PlannerGeometry.xyDistanceSq(cx, cy, split.after().start());
        // On a tie the part before the split point wins.
        if (beforeStartDist <= afterStartDist) {
            result.add(split.before());
            remaining.add(split.after());
            return new double[]{split.before().end().x(), split.before().end().y()};
        } else {
            result.add(split.after());
            remaining.add(split.before());
            return new double[]{split.after().end().x(), split.after().end().y()};
        }
    }
}
