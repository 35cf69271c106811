package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.polygon.ArcPartitioner;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Finds arc fits in a {@link CuttingPath}, converting consecutive
 * points that form a circular arc into arc moves.
 */
public class CuttingPathArcFitter {

    /**
     * Fewer than four points are never tried as arcs.
     */
    private static final int MIN_POINTS_FOR_ARC = 4;
    /**
     * Largest point span passed to ArcPartitioner as a single arc candidate.
     */
    private static final int MAX_ARC_SPAN = 200;

    /**
     * Z-inflection threshold never goes below this, even if zTolerance is smaller.
     */
    private static final double MIN_INFLECTION_THRESHOLD = 0.1;

    private static final int MOVE_LINEAR = 0;
    private static final int MOVE_ARC = 1;

    private final double zTolerance;
    private final ArcFitGeometry geom;

    /**
     * @param xyTolerance      tolerance for XY plane arc fitting
     * @param zTolerance       tolerance for Z in arc fitting
     * @param minArcLengthMm   minimum total arc length in mm to accept an arc
     * @param minArcAngleDegrees minimum arc sweep in degrees
     */
    public CuttingPathArcFitter(double xyTolerance, double zTolerance, double minArcLengthMm, double minArcAngleDegrees) {
        this.zTolerance = zTolerance;
        this.geom = new ArcFitGeometry(xyTolerance, zTolerance, minArcLengthMm, Math.toRadians(minArcAngleDegrees));
    }

    public static CuttingPathArcFitter fromConfig(OptimizationConfig config) {
        return new CuttingPathArcFitter(
                config.getArcFitXYTolerance(),
                config.getArcFitZTolerance(),
                config.getArcFitMinArcLength(),
                config.getArcFitMinArcAngle());
    }

    /**
     * Fit arcs in all cutting groups.
     * Returns the original list if no path was changed.
     */
    public List<CuttingGroup> fitArcs(List<CuttingGroup> groups) {
        // Identity checks below rely on fitArcs(CuttingPath) returning the same instance when
        // nothing was fitted.
        boolean anyChanged = false;
        List<CuttingGroup> result = new ArrayList<>(groups.size());
        for (CuttingGroup group : groups) {
            List<CuttingPath> paths = group.paths();
            boolean groupChanged = false;
            List<CuttingPath> newPaths = new ArrayList<>(paths.size());
            for (CuttingPath path : paths) {
                CuttingPath fitted = fitArcs(path);
                if (fitted != path) groupChanged = true;
                newPaths.add(fitted);
            }
            if (groupChanged) {
                anyChanged = true;
                result.add(group.withPaths(newPaths));
            } else {
                result.add(group);
            }
        }
        // Returning the input list when nothing changed lets callers detect "no change" by
        // reference.
        return anyChanged ? result : groups;
    }

    /**
     * Fit arcs in a cutting path. Returns a new value when arcs are found.
     */
    public CuttingPath fitArcs(CuttingPath path) {
        // Paths that already hold arcs are skipped so existing arcs are not fitted again.
        if (path.segments().stream().anyMatch(s -> s instanceof Seg.Arc)) {
            return path;
        }
        // Arc moves would merge segments and lose their individual power values.
        if (path.segments().stream().anyMatch(s -> s.power() != null)) {
            // Paths with per-segment power are left unchanged.
            return path;
        }
        if (path instanceof CuttingLine line) {
            return fitLine(line);
        }
        if (path instanceof CuttingLoop loop) {
            return fitLoop(loop);
        }
        return path;
    }

    // -------------------------------------------------------------------------
    // Line fitting
    // -------------------------------------------------------------------------

    private CuttingLine fitLine(CuttingLine line) {
        List<Point3D> vertices = line.vertices();
        if (vertices.size() < MIN_POINTS_FOR_ARC) return line;

        FitResult result = fitVertices(vertices);
        // The rebuilt line has no segment powers; this is consistent because paths with powers
        // were excluded earlier.
        return result == null ? line : new CuttingLine(result.vertices(), result.arcs());
    }

    // -------------------------------------------------------------------------
    // Loop fitting
    // -------------------------------------------------------------------------

    /**
     * Fit arcs for a closed loop. The vertex list has an implicit closure back to
     * the first point; arc-partition runs on the unrolled polyline then the repeated
     * closing vertex is dropped.
     */
    private CuttingLoop fitLoop(CuttingLoop loop) {
        List<Point3D> vertices = loop.vertices();
        if (vertices.size() < MIN_POINTS_FOR_ARC) return loop;

        List<Point3D> unrolled = new ArrayList<>(vertices.size() + 1);
        unrolled.addAll(vertices);
        // Repeats the first point so the closing edge can also become part of an arc; e.g. 5
        // vertices become 6 points.
        unrolled.add(vertices.getFirst());

        FitResult result = fitVertices(unrolled);
        if (result == null) return loop;

        // Drops the repeated closing point; the last arc entry then describes the closing segment
        // back to the first vertex.
        List<Point3D> loopVerts = result.vertices().subList(0, result.vertices().size() - 1);
        if (loopVerts.size() < 2) return loop;

        return new CuttingLoop(loopVerts, result.arcs());
    }

