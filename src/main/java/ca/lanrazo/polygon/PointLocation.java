package ca.lanrazo.polygon;

/**
 * Topological classification of a point relative to a closed polygon region.
 *
 * <p>{@code INSIDE} and {@code OUTSIDE} are the two-way classification
 * produced by a winding-number test (see {@link Polygon#isInside(Point)}
 * and {@link Polygon#isInside(Point, FillRule)}). The
 * {@link Polygon#contains(Point)} / {@link Polygon#contains(Point, FillRule)}
 * test adds {@code ON_EDGE} as a third state for points lying on the
 * polygon boundary.
 */
public enum PointLocation {

    /** The point lies strictly inside the polygon's filled region. */
    INSIDE,

    /** The point lies strictly outside the polygon's filled region. */
    OUTSIDE,

    /** The point lies on a polygon edge. */
    ON_EDGE
}
