package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.BufferOptions;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless geometry operations on paths — every method takes the path
 * (or path intermediates) as arguments.
 *
 * <p>Contains winding direction (shoelace + arc-area), distance-to-point
 * conversion, nearest-point search, length-aware uniform sampling,
 * polygon-based offsetting, and largest-offset selection.
 *
 * <p>Package-private. Not part of the public CAM API.
 */
final class PathGeometry {

    private static final Logger log = LoggerFactory.getLogger(PathGeometry.class);

    private PathGeometry() {}

    /**
     * Winding direction via shoelace formula plus arc contributions (each
     * arc adds or subtracts the area of its circular segment).
     *
     * <p>Sign convention: positive area = CCW (returns {@link WindingDirection#CCW}).
     * Does <b>not</b> check whether the path is closed — open paths return
     * whatever the area-sum yields.
     */
    static WindingDirection direction(List<PathSegment> segments) {
        double sum = 0.0;

        for (PathSegment segment : segments) {
            Point3D p1 = segment.start();
            Point3D p2 = segment.end();

            // Shoelace
            sum += p1.x() * p2.y() - p2.x() * p1.y();

            // Arc contribution: add/subtract circular segment area
            if (segment instanceof ArcSegment arc) {
                double r = arc.getRadius();
                double theta = arc.getSweepAngle();
                // Area between chord and arc: r=1, theta=pi gives (pi-0)/2, about 1.571, half the
                // unit circle.
                double segmentArea = r * r * (theta - Math.sin(theta)) / 2.0;
                // CCW arc adds positive area, CW arc subtracts
                sum += arc.isClockwise() ? -segmentArea : segmentArea;
            }
        }

        // Zero total area, as for a degenerate or empty path, is reported as CCW.
        return sum >= 0 ? WindingDirection.CCW : WindingDirection.CW;
    }

    /**
     * Linear-walk lookup of the segment containing {@code distance} from the
     * path start. Closed paths wrap distances ≥ pathLength via modulo;
     * distances are then clamped to [0, pathLength].
     *
     * @throws IllegalArgumentException if the path has no segments
     */
    static PathPoint pointAtDistance(Path path, double distance) {
        List<PathSegment> segments = path.getSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }

        double pathLength = path.getLength();
        double d = distance;

        // Handle wrapping for closed paths
        if (path.isClosed() && d >= pathLength) {
            // Wraps only at or past the length: on a closed path of length 10, d=12 becomes 2;
            // open paths are clamped instead.
            d = d % pathLength;
        }

        // Clamp distance
        d = Math.max(0, Math.min(d, pathLength));

        double cumulative = 0.0;
        for (int i = 0; i < segments.size(); i++) {
            PathSegment seg = segments.get(i);
            double segLength = seg.getLength();

            // The last segment always matches, so rounding drift in the running total can never
            // run past the end.
            if (cumulative + segLength >= d || i == segments.size() - 1) {
                // This is the segment containing the point
                double distIntoSeg = d - cumulative;
                // A zero-length segment maps to t=0 so there is no division by zero.
                double t = (segLength > 0) ? (distIntoSeg / segLength) : 0.0;
                t = Math.max(0, Math.min(1, t));

                // Stores the wrapped and clamped distance, not the caller's value.
                return new PathPoint(i, t, d);
            }
            cumulative += segLength;
        }

