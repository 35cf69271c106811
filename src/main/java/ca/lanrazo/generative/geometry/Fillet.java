package ca.lanrazo.generative.geometry;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Rounds the corners of a straight-edged polygon, replacing each sharp vertex
 * with a circular fillet.
 *
 * <p>Each corner is set back from the vertex along both of its edges by the
 * tangent length {@code r / tan(θ/2)} (where θ is the angle between the edges),
 * and a circular arc ({@link EdgeArc}) joins the two tangent points.
 *
 * <p>Use {@link #round(List, double)} for one radius on every corner, or
 * {@link #path()} to give each corner its own radius.
 */
public final class Fillet {

    /** Edges shorter than this are treated as degenerate and the corner is left sharp. */
    private static final double EPS = 1e-9;

    private Fillet() {
    }

    /**
     * Round every corner of a polygon. The points describe the sharp outline
     * (3+, no repeated closing point); each is replaced by its edge setback points
     * joined by a radius-{@code r} arc. Returns a polygon with an {@link EdgeArc}
     * on each rounded corner (straight edges elsewhere).
     *
     * @param vertices the sharp-corner polygon
     * @param r        the fillet radius; a non-positive radius leaves the corners sharp
     */
    public static Polygon round(List<Point> vertices, double r) {
        List<Double> radii = new ArrayList<>(vertices.size());
        for (int i = 0; i < vertices.size(); i++) {
            radii.add(r);
        }
        return round(vertices, radii);
    }

    /**
     * Round every corner of a polygon with a PER-CORNER radius.
     * {@code radii.get(i)} is the fillet radius at {@code vertices.get(i)}; a
     * non-positive radius leaves that corner sharp.
     *
     * @param vertices the sharp-corner polygon
     * @param radii    the fillet radius for each corner, index-aligned
     * @throws IllegalArgumentException if {@code vertices} and {@code radii} differ in length,
     *                                  or there are fewer than 3 vertices
     */
    public static Polygon round(List<Point> vertices, List<Double> radii) {
        int n = vertices.size();
        if (n != radii.size()) {
            throw new IllegalArgumentException("points and radii must be the same length");
        }
        if (n < 3) {
            throw new IllegalArgumentException("a polygon needs at least 3 vertices, got " + n);
        }
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        boolean anyArc = false;
        for (int i = 0; i < n; i++) {
            Corner c = corner(vertices.get((i - 1 + n) % n), vertices.get(i), vertices.get((i + 1) % n),
                    radii.get(i));
            // A sharp corner keeps one vertex, a rounded one two, so the output can have up to 2n
            // vertices.
            if (c.center == null) { // degenerate or zero radius — leave the corner sharp
                verts.add(c.t1);
                edges.add(null);
            } else {
                verts.add(c.t1);
                // The arc belongs to the edge leaving t1, which ends at t2 of the same corner.
                edges.add(new EdgeArc(c.center, c.clockwise));
                verts.add(c.t2);
                edges.add(null);
                anyArc = true;
            }
        }
        // All-sharp input yields a plain polygon with no arc list.
        return anyArc ? new Polygon(verts, edges) : new Polygon(verts);
    }

    /**
     * Start building a filleted contour corner by corner, each
     * {@link Path#corner(double, double, double) corner} with its own radius.
     */
    public static Path path() {
        return new Path();
    }

    /**
     * Incremental contour builder: {@link Path#corner(double, double, double)} adds
     * each sharp vertex (with its own fillet radius), then {@link Path#toPolygon()}
     * closes it.
     */
    public static final class Path {

        private final List<Point> points = new ArrayList<>();
        private final List<Double> radii = new ArrayList<>();

        private Path() {
        }

        /** Add a corner at ({@code x},{@code y}) that fillets with radius {@code r}. */
        public Path corner(double x, double y, double r) {
            points.add(new Point(x, y));
            radii.add(r);
            return this;
        }

        /**
         * Close the contour and build the filleted polygon. Contour order is kept.
         * A {@code 0}-radius corner is left sharp.
         */
        public Polygon toPolygon() {
            return Fillet.round(points, radii);
        }
    }

    /**
     * A filleted corner: tangent points {@code t1},{@code t2} joined by an arc
     * about {@code center} in the {@code clockwise} sense. {@code center == null}
     * marks a corner left sharp.
     */
    private record Corner(Point t1, Point t2, Point center, boolean clockwise) {
    }

    /**
     * Fillet one corner: build the tangent points and the arc joining them at
     * {@code v}, or return a sharp corner if it cannot round.
     */
    private static Corner corner(Point prev, Point v, Point next, double r) {
        // Vectors along the two edges, leaving the vertex.
        double ux = prev.x() - v.x();
        double uy = prev.y() - v.y();
        double wx = next.x() - v.x();
        double wy = next.y() - v.y();
        double lu = Math.hypot(ux, uy);
        double lw = Math.hypot(wx, wy);
        // A zero-length edge has no direction, so the corner cannot be rounded.
        if (r <= 0 || lu < EPS || lw < EPS) {
            return new Corner(v, v, null, false);
        }
        ux /= lu;
        uy /= lu;
        wx /= lw;
        wy /= lw;
        // Clamped because rounding can push the dot product of unit vectors just past ±1, where
        // acos returns NaN.
        double cos = Math.max(-1, Math.min(1, ux * wx + uy * wy));
        double theta = Math.acos(cos);                 // angle between the edges
        // Doubled-back (θ≈0) and near-straight (θ≈π) corners stay sharp.
        if (theta < 1e-6 || Math.abs(theta - Math.PI) < 1e-6) {
            return new Corner(v, v, null, false);
        }
        double half = theta / 2;
        // Setback along each edge — tangent length, capped so a long fillet can't
        // run past the edge midpoint.
        double setback = Math.min(r / Math.tan(half), Math.min(lu * 0.5, lw * 0.5));
        // Recomputes the radius from the capped setback so the arc stays tangent to both edges at
        // t1 and t2; uncapped it equals r.
        double effR = setback * Math.tan(half);
        Point t1 = new Point(v.x() + ux * setback, v.y() + uy * setback);
        Point t2 = new Point(v.x() + wx * setback, v.y() + wy * setback);
        // Centre along the bisector at distance effR / sin(half).
        double bx = ux + wx;
        double by = uy + wy;
        double bl = Math.hypot(bx, by);
        double d = effR / Math.sin(half);
        Point center = new Point(v.x() + bx / bl * d, v.y() + by / bl * d);
        // The turn direction at the corner sets the arc's rotation sense.
        double cz = uy * wx - ux * wy;
        return new Corner(t1, t2, center, cz <= 0);
    }
}
