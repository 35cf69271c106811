package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * External tabs — material that stands proud of an edge, added by splicing extra vertices into an outline.
 */
public final class Tabs {

    private Tabs() {
    }

    /**
     * Ordered vertex sequence along a tabbed edge, replacing the straight {@code a → b} vertex pair: start corner,
     * then per tab {@code base-start, outer-start, outer-end, base-end}, then the end corner. A base point that
     * coincides with the previous point is skipped, so a tab flush with a corner does not repeat that corner.
     */
    public static List<Point> tabbedEdge(Point a, Point b, List<double[]> spans, Point outward, double protrusion) {
        double edgeLen = Points.distance(a, b);
        // A zero-length edge divides by zero here and produces NaN points.
        Point dir = new Point((b.x() - a.x()) / edgeLen, (b.y() - a.y()) / edgeLen);

        List<Point> strip = new ArrayList<>();
        strip.add(a);                                       // strip[0] is the start corner
        for (double[] span : spans) {
            Point v0 = Points.along(a, dir, span[0]);       // base start
            Point v1 = Points.along(a, dir, span[1]);       // base end
            // A span starting at 0 puts the base at the corner, so the base point is dropped
            // rather than repeated.
            addUnlessCoincident(strip, v0);
            // The outer points are never deduplicated. A protrusion of 0 therefore gives repeated
            // points.
            strip.add(new Point(v0.x() + outward.x() * protrusion, v0.y() + outward.y() * protrusion));
            strip.add(new Point(v1.x() + outward.x() * protrusion, v1.y() + outward.y() * protrusion));
            // Spans are expected ascending and not overlapping, because each tab's points follow
            // the previous tab's.
            addUnlessCoincident(strip, v1);
        }
        addUnlessCoincident(strip, b);
        return strip;
    }

    private static void addUnlessCoincident(List<Point> strip, Point p) {
        // The tolerance of 1e-09 absorbs rounding in the along calculation, so exact equality is
        // not needed.
        if (Points.distance(strip.get(strip.size() - 1), p) > 1e-09) {
            strip.add(p);
        }
    }

    /**
     * Copy of {@code polygon} with tabs on edge {@code edgeIndex}: the {@link #tabbedEdge} strip is spliced in
     * between the edge's two corners. Outlines with arcs are not supported.
     */
    public static Polygon addTabs(Polygon polygon, int edgeIndex, List<double[]> spans,
                                  double protrusion) {
        if (polygon.hasArcs()) {
            throw new UnsupportedOperationException("tabbing arc-bearing outlines is not supported yet");
        }
        List<Point> verts = polygon.vertices();
        int n = verts.size();
        Point a = verts.get(edgeIndex);
        Point b = verts.get((edgeIndex + 1) % n);

        // The normal comes from anticlockwise winding. On a clockwise outline the tabs would point
        // inward.
        List<Point> replacement = tabbedEdge(a, b, spans, new Edge(a, b).outwardNormalCcw(), protrusion);

        // Splice the strip's interior in after the edge's start vertex; its first and last points are the
        // shared corners, already in the outline.
        List<Point> points = new ArrayList<>(n + Math.max(0, replacement.size() - 2));
        for (int i = 0; i < n; i++) {
            points.add(verts.get(i));
            if (i == edgeIndex) {
                // Both ends of the replacement are skipped because the outline already holds a as
                // vertex i and b as the next vertex. When i is the last index, b is vertex 0, so
                // the inserted points close the loop.
                for (int k = 1; k < replacement.size() - 1; k++) {
                    points.add(replacement.get(k));
                }
            }
        }
        return new Polygon(points);
    }
}
