/*
 * Builds new Polygons from an existing one without changing it: one method reverses the vertex
 * order and realigns the per-edge arc data, the other inserts a vertex part-way along one edge.
 * Both build parallel vertex and EdgeArc lists of equal length, so each edge keeps its arc entry.
 */
package ca.lanrazo.polygon;

import java.util.Collections;
import java.util.List;

final class PolygonTransforms {
    private PolygonTransforms() {}

    static Polygon reversed(Polygon polygon) {
        List<Point> rev = new java.util.ArrayList<>(polygon.vertices());
        Collections.reverse(rev);
        int n = polygon.size();
        List<EdgeArc> revArcs = new java.util.ArrayList<>(n);
        // Reversed edge i runs along original edge n-2-i in the opposite direction
        for (int i = 0; i < n; i++) {
            // For n = 4 the reversed ring is v3,v2,v1,v0; reversed edge 0 (v3 to v2) is original
            // edge 2, and i = 3 gives floorMod(-1, 4) = 3, the closing edge v0 to v3.
            int origEdge = Math.floorMod(n - 2 - i, n);
            EdgeArc ea = polygon.edgeArc(origEdge);
            revArcs.add(ea == null ? null : ea.reversed());
        }
        return new Polygon(rev, revArcs);
    }

    static Polygon splitEdge(Polygon polygon, int edgeIndex, double t) {
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();
        if (edgeIndex < 0 || edgeIndex >= n) {
            throw new IndexOutOfBoundsException(
                "edgeIndex " + edgeIndex + " out of range [0, " + n + ")");
        }
        // The open interval keeps the new vertex from landing on either endpoint.
        if (t <= 0 || t >= 1) {
            throw new IllegalArgumentException("t must be in (0, 1), got " + t);
        }

        Point a = vertices.get(edgeIndex);
        Point b = vertices.get((edgeIndex + 1) % n);
        Arc arc = polygon.edgeToArc(edgeIndex);
        Point mid;
        if (arc != null) {
            // On an arc edge the angle is interpolated, so t = 0.5 lands at the arc's angular
            // middle, not the chord's.
            double angle = arc.startAngle() + t * arc.sweepAngle();
            mid = new Point(arc.center().x() + arc.radius() * Math.cos(angle),
                            arc.center().y() + arc.radius() * Math.sin(angle));
        } else {
            mid = new Point(a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()));
        }

        List<Point> newVerts = new java.util.ArrayList<>(n + 1);
        List<EdgeArc> newArcs = new java.util.ArrayList<>(n + 1);
        for (int i = 0; i < n; i++) {
            newVerts.add(vertices.get(i));
            newArcs.add(polygon.edgeArc(i));
            if (i == edgeIndex) {
                newVerts.add(mid);
                // Both halves of the split edge get the original edge's EdgeArc entry.
                newArcs.add(polygon.edgeArc(i));
            }
        }
        return new Polygon(newVerts, newArcs);
    }
}
