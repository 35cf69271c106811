package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;

/// Post-processes vertex paths and their associated arc edges:
///
/// - [#linearizeNearStraight] — converts arc edges to straight lines when the
///   chord is much longer than the arc's bulge
/// - [#mergeRuns] — coalesces consecutive arc edges sharing the same center and
///   direction into a single arc spanning the combined sweep
/// - [#findLongestArcEdge] + [#splitArcEdge] — splits the longest arc edge into
///   halves while the path has fewer than two vertices
///
/// Arcs and non-arcs can be freely mixed in the path and list.
final class ArcCoalescer {

    private ArcCoalescer() {
    }

    /// Coalesces arc edges in the path: linearizes near-straight arcs, merges
    /// compatible consecutive edges into single arcs, and splits the longest arc
    /// edge while the path has fewer than two vertices.
    /// Mutates pathOut and arcsOut in place.
    ///
    /// Returns false if the path stays below two vertices and no arc edge can be
    /// split, true otherwise.
    static boolean coalesce(List<Point> pathOut, List<EdgeArc> arcsOut) {
        linearizeNearStraight(pathOut, arcsOut);
        mergeRuns(pathOut, arcsOut);
        while (pathOut.size() < 2) {
            int splitIdx = findLongestArcEdge(pathOut, arcsOut);
            if (splitIdx < 0) {
                return false;
            }
            splitArcEdge(pathOut, arcsOut, splitIdx);
        }
        return true;
    }

    /// Converts arc edges to straight lines when the sagitta (arc bulge) is
    /// negligible relative to the chord length.
    ///
    /// @param pathOut vertex path (read and possibly modified)
    /// @param arcsOut arc info for each edge (may be modified in place)
    private static void linearizeNearStraight(List<Point> pathOut, List<EdgeArc> arcsOut) {
        int n = pathOut.size();
        for (int i = 0; i < n; i++) {
            EdgeArc ea = arcsOut.get(i);
            if (ea == null) {
                continue;
            }
            Point start = pathOut.get(i);
            Point end = pathOut.get((i + 1) % n);
            double r = ea.center().distanceTo(start);
            if (r < 1e-09) {
                // Degenerate: center coincides with start — flatten to straight line.
                arcsOut.set(i, null);
                continue;
            }
            double chordLen = start.distanceTo(end);
            if (chordLen < 1e-09) {
                continue;
            }
            double halfChord = chordLen / 2.0;
            // A half chord of at least r means the endpoints are not consistent with a minor arc
            // of this radius, so the edge is left unchanged.
            if (halfChord >= r) {
                continue;
            }
            // An arc sweeping more than half a revolution bulges by more than r, so it is kept.
            Arc arc = ea.toArc(start, end);
            if (arc != null && Math.abs(arc.sweepAngle()) > Math.PI) {
                continue;
            }
            // This form of r - sqrt(r² - h²) avoids cancellation when the arc is nearly flat. For
            // example, r = 10 and half chord 1 gives about 0.0501.
            double sagitta = halfChord * halfChord / (r + Math.sqrt(r * r - halfChord * halfChord));
            // Linearize only when the sagitta is below 0.2% of the chord length.
            if (sagitta < chordLen * 0.002) {
                arcsOut.set(i, null);
            }
        }
    }

    /// Merges runs of consecutive arc edges that share the same center and direction
    /// into a single arc spanning the combined sweep.
    ///
    /// Skips degenerate arcs (r = 0) which cannot participate in merging.
    private static void mergeRuns(List<Point> pathOut, List<EdgeArc> arcsOut) {
        int n = pathOut.size();
        // Paths with fewer than four vertices are never merged, which leaves small paths intact
        // for the splitting step.
        if (n < 4) {
            return; // too few vertices to merge
        }
        // Centers and radii may differ by up to 0.25 and still count as the same circle, which is
        // much looser than the 1e-09 degeneracy checks.
        double tol = 0.25; // looser tolerance for grouping
        var result = new ArrayList<Point>(n);
        var resultArcs = new ArrayList<EdgeArc>(n);
        int i = 0;
        while (i < n) {
            var ea = arcsOut.get(i);
            if (ea == null || !isValidArcStart(ea, pathOut.get(i))) {
                result.add(pathOut.get(i));
                // An arc with a degenerate radius is kept as it is, not merged; only null stays
                // null.
                resultArcs.add(ea == null ? null : arcsOut.get(i));
                i++;
                continue;
            }
            var center = ea.center();
            boolean cw = ea.clockwise();
            var r = center.distanceTo(pathOut.get(i));
            // Find the end of this merged run.
            int runEnd = findRunEnd(pathOut, arcsOut, i, n, center, r, cw, tol);
            // Merge i..runEnd into a single arc.
            result.add(pathOut.get(i));
            // A merged edge keeps the first edge's center and direction. Its end is implied by the
            // next kept vertex, so interior vertices of the run are dropped.
            resultArcs.add(new EdgeArc(center, cw));
            // A run never wraps past the last vertex, so the closing edge n-1 → 0 is never merged
            // with edge 0.
            i = runEnd + 1;
        }
        pathOut.clear();
        pathOut.addAll(result);
        arcsOut.clear();
        arcsOut.addAll(resultArcs);
    }

