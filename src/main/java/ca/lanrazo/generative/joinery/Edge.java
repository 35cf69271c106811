package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.polygon.Point;

/**
 * A straight edge of an outline, or a mating line on a board, from {@code start} to {@code end}.
 *
 * @param start where the edge begins
 * @param end   where it ends
 */
public record Edge(Point start, Point end) {

    /** The edge's length`(mm)`. */
    public double length() {
        return start.distanceTo(end);
    }

    /** The unit vector from start to end. */
    public Point direction() {
        return end.subtract(start).normalized();
    }

    /**
     * The unit normal pointing out of a counter-clockwise outline: the edge direction turned a
     * quarter turn clockwise, so the outline's inside stays on the left.
     */
    public Point outwardNormalCcw() {
        Point d = direction();
        // Mapping (dx, dy) to (dy, -dx) turns clockwise. For example, the bottom edge of a
        // counter-clockwise square runs along (1, 0) and gets (0, -1), pointing down and out.
        return new Point(d.y(), -d.x());
    }

    /** The point {@code fraction} of the way from start ({@code 0}) to end ({@code 1}). */
    public Point pointAt(double fraction) {
        // A fraction outside [0, 1] lands beyond the edge's ends.
        return Points.lerp(start, end, fraction);
    }
}
