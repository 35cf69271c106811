package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;

import java.util.List;

/**
 * Pure geometric helpers for segment ordering and spatial indexing.
 * All methods are static and stateless.
 *
 * <ul>
 *   <li>{@link #minEndpointDistSq} — squared distance from a point to the
 *       nearest endpoint of a segment.</li>
 *   <li>{@link #estimateCellSize} — grid-cell size derived from the
 *       midpoint extent divided by the square root of the segment count.</li>
 * </ul>
 */
final class SegmentGeometry {

    private SegmentGeometry() {
    }

    /**
     * Squared distance avoids a square root; callers compare these values against each other and
     * against squared ring distances, so the ordering is the same as with true distances.
     */
    static double minEndpointDistSq(double px, double py, LineSegment seg) {
        double dx1 = px - seg.start().x(), dy1 = py - seg.start().y();
        double dSq1 = dx1 * dx1 + dy1 * dy1;
        double dx2 = px - seg.end().x(), dy2 = py - seg.end().y();
        double dSq2 = dx2 * dx2 + dy2 * dy2;
        return Math.min(dSq1, dSq2);
    }

    static double distSq(double ax, double ay, double bx, double by) {
        double dx = ax - bx, dy = ay - by;
        return dx * dx + dy * dy;
    }

    static double estimateCellSize(List<LineSegment> segments) {
        double bMinX = Double.MAX_VALUE, bMinY = Double.MAX_VALUE;
        double bMaxX = -Double.MAX_VALUE, bMaxY = -Double.MAX_VALUE;
        for (LineSegment seg : segments) {
            double mx = (seg.start().x() + seg.end().x()) * 0.5;
            double my = (seg.start().y() + seg.end().y()) * 0.5;
            if (mx < bMinX) bMinX = mx;
            if (my < bMinY) bMinY = my;
            if (mx > bMaxX) bMaxX = mx;
            if (my > bMaxY) bMaxY = my;
        }
        double extent = Math.max(bMaxX - bMinX, bMaxY - bMinY);
        // All midpoints coincide (or a single segment): any positive size works, and returning 1.0
        // avoids dividing by a zero extent below.
        if (extent <= 0.0) return 1.0;
        // Aims for about one segment per cell on a square grid, e.g. 100 segments over an extent
        // of 50 give 10 cells per axis and a cell size of 5.
        int cellsPerAxis = Math.max(1, (int) Math.sqrt(segments.size()));
        return extent / cellsPerAxis;
    }
}