    // -------------------------------------------------------------------------
    // Output structures
    // -------------------------------------------------------------------------

    /** Raw arc-partition result: fitted vertices and their corresponding arcs (null = linear). */
    private record FitResult(List<Point3D> vertices, List<ArcInfo> arcs) {}

    // -------------------------------------------------------------------------
    // Shared fitting helpers
    // -------------------------------------------------------------------------

    /**
     * Run Z-inflection detection + per-segment arc partition on the given point list.
     * Returns {@code null} if no arcs were found.
     */
    @Nullable
    private FitResult fitVertices(List<Point3D> points) {
        int n = points.size();
        if (n < MIN_POINTS_FOR_ARC) return null;

        // Splits at Z inflections so no single arc spans a change in Z direction.
        List<Integer> inflections = ZInflectionFinder.find(points, Math.max(MIN_INFLECTION_THRESHOLD, zTolerance));
        List<Integer> boundaries = buildBoundaries(inflections, n);
        List<int[]> allParts = collectPartition(points, boundaries);
        if (allParts.isEmpty()) return null;
        return buildOutput(points, allParts);
    }

    private static List<Integer> buildBoundaries(List<Integer> inflections, int n) {
        List<Integer> boundaries = new ArrayList<>();
        boundaries.add(0);
        for (int idx : inflections) {
            // Keeps boundaries strictly increasing and drops duplicates or an inflection at 0.
            if (idx > boundaries.getLast()) boundaries.add(idx);
        }
        // The final point is always a boundary, so the runs together cover every point.
        if (boundaries.getLast() != n - 1) boundaries.add(n - 1);
        return boundaries;
    }

    private List<int[]> collectPartition(List<Point3D> points, List<Integer> boundaries) {
        List<int[]> allParts = new ArrayList<>();
        for (int b = 0; b < boundaries.size() - 1; b++) {
            int lo = boundaries.get(b);
            int hi = boundaries.get(b + 1);
            // Skips empty runs.
            if (hi - lo < 1) continue;

            // Runs of fewer than 4 points (hi - lo < 3) become linear moves, one per step.
            if (hi - lo < 3) {
                for (int i = lo; i < hi; i++) {
                    allParts.add(new int[]{i, i + 1, MOVE_LINEAR});
                }
            } else {
                optimizeSegment(points, lo, hi, allParts);
            }
        }
        return allParts;
    }

    @Nullable
    private FitResult buildOutput(List<Point3D> points, List<int[]> allParts) {
        List<Point3D> outVerts = new ArrayList<>();
        List<ArcInfo> outArcs = new ArrayList<>();
        // The start of the first part is the first output vertex; each part then adds its end
        // point.
        outVerts.add(points.get(allParts.getFirst()[0]));

        boolean anyArc = false;
        for (int[] part : allParts) {
            int jAbs = part[0];
            int iAbs = part[1];

            if (part[2] != MOVE_ARC) {
                outVerts.add(points.get(iAbs));
                outArcs.add(null);
            } else {
                // A partition arc is checked again here; if it fails, its span is expanded back
                // into individual line moves so no point is lost.
                ArcInfo arc = geom.tryFitFinalArc(points, jAbs, iAbs);
                if (arc != null) {
                    outVerts.add(points.get(iAbs));
                    outArcs.add(arc);
                    anyArc = true;
                } else {
                    for (int i = jAbs + 1; i <= iAbs; i++) {
                        outVerts.add(points.get(i));
                        outArcs.add(null);
                    }
                }
            }
        }

        // Null when no arc survived, so callers keep the original path.
        return anyArc ? new FitResult(outVerts, outArcs) : null;
    }

    /**
     * Find maximal arc runs in {@code points[lo..hi]} using ArcPartitioner,
     * appending {@code [absFrom, absTo, MOVE_ARC]} or {@code [absFrom, absTo, MOVE_LINEAR]}
     * marks to {@code out}.
     */
    private void optimizeSegment(List<Point3D> points, int lo, int hi, List<int[]> out) {
        int segPointCount = hi - lo + 1;

        // Adapt predicates to ArcPartitioner's (from, to) range-relative interface.
        List<ArcPartitioner.Segment> partition = ArcPartitioner.partition(
                segPointCount,
                // canFitArc: short spans are accepted; longer spans need a span of at least 3
                // and a fitting arc.
                (s, e) -> {
                    // Spans of one step are allowed because a single segment is trivial; spans of
                    // two steps (three points) are rejected here.
                    if (e - s < 2) return true;
                    return e - s >= 3 && geom.canFitArcInSegment(points, lo + s, lo + e);
                },
                // isBetterAsLine: all points near a single straight 3D line.
                (s, e) -> geom.allPointsNearLine3D(points, lo + s, lo + e),
                MAX_ARC_SPAN
        );

        for (ArcPartitioner.Segment seg : partition) {
            // Offsets from ArcPartitioner are local to the run; adding lo makes them absolute
            // indices into points.
            out.add(new int[]{lo + seg.from(), lo + seg.to(), seg.isArc() ? MOVE_ARC : MOVE_LINEAR});
        }
    }

}
