/*
 * Computes signed area, bounding box, perimeter and centroid by walking the edges in order, each
 * running from vertex i to vertex (i+1) % n, and asking edgeToArc whether that edge is an arc. Arc
 * edges contribute arc terms (segment area, arc box, arc length, segment moment) and other edges
 * their straight-chord terms. The Polygon constructor uses signedArea and bounds to fill its
 * cached fields, while centroid reads the cached area.
 */
package ca.lanrazo.polygon;

import java.util.List;

final class PolygonMetrics {
    private PolygonMetrics() { }

    static double signedArea(Polygon polygon) {
        double sum = 0.0;
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                // The arc's own area term stands in for this edge's shoelace term.
                sum += arc.segmentArea();
            } else {
                Point current = vertices.get(i);
                Point next = vertices.get((i + 1) % n);
                // Shoelace term; for the unit square (0,0),(1,0),(1,1),(0,1) the terms are 0, 0.5,
                // 0.5, 0, giving area 1, positive for counter-clockwise order.
                sum += (current.x() * next.y() - next.x() * current.y()) / 2.0;
            }
        }

        return sum;
    }

    static BoundingBox bounds(Polygon polygon) {
        // Infinite starting values let the first vertex or arc box set every bound.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();

        // A straight edge adds only its start vertex, since its end is the next edge's start; an
        // arc edge adds the arc's box instead.
        for (int i = 0; i < n; i++) {
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                BoundingBox ab = arc.boundingBox();
                minX = Math.min(minX, ab.minX());
                minY = Math.min(minY, ab.minY());
                maxX = Math.max(maxX, ab.maxX());
                maxY = Math.max(maxY, ab.maxY());
            } else {
                Point p = vertices.get(i);
                minX = Math.min(minX, p.x());
                minY = Math.min(minY, p.y());
                maxX = Math.max(maxX, p.x());
                maxY = Math.max(maxY, p.y());
            }
        }

        return new BoundingBox(minX, minY, maxX, maxY);
    }

    static double perimeter(Polygon polygon) {
        double sum = 0.0;
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                sum += arc.arcLength();
            } else {
                // Straight edges add their chord length, including the closing edge from the last
                // vertex back to the first.
                sum += vertices.get(i).distanceTo(vertices.get((i + 1) % n));
            }
        }

        return sum;
    }

    static Point centroid(Polygon polygon) {
        // The guard uses the stored area, which includes arc segments, as do the sums below.
        if (Math.abs(polygon.area()) < 1e-09) {
            throw new IllegalStateException(
                    "centroid is undefined for a degenerate polygon with zero area");
        }

        double cx = 0.0;
        double cy = 0.0;
        double twiceArea = 0.0;
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            Point curr = vertices.get(i);
            Point next = vertices.get((i + 1) % n);
            double cross = curr.x() * next.y() - next.x() * curr.y();

            // Shoelace moment sums, later divided by 6A to give the centroid.
            cx += (curr.x() + next.x()) * cross;
            cy += (curr.y() + next.y()) * cross;
            twiceArea += cross;

            // An arc edge adds the circular segment beyond its chord: area r^2(t - sin t)/2, whose
            // moment is that area at the arc's centre plus (2/3) r^3 sin^3(t/2) along the mid-angle.
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                // The sweep t is signed and both formulas are odd in t, so a clockwise arc gives
                // negative terms; for a half circle with r = 1 and t = pi, segment = pi/2 and
                // lever = 2/3.
                double r = arc.radius(), t = arc.sweepAngle(), mid = arc.startAngle() + t / 2.0;
                double segment = r * r * (t - Math.sin(t)) / 2.0;
                double lever = 2.0 / 3.0 * r * r * r * Math.pow(Math.sin(t / 2.0), 3);
                // The factor 6 puts arc moments on the same scale as the shoelace sums, just as
                // twiceArea takes twice the segment area to match the cross products.
                cx += 6.0 * (segment * arc.center().x() + lever * Math.cos(mid));
                cy += 6.0 * (segment * arc.center().y() + lever * Math.sin(mid));
                twiceArea += 2.0 * segment;
            }
        }

        twiceArea /= 2.0;
        // twiceArea now holds the signed area A, arc segments included, so this gives 1/(6A). For the
        // unit square, A = 1 and the centroid is (0.5, 0.5).
        double factor = 1.0 / (6.0 * twiceArea);
        return new Point(cx * factor, cy * factor);
    }
}
