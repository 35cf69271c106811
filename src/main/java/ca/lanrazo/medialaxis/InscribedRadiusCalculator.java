package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;
import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;

import java.util.List;

/** Computes inscribed radius/width at a point on the medial axis. */
class InscribedRadiusCalculator {

    private final List<Point> points;
    private final List<SegmentData> segments;
    private final List<Arc> arcs;

    InscribedRadiusCalculator(List<Point> points, List<SegmentData> segments, List<Arc> arcs) {
        this.points = points;
        this.segments = segments;
        this.arcs = arcs;
    }

    /**
     * Compute the inscribed radius at a medial axis point.
     * Finds the minimum distance from the point to any boundary point, segment or arc.
     */
    double compute(double x, double y) {
        return compute(x, y, null);
    }

    /**
     * Compute the inscribed radius at a medial axis point.
     * Finds the minimum distance from the point to any boundary point, segment or arc.
     *
     * @param x X-coordinate of the point
     * @param y Y-coordinate of the point
     * @param edge The Voronoi edge this point belongs to (may be null)
     */
    double compute(double x, double y, VoronoiEdge edge) {
        // With no points, segments or arcs this returns Double.MAX_VALUE.
        double minDist = Double.MAX_VALUE;
        Point p = new Point(x, y);

        // The edge argument does not affect the result; both overloads scan every boundary
        // element.
        for (Point point : points) {
            double d = p.distanceTo(point);
            minDist = Math.min(minDist, d);
        }

        for (SegmentData segment : segments) {
            double d = distanceToSegment(x, y, segment);
            minDist = Math.min(minDist, d);
        }

        for (Arc arc : arcs) {
            double d = arc.distanceTo(p);
            minDist = Math.min(minDist, d);
        }

        return minDist;
    }

    /**
     * Computes the minimum distance from a point (x, y) to a line segment.
     */
    private double distanceToSegment(double x, double y, SegmentData segment) {
        double x1 = segment.low().x();
        double y1 = segment.low().y();
        double x2 = segment.high().x();
        double y2 = segment.high().y();

        // Vector from segment start to segment end
        double dx = x2 - x1;
        double dy = y2 - y1;

        // Length squared of the segment
        double lengthSq = dx * dx + dy * dy;

        // eps follows coordinate size, so at coordinates near 1e4 segments shorter than about 1e-6
        // count as points.
        double charScale = Math.max(Math.max(Math.abs(x1), Math.abs(y1)), Math.max(Math.abs(x2), Math.abs(y2)));
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);

        // Use point distance for degenerate segments (coincident endpoints)
        if (lengthSq < eps * eps) {
            return new Point(x, y).distanceTo(new Point(x1, y1));
        }

        // Parameter t where the projection falls: 0 = at (x1,y1), 1 = at (x2,y2)
        double t = ((x - x1) * dx + (y - y1) * dy) / lengthSq;

        // Clamp t to [0, 1] to stay within the segment
        t = Math.max(0, Math.min(1, t));

        // Find the closest point on the segment
        double closestX = x1 + t * dx;
        double closestY = y1 + t * dy;

        // Return distance from (x, y) to the closest point
        return new Point(x, y).distanceTo(new Point(closestX, closestY));
    }
}
