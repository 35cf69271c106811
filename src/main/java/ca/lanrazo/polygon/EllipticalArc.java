package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Elliptical arc defined by center, semi-axes, rotation, start parameter,
 * and signed sweep. Positive sweep is counterclockwise (standard math convention).
 *
 * <p>When {@code a == b} and {@code rotation == 0}, this is a circular arc —
 * see {@link Arc} for the dedicated circular representation.
 *
 * <p><b>Parameter convention:</b> The start and sweep angles are parameters of
 * the unrotated ellipse; {@code rotation} is applied to the resulting point
 * afterwards.
 */
public record EllipticalArc(Point center, double a, double b, double rotation, double startAngle, double sweepAngle) {

    public EllipticalArc {
        Objects.requireNonNull(center, "center must not be null");
        if (a <= 0) throw new IllegalArgumentException("a must be > 0, got " + a);
        if (b <= 0) throw new IllegalArgumentException("b must be > 0, got " + b);
        // Sweep ranges over [-2π-ε, 2π+ε] excluding 0; its sign gives the direction.
        if (sweepAngle == 0) throw new IllegalArgumentException("sweepAngle must not be zero");
        if (Math.abs(sweepAngle) > 2 * Math.PI + GeometryUtil.EPSILON)
            throw new IllegalArgumentException("|sweepAngle| must not exceed 2*PI, got " + sweepAngle);
    }

    public static EllipticalArc full(Point center, double a, double b, double rotation) {
        return new EllipticalArc(center, a, b, rotation, 0, 2 * Math.PI);
    }

    public static EllipticalArc full(Point center, double a, double b) {
        return full(center, a, b, 0);
    }

    /**
     * Evaluates the point on the ellipse at the given angle (radians).
     */
    public Point pointAtAngle(double angle) {
        // Rotation is applied after evaluating the unrotated ellipse, so angles are parameter
        // angles, not polar angles.
        double cosR = Math.cos(rotation);
        double sinR = Math.sin(rotation);
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);
        return new Point(
                center.x() + a * cosA * cosR - b * sinA * sinR,
                center.y() + a * cosA * sinR + b * sinA * cosR
        );
    }

    public Point startPoint() {
        return pointAtAngle(startAngle);
    }

    public Point endPoint() {
        return pointAtAngle(startAngle + sweepAngle);
    }

    public Point midPoint() {
        return pointAtAngle(startAngle + sweepAngle / 2);
    }

    public boolean isCircular() {
        // Checks only the axes; rotation does not matter because a circle is unchanged by
        // rotation.
        return Math.abs(a - b) < GeometryUtil.EPSILON;
    }

    /**
     * Tessellates this arc into a polyline with a fixed number of segments.
     */
    public List<Point> tessellate(int segments) {
        if (segments < 1) throw new IllegalArgumentException("segments must be >= 1, got " + segments);
        List<Point> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double angle = startAngle + sweepAngle * ((double) i / segments);
            points.add(pointAtAngle(angle));
        }
        return points;
    }

    /**
     * Tessellates adaptively to stay within maxDeviation of the true arc.
     */
    public List<Point> tessellate(double maxDeviation) {
        if (maxDeviation <= 0) throw new IllegalArgumentException("maxDeviation must be > 0, got " + maxDeviation);
        // Sagitta of circular approximation: r * (1 - cos(stepAngle/2))
        // For flatness deviation d: stepAngle = 2 * acos(1 - d/maxRadius)
        double maxRadius = Math.max(a, b);
        // Cap deviation to maxRadius to keep the acos argument in range
        double tol = Math.min(maxDeviation, maxRadius);
        // Capping tol to maxRadius keeps 1 - tol/maxRadius in [0, 1), so acos is defined. Example:
        // r=10, d=0.1 gives step ≈ 0.283 rad.
        double stepAngle = 2 * Math.acos(1 - tol / maxRadius);
        // At least one segment; a full circle with that step needs 23 segments.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) / stepAngle));
        return tessellate(segments);
    }

    /**
     * Converts this arc to a fitted path within the given tolerance.
     */
    public PathFitter.FittedPath toFittedPath(double tolerance) {
        List<Point> raw = tessellate(tolerance / 4.0);
        return PathFitter.fit(raw, tolerance, false);
    }

    /**
     * Converts this arc to a {@link Polygon} within the given tolerance.
     *
     * <p>Requires a full ellipse ({@code |sweepAngle| = 2*PI}). The polygon
     * is built with {@link PathFitter#fitPolygon(List, double)}.
     *
     * @param tolerance maximum allowed deviation from the true ellipse
     * @return a polygon approximating the ellipse
     * @throws IllegalStateException if this is not a full ellipse
     */
    public Polygon toPolygon(double tolerance) {
        // The check allows EPSILON slack because full sweeps are built as exactly 2π but may pass
        // through arithmetic.
        if (Math.abs(Math.abs(sweepAngle) - 2 * Math.PI) > GeometryUtil.EPSILON) {
            throw new IllegalStateException("toPolygon requires a full ellipse (|sweepAngle| = 2*PI)");
        }
        List<Point> raw = tessellate(tolerance / 4.0);
        return PathFitter.fitPolygon(raw, tolerance);
    }
}
