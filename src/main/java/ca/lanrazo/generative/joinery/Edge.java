package ca.lanrazo.generative.joinery;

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
        return Math.hypot(end.x() - start.x(), end.y() - start.y());
    }

    /** The unit vector from start to end. */
    public Point direction() {
        double len = length();
        return new Point((end.x() - start.x()) / len, (end.y() - start.y()) / len);
    }

    /**
     * The unit normal pointing out of a counter-clockwise outline: the edge direction turned a
     * quarter turn clockwise, so the outline's inside stays on the left.
     */
    public Point outwardNormalCcw() {
        Point d = direction();
        return new Point(d.y(), -d.x());
    }

    /** The point {@code fraction} of the way from start ({@code 0}) to end ({@code 1}). */
    public Point pointAt(double fraction) {
        return new Point(start.x() + (end.x() - start.x()) * fraction,
                start.y() + (end.y() - start.y()) * fraction);
    }
}
