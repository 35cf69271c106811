package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.Segment;

/**
 * Gouge check for offset results: every result vertex should lie
 * {@code |distance|} or more from the input boundary; a result vertex
 * <em>inside</em> that margin is the signature of the offset having gouged
 * across the true offset. A tolerance absorbs float noise so only a real
 * gouge trips it.
 */
final class OffsetVerifier {

    /** A result vertex closer than (requested distance − TOLERANCE) to the input
     *  boundary is reported. */
    private static final double TOLERANCE = 1.0e-2;

    private OffsetVerifier() {}

    /**
     * Verifies {@code result} against {@code input}, throwing
     * {@link OffsetVerificationException} on the first vertex that lies closer
     * than {@code |distance| − TOLERANCE} to the boundary.
     */
    static void verify(PolygonSet input, double distance, PolygonSet result) {
        double required = Math.abs(distance);
        // The TOLERANCE of 0.01 is absolute, not relative. With distance 5, a vertex at 4.995
        // passes and one at 4.98 throws.
        double minAllowed = required - TOLERANCE;
        // Only vertices are checked, so a straight result edge that dips between two vertices that
        // pass is not detected.
        for (Polygon poly : result.polygons()) {
            for (Point p : poly.vertices()) {
                double d = distanceToBoundary(input, p);
                if (d < minAllowed) {
                    throw new OffsetVerificationException(p, d, required);
                }
            }
        }
    }

    /** Minimum distance from {@code p} to any input edge or arc. */
    private static double distanceToBoundary(PolygonSet input, Point p) {
        // With an empty input, best stays at Double.MAX_VALUE and no vertex ever fails.
        double best = Double.MAX_VALUE;
        for (Polygon poly : input.polygons()) {
            int n = poly.vertices().size();
            for (int i = 0; i < n; i++) {
                Arc arc = poly.edgeToArc(i);
                double d = (arc != null)
                        ? arc.distanceTo(p)
                        : new Segment(poly.vertices().get(i),
                                      poly.vertices().get((i + 1) % n)).distanceTo(p);
                best = Math.min(best, d);
            }
        }
        return best;
    }
}
