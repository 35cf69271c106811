package ca.lanrazo.svg;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

import java.util.List;

/**
 * Geometry primitives for building SVG outlines. Every method is either pure
 * math or a vertex/arc-pair builder, so it is unit-testable without parsing any
 * SVG.
 */
final class SvgShapes {

    /** Path tolerance. */
    private static final double PATH_TOLERANCE = 0.01;
    private SvgShapes() {}

    /**
     * Parses the {@code viewBox} attribute into {@code {minX, minY, vbW, vbH}}.
     * An absent or empty viewBox, or one with fewer than four values, yields
     * all zeros.
     */
    static double[] parseViewBox(String viewBox) {
        if (viewBox == null || viewBox.isEmpty()) {
            return new double[] {0, 0, 0, 0};
        }
        // Splits on runs of whitespace or on a single comma with optional whitespace around it, so
        // "0 0 10 20", "0,0,10,20" and "0, 0, 10, 20" all give four parts.
        String[] p = viewBox.trim().split("\\s*,\\s*|\\s+");
        if (p.length < 4) {
            return new double[] {0, 0, 0, 0};
        }
        double minX = Double.parseDouble(p[0]);
        double minY = Double.parseDouble(p[1]);
        double w = Double.parseDouble(p[2]);
        double h = Double.parseDouble(p[3]);
        // parseDouble accepts "NaN" and "Infinity", so a parse that succeeds can still produce
        // these values.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(w) || !Double.isFinite(h)) {
            throw new IllegalArgumentException("SVG viewBox contains invalid values (NaN or Infinity)");
        }
        // A zero or negative width or height would make any scale derived from the viewBox divide
        // by zero or flip the axes.
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("SVG viewBox has non-positive dimensions");
        }
        return new double[] {minX, minY, w, h};
    }

    /** Appends one straight segment ending at {@code to}, flagged as a line. */
    static void line(List<Point> verts, List<EdgeArc> edges,
            Point to) {
        verts.add(to);
        // The edge list stays parallel to the vertex list; a null entry marks a straight segment,
        // as pathData reads it.
        edges.add(null);
    }

    /** Appends one arc segment ending at {@code to}, around {@code center}. */
    static void arc(List<Point> verts, List<EdgeArc> edges,
            Point to, Point center, boolean clockwise) {
        verts.add(to);
        edges.add(new EdgeArc(center, clockwise));
    }
    // ---- Polyline emitters (each appends a flattened open polyline) ----

    /**
     * Flattens a corner arc as short chords (the angle swept in equal steps).
     * {@code cx,cy} is the ellipse centre; the arc runs from angle {@code a0}
     * to {@code a1} across its {@code rx}/{@code ry} radii. The start point is
     * not appended.
     */
    static void cornerArc(List<double[]> pts, double cx, double cy,
            double rx, double ry, double a0, double a1) {
        // A fixed eight chords, whatever the sweep; a quarter turn gives steps of about 11.25
        // degrees.
        final int n = 8;
        for (int i = 1; i <= n; i++) {
            // At i == n this lands exactly on a1, so the last point appended is the arc's end.
            double a = a0 + (a1 - a0) * i / n;
            pts.add(new double[] {cx + rx * Math.cos(a), cy + ry * Math.sin(a)});
        }
    }

    /**
     * Whether the polyline's end geometrically meets its start, within 0.01
     * on each axis — i.e. the outline is closed even without an explicit
     * {@code Z}.
     */
    static boolean geometricClosed(List<Point> verts) {
        // Needs at least one vertex; an empty list throws. A single vertex counts as closed.
        Point first = verts.get(0);
        Point last = verts.get(verts.size() - 1);
        // The tolerance applies to each axis on its own, so the points may lie up to about 0.014
        // apart on the diagonal.
        return Math.abs(first.x() - last.x()) < PATH_TOLERANCE
            && Math.abs(first.y() - last.y()) < PATH_TOLERANCE;
    }
}
