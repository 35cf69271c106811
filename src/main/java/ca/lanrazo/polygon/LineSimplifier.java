package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Douglas-Peucker simplification of open polylines: keeps the end points and every vertex
 * needed to stay within a tolerance of the original line.
 */
final class LineSimplifier {

    private LineSimplifier() {}

    /**
     * Simplifies {@code points}, keeping the first and last point. Lists of fewer than three
     * points are returned as a copy.
     */
    static List<Point> simplify(List<Point> points, double tolerance) {
        int n = points.size();
        if (n < 3) {
            // A copy is returned, so changes to the result never reach the caller's list.
            return new ArrayList<>(points);
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Squared distances are compared, which avoids a square root per point.
        double tolSq = tolerance * tolerance;
        // An explicit stack of index ranges avoids deep recursion on long polylines.
        List<int[]> stack = new ArrayList<>();
        stack.add(new int[] {0, n - 1});
        while (!stack.isEmpty()) {
            // The order of processing doesn't matter: each range only sets keep flags inside
            // itself.
            int[] range = stack.removeLast();
            int from = range[0];
            int to = range[1];
            // Starting at -1 means the first interior point is always picked, even at distance 0.
            // A range with no interior points leaves index at -1.
            double maxSq = -1;
            int index = -1;
            for (int i = from + 1; i < to; i++) {
                double d = perpendicularDistanceSq(points.get(i), points.get(from), points.get(to));
                if (d > maxSq) {
                    maxSq = d;
                    index = i;
                }
            }
            // A point exactly at the tolerance is dropped, because the test is strictly greater.
            if (index >= 0 && maxSq > tolSq) {
                keep[index] = true;
                stack.add(new int[] {from, index});
                stack.add(new int[] {index, to});
            }
        }
        List<Point> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    /**
     * Squared distance from {@code p} to the line through {@code a} and {@code b}; when a and b
     * coincide, the squared distance from p to a.
     */
    static double perpendicularDistanceSq(Point p, Point a, Point b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double lenSq = dx * dx + dy * dy;
        // A zero-length base, such as a closed line whose first and last points coincide, falls
        // back to the distance to the point.
        if (lenSq < GeometryUtil.EPSILON_SQ) {
            return p.distanceSquaredTo(a);
        }
        double cross = (p.x() - a.x()) * dy - (p.y() - a.y()) * dx;
        // For a = (0,0), b = (2,0), p = (1,3): cross = -6, and 36 / 4 = 9, a distance of 3.
        return cross * cross / lenSq;
    }
}
