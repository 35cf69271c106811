package ca.lanrazo.cam.geometry.validation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.PathIntersector;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Static validator for {@link Path} instances. No state; all public methods are pure.
 *
 * <p>Self-intersection reuses {@link PathIntersector#selfIntersections(Polygon)} via
 * {@link PolygonConverter}.
 */
@Immutable
public final class PathValidator {

    /**
     * Static-only utility; never instantiated.
     */
    private PathValidator() {
    }

    /**
     * Analytic self-intersection test. Reuses
     * {@link PathIntersector#selfIntersections(Polygon)} by converting the Path
     * via {@link PolygonConverter}.
     *
     * @param path the path to test; may be {@code null}
     * @return {@code false} for {@code null} / empty / fewer-than-2-segment paths
     *         (degenerate input is not self-intersecting); otherwise whether
     *         {@link PathIntersector#selfIntersections} finds any intersection
     */
    public static boolean isSelfIntersecting(Path path) {
        if (path == null) {
            return false;
        }
        List<PathSegment> segs = path.getSegments();
        if (segs == null || segs.size() < 2) {
            return false;
        }
        // Closed paths go through the polygon form, where the closing edge takes part in the
        // intersection test.
        if (path.isClosed()) {
            Polygon polygon = PolygonConverter.toPolygon(path);
            // A converted polygon with fewer than two points cannot intersect itself, so it is
            // reported as not self-intersecting.
            if (polygon == null || polygon.size() < 2) {
                return false;
            }
            return !PathIntersector.selfIntersections(polygon).isEmpty();
        }
        // Open path: test the fitted open geometry instead of a closed polygon; at least 3 points are required.
        PathFitter.FittedPath fitted = PolygonConverter.toFittedPath(path);
        // Fewer than three fitted points cannot cross themselves, so the fitted path is treated as
        // not self-intersecting.
        if (fitted == null || fitted.size() < 3) {
            return false;
        }
        return !PathIntersector.selfIntersections(fitted).isEmpty();
    }

    /**
     * Returns a list of human-readable validation error messages for the given path:
     * zero-length segments, segment-to-segment connectivity, closure and self-intersection.
     * Empty list = valid.
     *
     * @param path the path to validate; may be {@code null}
     * @return list of error messages (empty for a valid path)
     */
    public static List<String> validate(Path path) {
        List<String> errors = new ArrayList<>();
        if (path == null) {
            errors.add("Path cannot be null");
            return errors;
        }

        List<PathSegment> segs = path.getSegments();
        // Null and empty segment lists stop validation early, so the later checks can index
        // segs.get(0) safely.
        if (segs == null || segs.isEmpty()) {
            errors.add("Path must have at least one segment");
            return errors;
        }

        // Errors keep their order: connectivity and zero-length first, then closure, then
        // self-intersection.
        checkSegmentConnectivity(segs, errors);
        checkClosure(path, segs, errors);
        if (isSelfIntersecting(path)) {
            errors.add("Path is self-intersecting");
        }
        return errors;
    }

    /**
     * Uses exact equals on points with no tolerance, so endpoints that differ by rounding are
     * reported as disconnected.
     */
    private static void checkSegmentConnectivity(List<PathSegment> segs, List<String> errors) {
        for (int i = 0; i < segs.size(); i++) {
            PathSegment seg = segs.get(i);
            if (seg.start().equals(seg.end())) {
                errors.add("Segment " + i + " has zero length");
            }
            // The last segment has no successor; wrap-around to the first segment is checked in
            // checkClosure.
            if (i < segs.size() - 1) {
                PathSegment next = segs.get(i + 1);
                if (!seg.end().equals(next.start())) {
                    errors.add("Segment " + i + " end does not connect to segment " + (i + 1) + " start");
                }
            }
        }
    }

    private static void checkClosure(Path path, List<PathSegment> segs, List<String> errors) {
        // A single-segment closed path is not checked here; its start and end may differ without
        // an error.
        if (!path.isClosed() || segs.size() <= 1) {
            return;
        }
        PathSegment lastSeg = segs.get(segs.size() - 1);
        PathSegment firstSeg = segs.get(0);
        if (!lastSeg.end().equals(firstSeg.start())) {
            errors.add("Closed path: last segment does not connect back to first segment");
        }
    }

    /** Convenience: {@code true} when {@link #validate(Path)} returns an empty list. */
    public static boolean isValid(Path path) {
        return validate(path).isEmpty();
    }
}
