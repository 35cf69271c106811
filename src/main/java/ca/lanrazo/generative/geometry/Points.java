package ca.lanrazo.generative.geometry;

import ca.lanrazo.polygon.Point;

/** Small vector helpers over {@link Point}s treated as 2D vectors. */
public final class Points {

    private Points() {}

    /** The distance between {@code a} and {@code b}. */
    public static double distance(Point a, Point b) {
        return a.distanceTo(b);
    }

    /** The dot product of {@code a} and {@code b} as vectors. */
    public static double dot(Point a, Point b) {
        return a.x() * b.x() + a.y() * b.y();
    }

    /** The point {@code t} of the way from {@code a} ({@code 0}) to {@code b} ({@code 1}). */
    public static Point lerp(Point a, Point b, double t) {
        // A t outside [0, 1] extrapolates past a or b. For example, a (0, 0), b (10, 0) and t 0.25
        // give (2.5, 0).
        return a.add(b.subtract(a).multiply(t));
    }

    /** The point {@code distance} from {@code origin} along the unit vector {@code dir}. */
    public static Point along(Point origin, Point dir, double distance) {
        // dir is not normalized here; a non-unit dir scales the distance by its length.
        return origin.add(dir.multiply(distance));
    }
}
