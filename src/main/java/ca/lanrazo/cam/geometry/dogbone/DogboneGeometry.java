package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * The vector helpers the dogbone builders share: normalization, the 2D cross/dot products
 * the corner turn is classified with, the step along a direction, and the arc through a
 * given direction.
 *
 * <p>Package-private and stateless.</p>
 *
 * @see AbstractDogboneModifier
 */
final class DogboneGeometry {

    private static final double PRECISION = 0.000000001;

    private DogboneGeometry() {
    }

    /**
     * Normalizes a direction, ignoring z.
     *
     * @return a unit vector, or the zero vector for (near-)degenerate input
     */
    static Point3D normalize(Point3D p) {
        double px = p.x();
        double py = p.y();
        double len = Math.sqrt(px * px + py * py);
        if (len < PRECISION) {
            // A degenerate input gives zero, so later dot and cross products come out as 0 instead
            // of NaN.
            return new Point3D(0, 0, 0);
        }
        return new Point3D(px / len, py / len, 0);
    }

    /**
     * 2D cross product (the z component of the 3D cross product).
     *
     * <p>Positive when {@code b} is a counter-clockwise (left) turn from {@code a};
     * negative for a clockwise (right) turn; zero when collinear.</p>
     *
     * @param a first vector
     * @param b second vector
     * @return the cross product (z-component)
     */
    static double crossProduct2D(Point3D a, Point3D b) {
        return a.x() * b.y() - a.y() * b.x();
    }

    /** 2D dot product (z ignored). */
    static double dot(Point3D a, Point3D b) {
        return a.x() * b.x() + a.y() * b.y();
    }

    /** 2D magnitude (z ignored). */
    static double magnitude(Point3D vector) {
        return Math.sqrt(vector.x() * vector.x() + vector.y() * vector.y());
    }

    /**
     * The point {@code distance} away from {@code base} along the unit {@code dir} (z taken from base).
     */
    static Point3D along(Point3D base, Point3D dir, double distance) {
        // The z of the result is always that of base, whatever the z of dir.
        return new Point3D(base.x() + dir.x() * distance, base.y() + dir.y() * distance, base.z());
    }

    /**
     * Builds the circular arc about {@code center} from {@code start} to {@code end} whose sweep
     * passes through the direction of {@code inward} as seen from the center.
     *
     * @param center the arc center
     * @param start  the arc start
     * @param end    the arc end
     * @param inward a point whose direction from the center the arc must sweep through
     * @return the arc
     */
    static ArcSegment arcThrough(Point3D center, Point3D start, Point3D end, Point3D inward) {
        // Counter-clockwise if the CCW sweep from start to end covers inward, clockwise otherwise.
        boolean clockwise = !ccwArcContains(center, start, end, inward);
        return new ArcSegment(start, end, center, clockwise);
    }

    // Whether the counter-clockwise sweep from start to end about center covers the direction of w.
    private static boolean ccwArcContains(Point3D center, Point3D start, Point3D end, Point3D w) {
        double a0 = Math.atan2(start.y() - center.y(), start.x() - center.x());
        // Normalising into [0, 2π) makes span the CCW sweep; equal start and end give a span of 0.
        double span = norm2pi(Math.atan2(end.y() - center.y(), end.x() - center.x()) - a0);
        double wa = norm2pi(Math.atan2(w.y() - center.y(), w.x() - center.x()) - a0);
        // The tolerance counts a direction lying exactly on the end ray as covered.
        return wa <= span + PRECISION;
    }

    private static double norm2pi(double angle) {
        final double twoPi = 2.0 * Math.PI;
        // Java's % keeps the sign of the dividend, so 2π is added and the remainder taken again to
        // map negatives into range; for example -π/2 becomes 3π/2.
        return ((angle % twoPi) + twoPi) % twoPi;
    }
}
