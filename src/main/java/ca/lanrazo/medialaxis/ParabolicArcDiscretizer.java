package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.polygon.Point;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Splits a parabolic Voronoi edge (the bisector of a point site and a segment site) into a
 * polyline that stays within a given distance of the true parabola.
 *
 * <p>The work is done in a frame where the segment starts at the origin and runs along the
 * positive x-axis, with both coordinates scaled by the segment length so no square root is
 * needed. There the parabola is {@code y = ((x - rotX)^2 + rotY^2) / (2 rotY)}. Each chord is
 * tested at the parabola point with the chord's slope, which is the point farthest from it; a
 * chord too far from the curve is split there.
 */
final class ParabolicArcDiscretizer {

    /** Upper bound on the points of one edge, guarding against a threshold too small to reach. */
    private static final int MAX_POINTS = 4096;

    private ParabolicArcDiscretizer() {
    }

    /**
     * Discretizes the parabolic edge between {@code start} and {@code end}.
     *
     * @param pointSite the focus of the parabola
     * @param segmentSite the segment whose line is the directrix
     * @param start first endpoint of the edge, {x, y}
     * @param end last endpoint of the edge, {x, y}
     * @param maxDistance largest allowed distance between the polyline and the parabola
     * @return the points from start to end, each {x, y}; start and end are returned unchanged
     */
    static List<double[]> discretize(Point pointSite, SegmentData segmentSite,
                                     double[] start, double[] end, double maxDistance) {
        final List<double[]> result = new ArrayList<>();
        // The endpoints are used exactly as given, so this polyline meets the neighbouring edges
        // without a gap.
        result.add(start);

        final double lowX = segmentSite.low().x();
        final double lowY = segmentSite.low().y();
        final double segVecX = segmentSite.high().x() - lowX;
        final double segVecY = segmentSite.high().y() - lowY;
        // The frame below measures coordinates along and across the segment vector, each scaled by
        // the segment length.
        final double sqrSegLen = segVecX * segVecX + segVecY * segVecY;

        final double focX = pointSite.x() - lowX;
        final double focY = pointSite.y() - lowY;
        // rotX is the focus's coordinate along the segment and rotY its signed distance across it,
        // both scaled by length. rotY is positive when the focus lies left of low to high.
        final double rotX = segVecX * focX + segVecY * focY;
        final double rotY = segVecX * focY - segVecY * focX;

        // A zero-length segment or a focus on the directrix has no parabola: keep the chord.
        if (sqrSegLen < 1e-20 || Math.abs(rotY) < 1e-20 || !(maxDistance > 0)) {
            result.add(end);
            return result;
        }

        // Only the x of each end is kept; y is recomputed from the parabola below.
        final double projStart = segVecX * (start[0] - lowX) + segVecY * (start[1] - lowY);
        final double projEnd = segVecX * (end[0] - lowX) + segVecY * (end[1] - lowY);

        // Distances scale with the segment length in the transformed frame, squared here.
        final double maxDistTransformed = maxDistance * maxDistance * sqrSegLen;

        // The end sits at the bottom of the stack and split points are pushed above it, so points
        // are emitted in order from start to end.
        final Deque<Double> stack = new ArrayDeque<>();
        stack.push(projEnd);
        double curX = projStart;
        double curY = parabolaY(curX, rotX, rotY);
        while (!stack.isEmpty()) {
            final double newX = stack.peek();
            final double newY = parabolaY(newX, rotX, rotY);
            final double dx = newX - curX;
            final double dy = newY - curY;

            // Once the points reach MAX_POINTS, every chord is accepted. dx == 0 would divide by
            // zero below.
            boolean accept = result.size() + stack.size() >= MAX_POINTS || dx == 0;
            double midX = 0;
            if (!accept) {
                // The parabola's slope (x - rotX) / rotY equals the chord's slope at midX.
                midX = dy / dx * rotY + rotX;
                final double midY = parabolaY(midX, rotX, rotY);
                // The cross product of the chord with cur-to-mid, squared and divided by the
                // chord's squared length, is the squared perpendicular distance.
                double dist = dy * (midX - curX) - dx * (midY - curY);
                dist = dist * dist / (dy * dy + dx * dx);
                // A split point that does not fall strictly inside the chord cannot improve it.
                accept = dist <= maxDistTransformed
                        || !(midX > Math.min(curX, newX) && midX < Math.max(curX, newX));
            }
            if (accept) {
                stack.pop();
                if (stack.isEmpty()) {
                    result.add(end);
                } else {
                    // The inverse rotation by the segment vector scales by its length once more,
                    // so dividing by the squared length returns world units.
                    result.add(new double[] {
                        (segVecX * newX - segVecY * newY) / sqrSegLen + lowX,
                        (segVecX * newY + segVecY * newX) / sqrSegLen + lowY
                    });
                }
                curX = newX;
                curY = newY;
            } else {
                // The split point goes above the current target, so the half from cur to mid is
                // tested first.
                stack.push(midX);
            }
        }
        return result;
    }

    /** y = ((x - a)^2 + b^2) / (2 b). */
    private static double parabolaY(double x, double a, double b) {
        // In the frame, the focus is (a, b) and the directrix is y = 0. Setting (x - a)^2 + (y -
        // b)^2 equal to y^2 gives this; b must be nonzero, which the guard above ensures.
        return ((x - a) * (x - a) + b * b) / (b + b);
    }
}
