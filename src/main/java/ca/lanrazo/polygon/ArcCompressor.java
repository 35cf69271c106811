package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;

public final class ArcCompressor {

    private ArcCompressor() {}

    /**
     * Returns the same instance whenever nothing changes, which compress(PolygonSet) relies on.
     */
    public static Polygon compress(Polygon polygon) {
        if (!polygon.hasLinearizedArcs()) {
            return polygon;
        }

        int n = polygon.size();

        List<Point> verts = new ArrayList<>();
        List<EdgeArc> arcs = new ArrayList<>();

        // Every linearized run is merged into a single edge tagged with the run's
        // center; a run ends at the first edge with a different center and never
        // wraps past vertex 0.
        int i = 0;
        while (i < n) {
            EdgeArc ea = polygon.edgeArc(i);
            if (ea != null && ea.linearized()) {
                // Start of a linearized run; skip to run end.
                verts.add(polygon.vertex(i));
                arcs.add(new EdgeArc(ea.center(), ea.clockwise()));
                // The run's first vertex stays; its later interior vertices are dropped because
                // they lie on the arc.
                i = runEnd(polygon, i, ea.center(), n);
            } else {
                // Not a linearized edge: copy vertex and original arc.
                verts.add(polygon.vertex(i));
                arcs.add(polygon.edgeArc(i));
                i++;
            }
        }

        // If nothing was merged, return the original polygon unchanged.
        if (verts.size() == polygon.size()) {
            return polygon;
        }

        // Too few vertices after merging: re-split the longest arc edge, and if the
        // polygon has no arc edge left, keep the original.
        while (verts.size() < 2) {
            int splitIdx = findLongestArcEdge(verts, arcs);
            if (splitIdx < 0) {
                return polygon;
            }
            splitArcEdge(verts, arcs, splitIdx);
        }

        return new Polygon(verts, arcs);
    }

    public static PolygonSet compress(PolygonSet ps) {
        boolean anyChanged = false;
        List<Polygon> result = new ArrayList<>(ps.size());
        for (Polygon p : ps.polygons()) {
            Polygon compressed = compress(p);
            // Relies on Polygon.equals, so a compressed copy equal to the input counts as
            // unchanged.
            if (!compressed.equals(p)) {
                anyChanged = true;
            }
            result.add(compressed);
        }
        return anyChanged ? new PolygonSet(result) : ps;
    }

    private static int runEnd(Polygon polygon, int start, Point center, int n) {
        int i = start;
        while (i < n) {
            EdgeArc next = polygon.edgeArc(i);
            if (next == null || !next.linearized() || !next.center().equals(center)) {
                break;
            }
            i++;
        }
        return i;
    }

    // Index of the arc edge with the largest angular sweep, or -1 when none remain.
    private static int findLongestArcEdge(List<Point> verts, List<EdgeArc> arcs) {
        int best = -1;
        double maxSweep = 0.0;
        for (int k = 0; k < arcs.size(); k++) {
            if (arcs.get(k) == null) {
                continue;
            }
            Point start = verts.get(k);
            Point end = verts.get((k + 1) % verts.size());
            // The edge closing the polygon wraps to vertex 0; buildArc may give null, and such
            // edges are skipped.
            Arc arc = ArcGeometry.buildArc(arcs.get(k), start, end);
            if (arc != null && Math.abs(arc.sweepAngle()) > maxSweep) {
                maxSweep = Math.abs(arc.sweepAngle());
                best = k;
            }
        }
        return best;
    }

    // Splits edge idx at its arc midpoint; the midpoint stays on the circle
    // so both halves keep the same EdgeArc.
    private static void splitArcEdge(List<Point> verts, List<EdgeArc> arcs, int idx) {
        Point start = verts.get(idx);
        EdgeArc ea = arcs.get(idx);
        Point end = verts.get((idx + 1) % verts.size());
        Arc arc = ArcGeometry.buildArc(ea, start, end);
        if (arc == null) {
            return;
        }
        double midAngle = arc.startAngle() + arc.sweepAngle() / 2.0;
        Point mid = new Point(
                arc.center().x() + arc.radius() * Math.cos(midAngle),
                arc.center().y() + arc.radius() * Math.sin(midAngle));
        verts.add(idx + 1, mid);
        arcs.add(idx + 1, ea);
    }
}
