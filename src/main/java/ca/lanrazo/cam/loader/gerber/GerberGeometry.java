package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless geometry math (tessellation, transforms, polygon union) and output
 * naming for the Gerber loader. No interpretation state.
 */
final class GerberGeometry {

    /** Number of segments to use when tessellating a circle/arc. */
    private static final int CIRCLE_SEGMENTS = 48;

    /** Largest vertex count the RS-274X format allows for a regular polygon (3..12). */
    static final int MAX_POLYGON_VERTICES = 12;

    private GerberGeometry() {}

    /**
     * Approximates the circle with 48 evenly spaced vertices starting at angle 0,
     * counter-clockwise; a radius of 0 yields 48 coincident points.
     */
    static Polygon circlePolygon(double cx, double cy, double r) {
        List<Point> pts = new ArrayList<>(CIRCLE_SEGMENTS);
        for (int k = 0; k < CIRCLE_SEGMENTS; k++) {
            double a = 2.0 * Math.PI * k / CIRCLE_SEGMENTS;
            pts.add(new Point(cx + r * Math.cos(a), cy + r * Math.sin(a)));
        }
        return new Polygon(pts);
    }

    /** Like {@link #circlePolygon}, but with the centre rotated {@code rotDeg} degrees about origin. */
    static Polygon circleAt(double cx, double cy, double r, double rotDeg) {
        Point c = rotateDeg(cx, cy, rotDeg);
        return circlePolygon(c.x(), c.y(), r);
    }

    /** Rotate (x, y) counter-clockwise about the origin by {@code deg} degrees. */
    static Point rotateDeg(double x, double y, double deg) {
        if (deg == 0) return new Point(x, y);
        double a = Math.toRadians(deg);
        double c = Math.cos(a), s = Math.sin(a);
        return new Point(x * c - y * s, x * s + y * c);
    }

    /** Rotate every point in {@code pts} by {@code deg} degrees about the origin.
     *  Returns {@code pts} unchanged when {@code deg == 0}. */
    static List<Point> rotateAll(List<Point> pts, double deg) {
        if (deg == 0) return pts;
        List<Point> out = new ArrayList<>(pts.size());
        for (Point p : pts) out.add(rotateDeg(p.x(), p.y(), deg));
        return out;
    }

    /** Scale all coordinates of {@code poly} by {@code s}.  Returns {@code poly} unchanged when {@code s == 1}. */
    static Polygon scalePoly(Polygon poly, double s) {
        if (s == 1.0) return poly;
        List<Point> pts = new ArrayList<>(poly.size());
        for (Point p : poly.vertices()) pts.add(new Point(p.x() * s, p.y() * s));
        return new Polygon(pts);
    }

    /**
     * Tessellate a circular arc from {@code (ax, ay)} to {@code (bx, by)} about
     * centre {@code (cx, cy)}.  Always returns both endpoints.
     */
    static List<double[]> arcPoints(double ax, double ay, double bx, double by,
                                     double cx, double cy, boolean clockwise) {
        double r = Math.hypot(ax - cx, ay - cy);
        double a0 = Math.atan2(ay - cy, ax - cx);
        double a1 = Math.atan2(by - cy, bx - cx);
        // Raw atan2 difference lies in (-2π, 2π); the branches below force its sign to match the
        // direction.
        double sweep = a1 - a0;
        if (clockwise) {
            if (sweep > 0) sweep -= 2 * Math.PI;
        } else {
            if (sweep < 0) sweep += 2 * Math.PI;
        }
        // Start and end at the same angle means a full circle, not an empty arc, so the sweep
        // becomes a whole turn in the requested direction.
        if (Math.abs(sweep) < 1e-9) sweep = clockwise ? -2 * Math.PI : 2 * Math.PI;

        // Same angular step as a full circle tessellation.
        final double arcStep = 2.0 * Math.PI / CIRCLE_SEGMENTS;
        // At least two steps so even a tiny arc gets a midpoint; a quarter turn gives ceil(12.0) =
        // 12 steps and 13 points.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / arcStep));
        List<double[]> pts = new ArrayList<>(steps + 1);
        for (int k = 0; k <= steps; k++) {
            double a = a0 + sweep * k / steps;
            pts.add(new double[]{cx + r * Math.cos(a), cy + r * Math.sin(a)});
        }
        return pts;
    }

    /** Union all {@code polys} into a single set. */
    static PolygonSet unionAll(List<Polygon> polys) {
        PolygonSet.Builder b = PolygonSet.builder();
        for (Polygon p : polys) b.add(p);
        PolygonSet set = b.build();
        // Skips the boolean operation when there is nothing to merge.
        if (set.isEmpty()) return set;
        // Union with an empty set under NON_ZERO merges overlapping inputs into one
        // non-overlapping set.
        return set.union(PolygonSet.builder().build(), FillRule.NON_ZERO);
    }

    /** File name without its final extension (e.g. {@code "top.gbr"} -> {@code "top"}). */
    static String baseName(Path filePath) {
        Path fileNamePath = filePath.getFileName();
        // getFileName is null for a root path, so the whole path string is used instead.
        String fileName = fileNamePath != null ? fileNamePath.toString() : filePath.toString();
        // Only the last dot is cut, so "a.b.gbr" gives "a.b" and ".gbr" gives an empty name.
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }
}