    private static boolean isValidArcStart(EdgeArc ea, Point start) {
        return ea.center().distanceTo(start) >= 1e-09;
    }

    /// Finds the end index of a run of consecutive arc edges that share the same
    /// center and direction. The cumulative sweep of a run is kept below π radians
    /// (half a revolution), except for a single first edge that alone exceeds it.
    private static int findRunEnd(List<Point> pathOut, List<EdgeArc> arcsOut,
                                  int start, int n, Point center, double r,
                                  boolean cw, double tol) {
        int runEnd = start;
        double totalSweep = 0.0;
        for (int j = start; j < n; j++) {
            var subArc = nextSubArc(pathOut, arcsOut, j, n, center, r, cw, tol);
            if (subArc == null) {
                break;
            }
            var newTotal = totalSweep + Math.abs(subArc.sweepAngle());
            // Don't let a run exceed half a revolution (Math.PI radians).
            if (newTotal > Math.PI && runEnd > start) {
                break;
            }
            // A later edge may not bring the run to half a revolution or beyond.
            if (newTotal >= Math.PI && j > start) {
                break;
            }
            totalSweep = newTotal;
            runEnd = j;
            // A first edge sweeping more than π forms a run of its own.
            if (newTotal > Math.PI) {
                break;
            }
        }
        return runEnd;
    }

    /// Returns the next sub-arc starting at vertex j, or null if edge j is not a
    /// valid continuation of the current arc run (different center, direction, or radius).
    private static Arc nextSubArc(List<Point> pathOut, List<EdgeArc> arcsOut, int j, int n,
                                  Point center, double r, boolean cw, double tol) {
        EdgeArc ea = arcsOut.get(j);
        if (ea == null) {
            return null;
        }
        // The last vertex's edge closes back to index 0, which a run cannot include.
        if (j + 1 >= n) {
            return null;
        }
        if (!isCompatible(ea, center, cw, tol)) {
            return null;
        }
        // Verify the arc connects from this point to the next.
        Point nextPt = pathOut.get(j + 1);
        // The next vertex must lie on the run's circle within tol, measured against the first
        // vertex's radius, so radius drift cannot build up along the run.
        if (Math.abs(center.distanceTo(nextPt) - r) > tol) {
            return null;
        }
        return ea.toArc(pathOut.get(j), nextPt);
    }

    /// Returns true if an arc edge has compatible center and direction for merging.
    private static boolean isCompatible(EdgeArc ea, Point center, boolean cw, double tol) {
        if (ea.clockwise() != cw) {
            return false;
        }
        return !(ea.center().distanceTo(center) > tol);
    }

    /// Finds the index of the arc edge with the largest sweep angle.
    /// Returns -1 if no arc edges exist.
    private static int findLongestArcEdge(List<Point> verts, List<EdgeArc> arcs) {
        int best = -1;
        // Starting at 0 means arcs with zero sweep, or with a null toArc result, are never chosen.
        double maxSweep = 0.0;
        for (int k = 0; k < arcs.size(); k++) {
            if (arcs.get(k) == null) continue;
            Point start = verts.get(k);
            Point end = verts.get((k + 1) % verts.size());
            Arc arc = arcs.get(k).toArc(start, end);
            if (arc != null && Math.abs(arc.sweepAngle()) > maxSweep) {
                maxSweep = Math.abs(arc.sweepAngle());
                best = k;
            }
        }
        return best;
    }

    /// Splits the arc edge at index `idx` into two halves, inserting a midpoint vertex.
    /// Updates both `verts` and `arcs` in place.
    private static void splitArcEdge(List<Point> verts, List<EdgeArc> arcs, int idx) {
        EdgeArc ea = arcs.get(idx);
        Point start = verts.get(idx);
        Point end = verts.get((idx + 1) % verts.size());
        Arc arc = ea.toArc(start, end);
        if (arc == null) {
            return; // should not happen if caller passes an index with non-null arc
        }
        // Midpoint on the arc at half sweep
        double midAngle = arc.startAngle() + arc.sweepAngle() / 2.0;
        // The midpoint is computed from the center, radius and half-sweep angle, so it lies
        // exactly on the circle. With sweep negative for clockwise arcs, it lands on the correct
        // side.
        var mid = new Point(
                arc.center().x() + arc.radius() * Math.cos(midAngle),
                arc.center().y() + arc.radius() * Math.sin(midAngle));
        verts.add(idx + 1, mid);
        // The same EdgeArc object is reused for both halves, which is enough because an edge's
        // extent comes from its endpoint vertices.
        arcs.add(idx + 1, ea); // same center, sub-sweep
    }
}
