package ca.lanrazo.cam.loader.dxf;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.EllipticalArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * Converts geometric DXF entity types that consist of a single shape (LINE, CIRCLE,
 * ARC, ELLIPSE) into {@link Path} objects containing the corresponding
 * {@link LineSegment} or {@link ArcSegment} instances.
 *
 * <p>Ellipse geometry is delegated to {@code ca.lanrazo.polygon} so that complex
 * elliptic sweep angles and rotations are handled correctly.
 */
@SuppressWarnings("PMD.TooManyMethods")
final class DxfShapeConverter {

    private static final double CURVE_TOLERANCE = 0.01;

    private final DxfScaler scaler;

    DxfShapeConverter(DxfScaler scaler) {
        this.scaler = scaler;
    }

    /**
     * Converts a LINE entity to a {@link LineSegment}.
     *
     * @param entity the DXF LINE entity carrying start (codes 10/20) and end (codes 11/21) coordinates.
     * @return the line segment connecting the two endpoints after scaling.
     */
    LineSegment processLine(DXFParser.DXFEntity entity) {
        double x1 = scaler.scale(entity.getDouble(10, 0));
        double y1 = scaler.scale(entity.getDouble(20, 0));
        double x2 = scaler.scale(entity.getDouble(11, 0));
        double y2 = scaler.scale(entity.getDouble(21, 0));
        return new LineSegment(new Point3D(x1, y1, 0), new Point3D(x2, y2, 0));
    }

    /**
     * Converts a CIRCLE entity into a closed {@link Path} made of two counter-clockwise
     * {@link ArcSegment}s that together form a full circle.
     * The right-hand point ({@code center + (radius, 0)}) is the start; the left-hand point
     * is the midpoint. Does nothing if the scaled radius is zero or negative.
     *
     * @param entity the DXF CIRCLE entity carrying centre coordinates (codes 10/20) and
     *               radius (code 40).
     * @param paths the accumulator list to which the resulting path is appended.
     */
    void processCircle(DXFParser.DXFEntity entity, List<Path> paths) {
        double cx = scaler.scale(entity.getDouble(10, 0));
        double cy = scaler.scale(entity.getDouble(20, 0));
        double r = scaler.scale(entity.getDouble(40, 0));

        // The scale factor can be zero or negative, and either case skips the circle as well.
        if (r <= 0) {
            return;
        }

        Point3D center = new Point3D(cx, cy, 0);

        // Create full circle as two half-circle arcs
        // Start at (cx + r, cy), go counter-clockwise to (cx - r, cy), then back to start
        Point3D right = new Point3D(cx + r, cy, 0);
        Point3D left = new Point3D(cx - r, cy, 0);

        List<PathSegment> segments = List.of(
            new ArcSegment(right, left, center, false), // CCW from right to left (top half)
            new ArcSegment(left, right, center, false)  // CCW from left to right (bottom half)
        );

        paths.add(new BasePath(null, segments, true));
    }

    /**
     * Converts an ARC entity into an open {@link Path} containing a single {@link ArcSegment}.
     *
     * <p>Start and end angles are normalised to {@code [0, 2π)}, and the end angle is advanced by a full
     * rotation when it is less than or equal to the start angle, ensuring a positive sweep.
     * Does nothing if the scaled radius is zero or negative.
     *
     * @param entity the DXF ARC entity carrying centre coordinates (codes 10/20), radius (code 40),
     *               and start/end angles in degrees (codes 50/51).
     * @param paths the accumulator list to which the resulting path is appended.
     */
    void processArc(DXFParser.DXFEntity entity, List<Path> paths) {
        double cx = scaler.scale(entity.getDouble(10, 0));
        double cy = scaler.scale(entity.getDouble(20, 0));
        double r = scaler.scale(entity.getDouble(40, 0));
        double startAngleDeg = entity.getDouble(50, 0);
        double endAngleDeg = entity.getDouble(51, 0);

        // Angles are read in degrees and are not scaled, since they are not lengths.
        double startRadians = DxfScaler.normalizeAngle(Math.toRadians(startAngleDeg));
        double endRadians = DxfScaler.normalizeAngle(Math.toRadians(endAngleDeg));

        if (r <= 0) {
            return;
        }

        // Ensure a positive (counter-clockwise) sweep
        if (endRadians <= startRadians) {
            endRadians += Math.PI * 2;
        }

        Point3D center = new Point3D(cx, cy, 0);
        Point3D start = new Point3D(cx + r * Math.cos(startRadians), cy + r * Math.sin(startRadians), 0);
        Point3D end = new Point3D(cx + r * Math.cos(endRadians), cy + r * Math.sin(endRadians), 0);

        // DXF arcs always run counter-clockwise
        boolean clockwise = false;

        ArcSegment segment = new ArcSegment(start, end, center, clockwise);

        List<PathSegment> segments = List.of(segment);
        paths.add(new BasePath(null, segments, false));
    }