        // Fallback to end
        return new PathPoint(segments.size() - 1, 1.0, pathLength);
    }

    /**
     * Pure linear scan: each segment's closest parameter is computed,
     * squared 2D distance to {@code point} is compared, and the argmin is
     * wrapped as a {@link PathPoint}. Cost scales linearly with segment count.
     *
     * @throws IllegalArgumentException if the path has no segments or the
     *                                  point is null
     */
    static PathPoint closestPointTo(Path path, Point3D point) {
        List<PathSegment> segments = path.getSegments();
        if (segments.isEmpty() || point == null) {
            throw new IllegalArgumentException("Path and point cannot be null/empty");
        }

        // Pre-compute segment start distances once (avoids redundant iteration).
        double cumulativeDist = 0.0;
        List<Double> segmentStartDistances = new ArrayList<>();
        for (PathSegment segment : segments) {
            segmentStartDistances.add(cumulativeDist);
            cumulativeDist += segment.getLength();
        }

        double px = point.x();
        double py = point.y();

        int bestSegmentIndex = 0;
        double bestT = 0.0;
        double bestDistSq = Double.MAX_VALUE;

        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            double t = segment.getClosestParameter(point);

            Point3D closestPt = segment.getPointAt(t);
            double dx = closestPt.x() - px;
            double dy = closestPt.y() - py;
            double distSq = dx * dx + dy * dy;

            // Strict less-than keeps the earlier segment on ties, such as a shared vertex.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestSegmentIndex = i;
                bestT = t;
            }
        }

        PathSegment bestSegment = segments.get(bestSegmentIndex);
        double segmentStartDist = segmentStartDistances.get(bestSegmentIndex);
        // Assumes arc length grows linearly with t within a segment.
        double distanceFromStart = segmentStartDist + bestT * bestSegment.getLength();

        return new PathPoint(bestSegmentIndex, bestT, distanceFromStart);
    }

    /**
     * Uniform-by-length samples. Returns the start point for {@code n == 1}.
     * Closed paths space samples across {@code [0, length)} (the seam point
     * appears at most once); open paths space across {@code [0, length]}.
     */
    static List<PathPoint> distributePoints(Path path, int n) {
        if (n <= 0) return List.of();
        if (n == 1) return List.of(pointAtDistance(path, 0));

        List<PathPoint> points = new ArrayList<>();
        double len = path.getLength();

        // Closed paths divide by n so the seam is not sampled twice: length 10, n=4 gives 0, 2.5,
        // 5, 7.5; an open path gives 0, 3.33, 6.67, 10.
        int divisor = path.isClosed() ? n : (n - 1);
        for (int i = 0; i < n; i++) {
            points.add(pointAtDistance(path, len * i / divisor));
        }
        return points;
    }

    /**
     * Compute offset path(s) using {@link ca.lanrazo.polygon.PolygonSet}.
     * Concave shapes may yield multiple polygons; holes are preserved.
     *
     * <p>Returns 0, 1, or more paths depending on the geometry.
     *
     * @param path the open or closed source path
     * @param distance offset distance (positive=outward, negative=inward)
     * @param joinStyle corner join style (MITER, ROUND, BEVEL)
     * @return list of offset paths (possibly empty if collapsed, usually one)
     */
    static List<Path> offsetToMultiple(Path path, double distance, JoinStyle joinStyle) {
        List<PathSegment> segments = path.getSegments();
        if (segments.isEmpty()) {
            return List.of();
        }

        // Zero distance = return the path itself
        if (Math.abs(distance) < 0.0001) {
            return List.of(path);
        }

        PolygonSet offsetResult;

        if (path.isClosed()) {
            Polygon srcPolygon = PolygonConverter.toPolygon(path);
            if (srcPolygon == null) {
                return List.of();
            }

            // Ensure CCW for correct offset direction
            if (srcPolygon.isClockwise()) {
                srcPolygon = srcPolygon.reversed();
            }

            // Use library offset with configured join style.
            OffsetOptions offsetOpts = OffsetOptions.defaults()
                    .withJoinStyle(PolygonConverter.toLibPolygonJoin(joinStyle));

            offsetResult = new PolygonSet(srcPolygon).offset(distance, offsetOpts);
        } else {
            // Open source path — buffer around the polyline.
            List<Point> pts = PolygonConverter.toPointList(path, true);
            // A buffer needs at least one edge; fewer points return empty with no warning.
            if (pts.size() < 2) {
                return List.of();
            }
            offsetResult = PolygonSet.bufferPath(pts, distance, BufferOptions.defaults());
        }

        // Convert all polygons to paths (may be multiple for concave shapes)
        List<Path> resultPaths = PolygonConverter.toPaths(offsetResult, path.getName() + "_offset");

        // Warn if offset collapsed the path entirely
        if (resultPaths.isEmpty() && Math.abs(distance) > 0.0001) {
            log.warn("Offset collapsed: path '{}' (length: {}mm) with offset {}mm resulted in empty output. " +
                    "This typically means the offset distance exceeds half the path width.",
                    path.getName(),
                    String.format("%.2f", path.getLength()),
                    String.format("%.4f", distance));
        }

        return resultPaths;
    }

    /**
     * Largest contour from {@link #offsetToMultiple} by total length, or
     * null if offset collapses the path entirely.
     */
    static @Nullable Path largestOffset(Path path, double distance, JoinStyle joinStyle) {
        List<Path> offsetPaths = offsetToMultiple(path, distance, joinStyle);
        if (offsetPaths.isEmpty()) {
            return null;
        }
        // On equal lengths, whichever path max keeps is returned.
        return offsetPaths.stream()
                .max((p1, p2) -> Double.compare(p1.getLength(), p2.getLength()))
                .orElse(null);
    }
}
