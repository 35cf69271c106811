package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.Segment;

import java.util.List;

/**
 * Validates rapid (G0) move paths against the pocket region.
 *
 * <p>A rapid move is safe when its whole XY path lies inside the region.
 */
public final class RapidPathChecker {

    /**
     * Tolerance for floating-point length comparison.
     */
    private static final double LENGTH_TOLERANCE = 0.001;

    private RapidPathChecker() {
        // Utility class
    }

    /**
     * Checks if a rapid path stays within pocket boundaries.
     *
     * @param from starting position
     * @param to target position
     * @param pocketShape the pocket shape as a polygon set (outer boundary + inner holes)
     * @return true if the entire path stays within bounds
     */
    public static boolean isPathSafe(Point3D from, Point3D to, PolygonSet pocketShape) {
        if (pocketShape == null || pocketShape.isEmpty()) {
            // With no region there is no constraint, so every move is accepted.
            return true; // No boundary to violate
        }

        // The region is rebuilt on every call. Callers doing many checks should pass a
        // CachedValidRegion to the other overload.
        CachedValidRegion validRegion = CachedValidRegion.fromPolygonSet(pocketShape);
        return isPathSafe(from, to, validRegion);
    }

    /**
     * Checks if a rapid path stays within the valid region.
     *
     * <p>The path is clipped against the region; if the total clipped length equals
     * the full path length, the entire path is within the valid region.
     *
     * @param from starting position
     * @param to target position
     * @param validRegion the cached pocket valid region
     * @return true if the entire path stays within bounds
     */
    public static boolean isPathSafe(Point3D from, Point3D to, CachedValidRegion validRegion) {
        if (validRegion == null || validRegion.isEmpty()) {
            return true;
        }

        double x1 = from.x();
        double y1 = from.y();
        double x2 = to.x();
        double y2 = to.y();

        double dx = x2 - x1;
        double dy = y2 - y1;
        double fullLengthSq = dx * dx + dy * dy;

        // Very short path - just check the start point
        if (fullLengthSq < 1e-6) {
            return validRegion.containsPoint(x1, y1);
        }

        // Compute full path length for comparison
        double fullLength = Math.sqrt(fullLengthSq);

        // Clip the path to find inside portions
        Point segStart = new Point(x1, y1);
        Point segEnd = new Point(x2, y2);
        List<Segment> clipped = validRegion
            .getPolygonSet().clipSegment(segStart, segEnd, FillRule.NON_ZERO);

        if (clipped.isEmpty()) {
            // No intersection with region - path is entirely outside
            return false;
        }

        // Sum the lengths of all clipped segments (the portions that are inside)
        double totalClippedLength = 0;
        for (Segment seg : clipped) {
            totalClippedLength += seg.length();
        }

        // If total clipped length equals total path length, entire path is inside
        // Use tolerance for floating-point comparison
        return totalClippedLength >= fullLength - LENGTH_TOLERANCE;
    }
}
