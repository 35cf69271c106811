package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A board outline whose edges carry external tabs.
 *
 * <p>Edges built by {@link #rectEdges} start at local {@code (0, 0)} and run anticlockwise: front (y=0),
 * right (x=bx), back (y=by), left (x=0).
 */
public final class TabbedBottom {

    private TabbedBottom() {
    }

    /** One tab on an edge: {@code along} is the tab center's distance from the edge's start corner. */
    public record Tab(double along, double protrusion) {
    }

    /**
     * One edge of the board, from {@code start} to {@code end}; {@code outwardNormal} is the unit vector the
     * tabs protrude along.
     */
    public record Edge(Point start, Point end, Point outwardNormal, List<Tab> tabs) {
        public Edge {
            // The tabs are copied, so the caller's list can change later without changing the
            // edge.
            tabs = List.copyOf(tabs);
        }
    }

    /** One edge with a tab of the given protrusion at each of {@code alongs}. */
    public static Edge edge(Point start, Point end, Point outwardNormal,
                            List<Double> alongs, double protrusion) {
        List<Tab> tabs = new ArrayList<>(alongs.size());
        for (double a : alongs) {
            tabs.add(new Tab(a, protrusion));
        }
        return new Edge(start, end, outwardNormal, tabs);
    }

    /**
     * The four edges of a {@code bx} by {@code by} rectangle — front (y=0), right (x=bx), back (y=by),
     * left (x=0), in anticlockwise order. Front and back take {@code horizontalAlongs}, right and left
     * {@code verticalAlongs}.
     */
    public static List<Edge> rectEdges(double bx, double by, List<Double> horizontalAlongs,
                                       List<Double> verticalAlongs, double protrusion) {
        // The order keeps the outline anticlockwise and each edge's end point is the next edge's
        // start. Front and back run in opposite directions, so the same alongs fall mirrored
        // across the board.
        return List.of(
                edge(new Point(0, 0),
                        new Point(bx, 0), new Point(0, -1), horizontalAlongs, protrusion),   // front, bottom
                edge(new Point(bx, 0),
                        new Point(bx, by), new Point(1, 0), verticalAlongs, protrusion),     // right
                edge(new Point(bx, by),
                        new Point(0, by), new Point(0, 1), horizontalAlongs, protrusion),    // back, top
                edge(new Point(0, by),
                        new Point(0, 0), new Point(-1, 0), verticalAlongs, protrusion));     // left
    }

    /**
     * Closed outline through all edges: sharp board corners and tab bases, tab tips rounded by
     * {@code radius}; each tab is {@code tabWidth} wide along its edge.
     */
    public static Polygon board(List<Edge> edges, double tabWidth, double radius) {
        Fillet.Path path = Fillet.path();
        for (Edge e : edges) {
            double len = Points.distance(e.start(), e.end());
            // A zero-length edge divides by zero here, so every edge must have distinct ends.
            Point u = new Point((e.end().x() - e.start().x()) / len, (e.end().y() - e.start().y()) / len);
            Point n = e.outwardNormal();
            // Each edge adds only its start corner. The previous edge's end is the same point, so
            // it is not added again.
            path.corner(e.start().x(), e.start().y(), 0);
            for (Tab tab : e.tabs()) {
                // The along is the tab's center, so each base sits half a tab width to either side
                // of it. Tabs are added in list order and are expected in ascending along.
                Point a = Points.along(e.start(), u, tab.along() - tabWidth / 2);
                Point b = Points.along(e.start(), u, tab.along() + tabWidth / 2);
                // Only the two outer corners get the radius. The base corners stay sharp so the
                // tab meets the edge square.
                path.corner(a.x(), a.y(), 0)
                    .corner(a.x() + n.x() * tab.protrusion(), a.y() + n.y() * tab.protrusion(), radius)
                    .corner(b.x() + n.x() * tab.protrusion(), b.y() + n.y() * tab.protrusion(), radius)
                    .corner(b.x(), b.y(), 0);
            }
        }
        return path.toPolygon();
    }
}
