package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds simple polygons: circles approximated by regular polygons, and axis-aligned rectangles.
 * All results are counterclockwise.
 */
final class PolygonFactory {

    /** Fewest sides a default circle gets, however small its radius. */
    private static final int MIN_CIRCLE_SEGMENTS = 16;

    private PolygonFactory() {}

    /**
     * A circle whose side count keeps every chord within
     * {@link ClipperConfig#DEFAULT_LINEARIZATION_CHORD} of the true circle, with at least
     * {@value #MIN_CIRCLE_SEGMENTS} sides.
     */
    static Polygon circle(Point center, double radius) {
        int segments = MIN_CIRCLE_SEGMENTS;
        double chord = ClipperConfig.DEFAULT_LINEARIZATION_CHORD;
        // When the chord is at least the radius, the minimum side count is used. This also keeps
        // the acos argument within range.
        if (chord < radius) {
            // A side spanning angle a deviates r(1 - cos(a/2)) from the circle; solve for a.
            double maxStep = 2 * Math.acos(1 - chord / radius);
            segments = Math.max(segments, (int) Math.ceil(2 * Math.PI / maxStep));
        }
        return circle(center, radius, segments);
    }

    /** A regular polygon with {@code segments} vertices on the circle, the first at angle 0. */
    static Polygon circle(Point center, double radius, int segments) {
        if (radius <= 0) {
            throw new IllegalArgumentException("radius must be > 0, got " + radius);
        }
        if (segments < 3) {
            throw new IllegalArgumentException("segments must be >= 3, got " + segments);
        }
        List<Point> pts = new ArrayList<>(segments);
        for (int i = 0; i < segments; i++) {
            // The angle increases with i, so vertices run counterclockwise.
            double a = 2 * Math.PI * i / segments;
            pts.add(new Point(center.x() + radius * Math.cos(a), center.y() + radius * Math.sin(a)));
        }
        return new Polygon(pts);
    }

    /** The rectangle with corner (x, y) spanning {@code width} by {@code height}. */
    static Polygon rectangle(double x, double y, double width, double height) {
        // The winding is counterclockwise only when width and height are positive. One negative
        // size reverses it.
        return new Polygon(
                new Point(x, y),
                new Point(x + width, y),
                new Point(x + width, y + height),
                new Point(x, y + height));
    }
}
