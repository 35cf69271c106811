package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.CircleFit;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Simplifies path segments by detecting and consolidating geometric patterns:
 * consecutive collinear lines (via Ramer-Douglas-Peucker) and adjacent
 * same-direction arcs (via Kasa circle fit).
 */
final class PathSegmentSimplifier {

    /** Maximum deviation (mm) allowed when simplifying with RDP or detecting arcs */
    private static final double SIMPLIFY_TOLERANCE = 0.01;

    private PathSegmentSimplifier() {}

    /**
     * Simplifies a BasePath by consolidating consecutive lines and arcs.
     * Returns the original path unchanged if no simplification is possible.
     */
    static BasePath simplify(BasePath path) {
        List<PathSegment> segments = path.getSegments();
        // Fewer than three segments cannot shrink further in a useful way, so the path is returned
        // as is.
        if (segments.size() < 3) return path;

        // Arc paths go through a separate route so arcs are never flattened into the line fitter's
        // points.
        if (hasArcs(segments)) {
            return simplifyWithArcs(path);
        }
        return simplifyLineOnly(path);
    }

    private static boolean hasArcs(List<PathSegment> segments) {
        for (PathSegment seg : segments) {
            if (seg instanceof ArcSegment) return true;
        }
        return false;
    }

    // --- Line-only simplification (RDP) ---

    private static BasePath simplifyLineOnly(BasePath path) {
        List<PathSegment> segments = path.getSegments();
        boolean closed = path.isClosed();

        List<Point> points = new ArrayList<>(segments.size() + 1);
        // A closed path repeats its first start as the last end, so only start points are
        // collected; an open path needs the extra final end point.
        if (closed) {
            for (PathSegment seg : segments) {
                points.add(seg.start());
            }
        } else {
            points.add(segments.get(0).start());
            for (PathSegment seg : segments) {
                points.add(seg.end());
            }
        }

        // The closed flag lets the fitter treat the last point as joined back to the first.
        PathFitter.FittedPath fitted = PathFitter.fit(points, SIMPLIFY_TOLERANCE, closed);
        List<PathSegment> optimized = PolygonConverter.toPathSegments(fitted, closed);

        // The fitted result is kept only if it has strictly fewer segments; a tie or a larger
        // count returns the original path.
        if (optimized.size() >= segments.size()) return path;
        return path.withSegments(optimized);
    }

    // --- Arc-aware simplification ---

    private static BasePath simplifyWithArcs(BasePath path) {
        List<PathSegment> segments = path.getSegments();

        // Arcs are merged first so that each line run between the surviving arcs is simplified on
        // its own.
        List<PathSegment> consolidated = consolidateArcs(segments);
        List<PathSegment> result = new ArrayList<>();
        List<PathSegment> lineRun = new ArrayList<>();

        // Lines are buffered until an arc or the end of the list, so each arc keeps its exact
        // position and endpoints.
        for (PathSegment seg : consolidated) {
            if (seg instanceof ArcSegment) {
                if (!lineRun.isEmpty()) {
                    result.addAll(simplifyLineRun(lineRun));
                    lineRun.clear();
                }
                result.add(seg);
            } else {
                lineRun.add(seg);
            }
        }
        if (!lineRun.isEmpty()) {
            result.addAll(simplifyLineRun(lineRun));
        }

        // Only a strict reduction of the overall segment count rebuilds the path.
        if (result.size() >= segments.size()) return path;
        return path.withSegments(result);
    }

    /**
     * Finds runs of consecutive same-direction arcs with compatible radii and
     * merges each run into a single arc via circle fitting.
     */
    private static List<PathSegment> consolidateArcs(List<PathSegment> segments) {
        List<PathSegment> result = new ArrayList<>();
        int i = 0;
        while (i < segments.size()) {
            if (!(segments.get(i) instanceof ArcSegment)) {
                result.add(segments.get(i));
                i++;
                continue;
            }

            // runEnd is exclusive and always greater than i, so the loop always advances.
            int runEnd = findArcRunEnd(segments, i);
            appendArcRun(segments, i, runEnd, result);
            i = runEnd;
        }
        return result;
    }

    /** Finds the exclusive end index of a run of consecutive same-direction arcs. */
    private static int findArcRunEnd(List<PathSegment> segments, int i) {
        ArcSegment firstArc = (ArcSegment) segments.get(i);
        int runEnd = i + 1;
        // Each arc is compared with its immediate predecessor, not with the first arc, so radii
        // can drift along a run as long as each adjacent pair stays under 2:1.
        while (runEnd < segments.size()
                && segments.get(runEnd) instanceof ArcSegment nextArc
                && nextArc.isClockwise() == firstArc.isClockwise()
                && areCompatibleArcs((ArcSegment) segments.get(runEnd - 1), nextArc)) {
            runEnd++;
        }
        return runEnd;
    }

