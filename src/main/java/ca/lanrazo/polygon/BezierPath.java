package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A builder for cubic Bezier paths — a chain of {@link CubicBezier} curves
 * with SVG-style resolution of smooth (inferred) control points
 * and offset-based control point commands.
 *
 * <h2>Tessellation</h2>
 * <p>{@link #toPoints(int)} and {@link #toPoints(double)} produce a sampled
 * point list from the Bezier curves. To feed those points through
 * {@link PathFitter} for arc/line fitting, use {@link #toFittedPath(double)}.
 *
 * @see CubicBezier
 */
public final class BezierPath {

    private final Point start;
    private final List<CubicBezier> curves;

    /**
     * Create a new Bezier path at the given starting point.
     *
     * @param start the initial point
     */
    public BezierPath(Point start) {
        this.start = Objects.requireNonNull(start, "start must not be null");
        this.curves = new ArrayList<>();
    }

    /**
     * Returns the current tip position — the start point if
     * no curves have been added, otherwise the end of the last curve.
     */
    public Point currentPosition() {
        // Each new curve starts here, so the curves always join end to end.
        return curves.isEmpty() ? start : curves.getLast().p3();
    }

    /**
     * Add a cubic Bezier curve with absolute coordinates,
     * connecting from the current position.
     * @return this for chaining
     */
    public BezierPath cubicTo(Point cp1, Point cp2, Point end) {
        Objects.requireNonNull(cp1, "cp1 must not be null");
        Objects.requireNonNull(cp2, "cp2 must not be null");
        Objects.requireNonNull(end, "end must not be null");
        curves.add(new CubicBezier(currentPosition(), cp1, cp2, end));
        return this;
    }

    /**
     * Add a cubic Bezier curve connecting from the current position.
     *
     * <p>The first control point is an offset from the current position,
     * the second control point is an offset from the end point, and the
     * end point is absolute.
     *
     * @return this for chaining
     */
    public BezierPath cubicTo(double dx1, double dy1, double dx2, double dy2,
                              double x, double y) {
        Point pos = currentPosition();
        // cp1 is relative to the start and cp2 is relative to the end, unlike SVG's relative form
        // where all points are offsets from the start.
        Point cp1 = new Point(pos.x() + dx1, pos.y() + dy1);
        Point end = new Point(x, y);
        Point cp2 = new Point(x + dx2, y + dy2);
        return cubicTo(cp1, cp2, end);
    }

    /**
     * Add a smooth cubic Bezier with absolute coordinates.
     *
     * <p>The first control point is the reflection of the previous curve's
     * second control point about the current position.
     *
     * @return this for chaining
     * @throws IllegalStateException if no previous curve exists
     */
    public BezierPath smoothCubicTo(Point cp2, Point end) {
        // There is no previous second control point to reflect until one curve exists.
        if (curves.isEmpty()) {
            throw new IllegalStateException(
                    "smoothCubicTo requires a previous curve");
        }
        Objects.requireNonNull(cp2, "cp2 must not be null");
        Objects.requireNonNull(end, "end must not be null");
        return cubicTo(reflectedControlPoint(), cp2, end);
    }

    /**
     * Add a smooth cubic Bezier whose second control point is an offset
     * from the absolute end point.
     *
     * <p>The first control point is the reflection of the previous curve's
     * second control point about the current position.
     *
     * @return this for chaining
     * @throws IllegalStateException if no previous curve exists
     */
    public BezierPath smoothCubicTo(double dx2, double dy2,
                                    double x, double y) {
        // This check is repeated here so it runs before any points are built.
        if (curves.isEmpty()) {
            throw new IllegalStateException(
                    "smoothCubicTo requires a previous curve");
        }
        Point end = new Point(x, y);
        Point cp2 = new Point(x + dx2, y + dy2);
        return smoothCubicTo(cp2, end);
    }

    /**
     * Returns the individual Bezier segments added to this path.
     * The returned list is unmodifiable.
     */
    public List<CubicBezier> curves() {
        return Collections.unmodifiableList(curves);
    }

    // ================================================================
    // Tessellation
    // ================================================================

    /**
     * Tessellate all curves with uniform parameter sampling,
     * joining them seamlessly (each segment's start is deduplicated
     * against the previous segment's end).
     *
     * @param segmentsPerCurve number of linear segments per Bezier curve
     * @return list of tessellated points
     */
    public List<Point> toPoints(int segmentsPerCurve) {
        if (curves.isEmpty()) {
            // With no curves the path is just its start point, so the result is never empty.
            return List.of(start);
        }
        List<Point> points = new ArrayList<>();
        for (int c = 0; c < curves.size(); c++) {
            List<Point> curvePoints = curves.get(c).tessellate(segmentsPerCurve);
            // skip the first point of each segment after the first
            // (it equals the last point of the previous segment)
            int startIdx = c == 0 ? 0 : 1;
            for (int i = startIdx; i < curvePoints.size(); i++) {
                points.add(curvePoints.get(i));
            }
        }
        return points;
    }

    /**
     * Tessellate all curves adaptively by max deviation,
     * joining them seamlessly.
     *
     * @param maxDeviation max allowed perpendicular deviation
     * @return list of tessellated points
     */
    public List<Point> toPoints(double maxDeviation) {
        if (curves.isEmpty()) {
            return List.of(start);
        }
        List<Point> points = new ArrayList<>();
        for (int c = 0; c < curves.size(); c++) {
            // Each curve chooses its own sample count, but the seam is deduplicated the same way
            // as in the uniform version.
            List<Point> curvePoints = curves.get(c).tessellate(maxDeviation);
            int startIdx = c == 0 ? 0 : 1;
            for (int i = startIdx; i < curvePoints.size(); i++) {
                points.add(curvePoints.get(i));
            }
        }
        return points;
    }

    /**
     * Convert this Bezier path into a {@link PathFitter.FittedPath}
     * by tessellating to a tolerance-acceptable number of linear points
     * and feeding them into PathFitter's recursive split-and-fit pipeline.
     *
     * @param tolerance max allowed perpendicular deviation
     * @return a stitched, simplified fitted path
     */
    public PathFitter.FittedPath toFittedPath(double tolerance) {
        // A quarter of the tolerance goes to sampling so the fitter has the rest of the budget for
        // its own error.
        List<Point> points = toPoints(tolerance / 4);
        return PathFitter.fit(points, tolerance, false);
    }

    // ================================================================
    // Internals
    // ================================================================

    /**
     * Compute the reflected first control point for a smooth cubic command.
     * Reflects the previous curve's second control point about the
     * current position: {@code cp1 = 2 * currentPos - prev.p2()}.
     */
    private Point reflectedControlPoint() {
        CubicBezier prev = curves.getLast();
        return new Point(
                2 * prev.p3().x() - prev.p2().x(),
                2 * prev.p3().y() - prev.p2().y());
    }
}