    /**
     * Converts an ELLIPSE entity to a {@link Path}, fitting it at {@link #CURVE_TOLERANCE}.
     * Full ellipses (start parameter ≈ 0 and parameter range ≈ 2π) are added as a closed
     * polygon fit; other ranges are fitted as an open
     * {@link ca.lanrazo.polygon.EllipticalArc} path. Does nothing if the major-axis length is
     * zero or negative.
     *
     * @param entity    the DXF ELLIPSE entity carrying centre (codes 10/20), major-axis endpoint
     *                  relative to the centre (codes 11/21), ratio of minor to major axis (code 40),
     *                  and start/end parameter angles in radians (codes 41/42).
     * @param paths     the accumulator list to which the resulting path is appended.
     */
    void processEllipse(DXFParser.DXFEntity entity, List<Path> paths) {
        double cx = scaler.scale(entity.getDouble(10, 0));
        double cy = scaler.scale(entity.getDouble(20, 0));
        double majorEndpointX = scaler.scale(entity.getDouble(11, 0));
        double majorEndpointY = scaler.scale(entity.getDouble(21, 0));
        // When group 40 is missing the ratio defaults to 1, giving a circle.
        double minorRatio = entity.getDouble(40, 1.0);
        double startParam = entity.getDouble(41, 0.0);
        // A missing end parameter defaults to 2π, so an entity carrying only centre and axis is
        // read as a full ellipse.
        double endParam = entity.getDouble(42, 2.0 * Math.PI);

        double majorRadius = Math.hypot(majorEndpointX, majorEndpointY);
        // The rotation is taken from the direction of the major-axis vector, which is relative to
        // the centre and so is not offset by cx, cy.
        double rotation = Math.atan2(majorEndpointY, majorEndpointX);
        double minorRadius = majorRadius * minorRatio;

        if (majorRadius <= 0) {
            return;
        }

        Point center = new Point(cx, cy);
        // Only a full turn that also starts at 0 is taken as full; a full turn from another start
        // parameter goes through the open-arc branch.
        boolean isFullEllipse = Math.abs((endParam - startParam) - 2.0 * Math.PI) < 1e-4
                && Math.abs(startParam) < 1e-4;

        if (isFullEllipse) {
            addFullEllipse(paths, center, majorRadius, minorRadius, rotation);
        } else {
            double sweepAngle = endParam - startParam;
            // A wrapped range such as start 5.5 and end 1.0 becomes a sweep of about 1.78 rad
            // rather than a negative sweep.
            if (sweepAngle < 0) {
                sweepAngle += 2.0 * Math.PI;
            }

            EllipticalArc ea = new EllipticalArc(center, majorRadius, minorRadius, rotation, startParam, sweepAngle);
            List<PathSegment> segments = PolygonConverter.toPathSegments(ea.toFittedPath(CURVE_TOLERANCE), false);
            paths.add(new BasePath(null, segments, false));
        }
    }

    private static void addFullEllipse(List<Path> paths, Point center,
            double majorRadius, double minorRadius, double rotation) {
        EllipticalArc ea = EllipticalArc.full(center, majorRadius, minorRadius, rotation);
        Polygon poly = ea.toPolygon(CURVE_TOLERANCE);
        Path ellipsePath = PolygonConverter.toPath(poly, null);
        // PolygonConverter.toPath may return null here, and then no path is added.
        if (ellipsePath != null) {
            paths.add(ellipsePath);
        }
    }
}