    /** Merges if the run has enough arcs and total sweep is within limits. */
    private static void appendArcRun(List<PathSegment> segments, int i, int runEnd,
            List<PathSegment> result) {
        // Runs sweeping more than PI in total are left unmerged
        double totalSweep = 0;
        // A run of one arc has nothing to merge and is copied unchanged.
        if (runEnd - i < 2) {
            result.add(segments.get(i));
            return;
        }
        for (int j = i; j < runEnd; j++) {
            totalSweep += ((ArcSegment) segments.get(j)).getSweepAngle();
        }
        // The sweep limit is checked before fitting, so runs sweeping more than PI are never
        // passed to the circle fit and stay as separate arcs.
        ArcSegment merged = totalSweep > Math.PI ? null : tryMergeArcRun(segments, i, runEnd);
        if (merged != null) {
            result.add(merged);
        } else {
            for (int j = i; j < runEnd; j++) {
                result.add(segments.get(j));
            }
        }
    }

    /**
     * Attempts to fit a single arc to the run of arcs from segments[start]
     * to segments[end-1]. Returns null if the points are not within tolerance
     * of a circular arc.
     */
    @javax.annotation.Nullable
    private static ArcSegment tryMergeArcRun(List<PathSegment> segments, int start, int end) {
        // The fit uses only arc endpoints, one start plus every end; each arc's own center and
        // radius must then match the fitted circle.
        List<Point> points = new ArrayList<>();
        points.add(segments.get(start).start());
        for (int j = start; j < end; j++) {
            points.add(segments.get(j).end());
        }

        try {
            CircleFit.Result fit = CircleFit.fitKasa(points);

            double maxDev = 0;
            for (Point p : points) {
                double dist = Math.hypot(p.x() - fit.center().x(), p.y() - fit.center().y());
                maxDev = Math.max(maxDev, Math.abs(dist - fit.radius()));
            }
            for (int j = start; j < end; j++) {
                ArcSegment arc = (ArcSegment) segments.get(j);
                double off = Math.hypot(arc.getCenter().x() - fit.center().x(),
                        arc.getCenter().y() - fit.center().y());
                maxDev = Math.max(maxDev, Math.max(off, Math.abs(arc.getRadius() - fit.radius())));
            }
            // Written as a negated comparison so a NaN deviation is also rejected.
            if (!(maxDev <= SIMPLIFY_TOLERANCE)) return null;

            Point3D start3D = PolygonConverter.toLibcamPoint(points.get(0));
            Point3D end3D = PolygonConverter.toLibcamPoint(points.get(points.size() - 1));
            Point3D center3D = PolygonConverter.toLibcamPoint(fit.center());
            // The merged arc takes its direction from the first arc; findArcRunEnd guarantees
            // every arc in the run turns the same way.
            boolean cw = ((ArcSegment) segments.get(start)).isClockwise();

            return new ArcSegment(start3D, end3D, center3D, cw);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from fitting or arc construction falls back to keeping
            // the arcs unmerged.
            return null;
        }
    }

    /**
     * Checks whether two arcs have radii compatible enough to be merged.
     * Ratio must be less than 2:1.
     */
    private static boolean areCompatibleArcs(ArcSegment a, ArcSegment b) {
        double r1 = a.getRadius();
        double r2 = b.getRadius();
        // Non-positive radii are never treated as compatible, which also keeps the ratio below
        // from dividing by zero.
        if (r1 <= 0 || r2 <= 0) return false;
        // For example, radii 3 and 5 give a ratio of 1.67 and are compatible; radii 3 and 6 give
        // exactly 2.0 and are not.
        return Math.max(r1, r2) / Math.min(r1, r2) < 2.0;
    }

    /**
     * Simplifies a run of consecutive LineSegments using RDP.
     * Returns the original segments if no reduction is possible.
     */
    private static List<PathSegment> simplifyLineRun(List<PathSegment> lineSegments) {
        // Runs of fewer than three lines are returned as the same list object.
        if (lineSegments.size() < 3) return lineSegments;

        List<Point> points = new ArrayList<>(lineSegments.size() + 1);
        points.add(lineSegments.get(0).start());
        for (PathSegment seg : lineSegments) {
            points.add(seg.end());
        }

        // Each run is fitted as open because its ends meet arcs, not each other.
        PathFitter.FittedPath fitted = PathFitter.fit(points, SIMPLIFY_TOLERANCE, false);
        List<PathSegment> optimized = PolygonConverter.toPathSegments(fitted, false);

        if (optimized.size() >= lineSegments.size()) return lineSegments;
        return optimized;
    }
}
