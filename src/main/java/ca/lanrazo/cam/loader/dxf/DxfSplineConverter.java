package ca.lanrazo.cam.loader.dxf;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.BSpline;
import ca.lanrazo.polygon.Nurbs;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Converts DXF SPLINE entities into polygon-fitted {@link Path} objects.
 *
 * <p>Both B-Splines and NURBS are handled: when no per-control-point weights are present the
 * curve is evaluated as a {@link BSpline}; when non-unity weights are detected it is promoted
 * to a {@link Nurbs}. A clamped knot vector is synthesised when the file's knot vector is
 * missing or does not match the expected length.
 */
final class DxfSplineConverter {

    private static final double CURVE_TOLERANCE = 0.01;

    private final DxfScaler scaler;

    DxfSplineConverter(DxfScaler scaler) {
        this.scaler = scaler;
    }

    /**
     * Represents parsed SPLINE entity data consisting of control points, knots, and weights.
     */
    private record SplineData(List<double[]> controlPoints, List<Double> knots, List<Double> weights) {
    }

    /**
     * Reads SPLINE geometry and fits it using B-Splines or NURBS at {@link #CURVE_TOLERANCE},
     * merging the resulting segments into a single {@link BasePath}.
     *
     * <p>Control points are built from repeated group-10/20 (X/Y) values. If the control-point
     * count does not exceed the degree, or if the degree is ≤ 1, the points are connected
     * linearly instead. The closed-flag bit (bit 0 of group code 70) is read directly.
     *
     * @param entity the DXF SPLINE {@link DXFParser.DXFEntity} to process.
     * @param paths the accumulator list to which the resulting path is appended.
     */
    void processSpline(DXFParser.DXFEntity entity, List<Path> paths) {
        SplineData data = parseSplineData(entity);
        if (data.controlPoints().size() < 2) {
            return;
        }

        // When group 71 is missing the degree defaults to 3, which is cubic.
        int degree = entity.getInt(71, 3);
        boolean closed = (entity.getInt(70, 0) & 1) != 0;
        // A spline needs more control points than its degree; a degree 3 spline with 3 points is
        // therefore drawn as straight lines.
        List<PathSegment> segments = (degree > 1 && data.controlPoints().size() > degree)
                ? fitSpline(data, degree)
                : buildLinearSegments(data.controlPoints(), closed);
        // On the fitted branch the closed flag only marks the path; no closing segment is added
        // here.
        paths.add(new BasePath(null, segments, closed));
    }

    /**
     * Parses SPLINE control point, knot, and weight data from a DXF entity.
     */
    private SplineData parseSplineData(DXFParser.DXFEntity entity) {
        List<double[]> controlPoints = new ArrayList<>();
        List<Double> knots = new ArrayList<>();
        List<Double> weights = new ArrayList<>();

        for (Map.Entry<Integer, String> attr : entity.getOrderedAttributes()) {
            int code = attr.getKey();
            Double parsed = tryParse(attr.getValue());
            if (parsed == null) {
                continue;
            }
            if (code == 10) {
                // Each group 10 starts a new control point with Y set to 0 until a group 20
                // follows it.
                controlPoints.add(new double[]{scaler.scale(parsed), 0});
            } else if (code == 20 && !controlPoints.isEmpty()) {
                controlPoints.get(controlPoints.size() - 1)[1] = scaler.scale(parsed);
            } else if (code == 40) {
                // Knots and weights are kept unscaled because they are parameters, not lengths.
                knots.add(parsed);
            } else if (code == 41) {
                weights.add(parsed);
            }
        }

        return new SplineData(controlPoints, knots, weights);
    }

    @Nullable
    private static Double tryParse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Builds {@link LineSegment}s connecting successive control points directly.
     *
     * <p>Used when the degree is ≤ 1 or there are too few control points for a spline fit; the caller
     * passes {@code closed} so a closing segment is appended when the spline itself signals
     * closure and there are enough points to form a triangle.
     *
     * @param controlPoints ordered list of {@code [x, y]} control point coordinates.
     * @param closed {@code true} to add a closing segment from the last to the first point.
     * @return list of consecutive line segments forming an open or closed polyline.
     */
    private static List<PathSegment> buildLinearSegments(List<double[]> controlPoints, boolean closed) {
        List<PathSegment> segments = new ArrayList<>();
        for (int i = 0; i < controlPoints.size() - 1; i++) {
            double[] p1 = controlPoints.get(i);
            double[] p2 = controlPoints.get(i + 1);
            segments.add(new LineSegment(new Point3D(p1[0], p1[1], 0), new Point3D(p2[0], p2[1], 0)));
        }
        // A closing edge on two points would only retrace the single existing edge, so it needs at
        // least three.
        if (closed && controlPoints.size() > 2) {
            double[] pLast = controlPoints.get(controlPoints.size() - 1);
            double[] pFirst = controlPoints.get(0);
            segments.add(new LineSegment(new Point3D(pLast[0], pLast[1], 0), new Point3D(pFirst[0], pFirst[1], 0)));
        }
        return segments;
    }

    /**
     * Fits a B-Spline or NURBS using the {@code ca.lanrazo.polygon} module and converts the result
     * to a flat list of {@link PathSegment}s via {@link PolygonConverter}.
     *
     * <p>When non-unity weights are present for every control point the call is dispatched to
     * {@link #makeNurbs}; otherwise to {@link #makeBSpline}. In both cases the knot vector is used
     * directly when {@code knots.size() == controlPoints.size() + degree + 1}; otherwise a clamped
     * vector is synthesised by {@link Nurbs#clamped} or {@link BSpline#clamped}.
     * Fitting tolerance is {@link #CURVE_TOLERANCE} (0.01 mm).
     *
     * @param data parsed SPLINE entity data containing control points, knots, and optional weights.
     * @param degree the spline degree.
     * @return list of path segments approximating the spline.
     */
    private static List<PathSegment> fitSpline(SplineData data, int degree) {
        List<Point> pts = new ArrayList<>(data.controlPoints().size());
        for (double[] cp : data.controlPoints()) {
            pts.add(new Point(cp[0], cp[1]));
        }

        // Weights are used only when there is one per control point and at least one differs from
        // 1; all-unity weights give the same curve as a plain B-spline.
        boolean hasWeights = !data.weights().isEmpty()
                && data.weights().size() == data.controlPoints().size()
                && data.weights().stream().anyMatch(w -> Math.abs(w - 1.0) > 1e-10);

        PathFitter.FittedPath fitted = hasWeights
                ? makeNurbs(data, degree, pts)
                : makeBSpline(data, degree, pts);

        return new ArrayList<>(PolygonConverter.toPathSegments(fitted, false));
    }

    /**
     * Fits a NURBS curve, using the provided knot vector when its length matches the expected
     * size ({@code controlPoints.size() + degree + 1}), otherwise synthesising a clamped
     * knot vector via {@link Nurbs#clamped}.
     */
    private static PathFitter.FittedPath makeNurbs(SplineData data, int degree, List<Point> pts) {
        boolean hasKnots = knotsMatch(data, degree);
        Nurbs nurbs = hasKnots
                ? new Nurbs(degree, pts, data.weights(), data.knots())
                : Nurbs.clamped(degree, pts, data.weights());
        return nurbs.toFittedPath(CURVE_TOLERANCE);
    }

    /**
     * Fits a non-rational B-Spline, using the provided knot vector when its length matches the
     * expected size ({@code controlPoints.size() + degree + 1}), otherwise synthesising a clamped
     * knot vector via {@link BSpline#clamped}.
     */
    private static PathFitter.FittedPath makeBSpline(SplineData data, int degree, List<Point> pts) {
        boolean hasKnots = knotsMatch(data, degree);
        BSpline bspline = hasKnots
                ? new BSpline(degree, pts, data.knots())
                : BSpline.clamped(degree, pts);
        return bspline.toFittedPath(CURVE_TOLERANCE);
    }

    private static boolean knotsMatch(SplineData data, int degree) {
        // The valid knot count is control points plus degree plus one; for example 6 points at
        // degree 3 need 10 knots.
        return !data.knots().isEmpty() && data.knots().size() == data.controlPoints().size() + degree + 1;
    }
}
