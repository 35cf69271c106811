package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.medialaxis.MedialAxis;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Computes the 2D medial axis from a boundary {@link Path} with holes, then assembles
 * the resulting {@link MedialAxis.MedialSegment}s into connected chains by joining
 * segments that share endpoints.
 */
public final class MedialAxisComputer {

    /**
     * Result of a medial axis computation containing disconnected continuous paths.
     * Each path represents a contiguous skeleton trip through the pocket.
     * Paths are disconnected - rapid moves between them are required.
     */
    public static final class MedialAxisResult {
        private final List<MedialPath> paths;

        MedialAxisResult(List<MedialPath> paths) {
            // The copy makes the result immutable, whatever the caller later does with its list.
            this.paths = List.copyOf(paths);
        }

        /** Returns the list of continuous medial axis paths with radius metadata. */
        public List<MedialPath> getPaths() {
            return paths;
        }

        /** Returns the list of continuous medial axis paths without radius metadata. */
        public List<Path> getPathsOnly() {
            return paths.stream().map(MedialPath::path).toList();
        }
    }

    /**
     * A continuous medial axis path with radius metadata.
     * The radii array corresponds to the path vertices, with radii[i] being the
     * inscribed circle radius at path point i.
     */
    public record MedialPath(Path path, double[] radii) {
        /** Per-vertex inscribed radii parallel to {@link #path} vertices; may be null. */
        public MedialPath {
            // The radii are cloned on the way in and on the way out, so callers cannot change a
            // path's stored radii.
            radii = radii != null ? radii.clone() : null;
        }

        /** Returns a defensive copy of the per-vertex inscribed radii. */
        @Nullable
        public double[] radii() {
            return radii != null ? radii.clone() : null;
        }

        /**
         * Returns the interpolated radius at a given segment index and parameter t.
         * @param segmentIndex Index of the segment (0 to path.size()-2)
         * @param t Parameter along segment (0.0 to 1.0)
         */
        public double getRadiusAt(int segmentIndex, double t) {
            if (radii == null || radii.length < 2) return 0;
            // Out-of-range segments give 0, not an exception; t is not clamped, so t outside [0,
            // 1] extrapolates.
            if (segmentIndex < 0 || segmentIndex + 1 >= radii.length) return 0;
            double r0 = radii[segmentIndex];
            double r1 = radii[segmentIndex + 1];
            return r0 + (r1 - r0) * t;
        }

        /** Raw radius at one vertex index; returns 0 when radii is null or index out of bounds. */
        public double getRadiusAtVertex(int vertexIndex) {
            if (radii == null || vertexIndex < 0 || vertexIndex >= radii.length) return 0;
            return radii[vertexIndex];
        }
    }

    @Nullable private Executor executor;
    /**
     * This chord length is used when arcs in the boundary or holes are passed to MedialAxis.
     */
    private static final double ARC_CHORD_LENGTH = 0.1;

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Computes the medial axis of region geometry including holes, restricted to the
     * wall band when {@code fillOffset} is positive.
     * The result is a {@link MedialAxisResult} containing the paths through
     * the pocket as disconnected paths with radius metadata.
     */
    public MedialAxisResult compute(Path edge, List<Path> islands, double fillOffset) {
        // A null edge gives an empty result before any fill handling.
        if (edge == null) return new MedialAxisResult(List.of());
        return FillTrimmedDomain.compute(this, edge, islands, fillOffset);
    }

    public MedialAxisResult compute(Path edge, List<Path> islands) {
        if (edge == null) return new MedialAxisResult(List.of());
        MedialAxis ma = new MedialAxis();
        if (executor != null) ma.setExecutor(executor);
        // Without a valid outer boundary there is nothing to compute, so holes are never added.
        if (!addBoundary(ma, edge)) return new MedialAxisResult(List.of());
        addHoles(ma, islands);
        return new MedialAxisResult(chainSegments(ma.compute()));
    }

    private static boolean addBoundary(MedialAxis ma, Path edge) {
        Polygon boundary = PolygonConverter.toPolygon(edge);
        if (boundary == null) return false;
        if (boundary.hasArcs()) {
            ma.addBoundary(boundary, ARC_CHORD_LENGTH);
        } else {
            ma.addBoundary(boundary.vertices());
        }
        return true;
    }

    private static void addHoles(MedialAxis ma, @Nullable List<Path> islands) {
        if (islands == null) return;
        for (Path island : islands) {
            Polygon hole = PolygonConverter.toPolygon(island);
            // Holes with fewer than three vertices enclose no area and are skipped.
            if (hole == null || hole.size() < 3) continue;
            if (hole.hasArcs()) {
                ma.addHole(hole, ARC_CHORD_LENGTH);
            } else {
                ma.addHole(hole.vertices());
            }
        }
    }

    /** Quantized endpoint key (×10^6 grid) used for exact-equality lookup of MAT endpoints. */
    private record PointKey(long x, long y) {
        static PointKey of(Point p) {
            // Rounding to 10^-6 units makes points that differ by less than about 5e-7 share a
            // key. Points straddling a rounding boundary can still land in different keys.
            return new PointKey(Math.round(p.x() * 1_000_000), Math.round(p.y() * 1_000_000));
        }
    }

    /**
     * Assembles {@link MedialAxis.MedialSegment}s into disconnected paths by chaining
     * segments whose endpoints share the same coordinates.
     *
     * <p>Starting from each unvisited segment, the chain is extended in both directions
     * through endpoints shared by exactly two segments; junctions and terminals end a
     * chain, giving one path per branch.
     */
    private List<MedialPath> chainSegments(List<MedialAxis.MedialSegment> segments) {
        if (segments.isEmpty()) return List.of();

        int n = segments.size();
        PointKey[] startKeys = new PointKey[n];
        PointKey[] endKeys = new PointKey[n];
        Map<PointKey, List<int[]>> adjacency = buildAdjacency(segments, startKeys, endKeys);

        boolean[] visited = new boolean[n];
        List<MedialPath> result = new ArrayList<>();
        int pathIndex = 0;

        for (int i = 0; i < n; i++) {
            if (visited[i]) continue;
            // The seed is marked visited first so neither walk can loop back onto it through a
            // closed loop.
            visited[i] = true;

            // Start a new path from this unvisited segment, walking in both directions to
            // follow the branch to its ends (junctions stop the walk because they
            // have degree > 2).
            ArrayDeque<int[]> chain = new ArrayDeque<>();
            // The seed is always stored unreversed, so the path runs in its start-to-end
            // direction.
            chain.add(new int[]{i, 0});
            extendForward(chain, endKeys[i], startKeys, endKeys, adjacency, visited);
            // The backward walk starts at the seed's start key. If the forward walk closed a loop,
            // every segment is already visited and this walk adds nothing.
            extendBackward(chain, startKeys[i], startKeys, endKeys, adjacency, visited);

            result.add(buildMedialPath(chain, segments, pathIndex++));
        }
        return result;
    }

    /**
     * Maps each quantized endpoint to the segments touching it, as
     * {@code int[]{segmentIdx, end}} with end 0 for start and 1 for end. Rounding to a
     * 10^-6 grid lets endpoints that differ only by floating-point noise share a bucket.
     * Fills {@code startKeys} and {@code endKeys} as a side effect.
     */
    private static Map<PointKey, List<int[]>> buildAdjacency(List<MedialAxis.MedialSegment> segments,
                                                              PointKey[] startKeys, PointKey[] endKeys) {
        Map<PointKey, List<int[]>> adjacency = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            MedialAxis.MedialSegment seg = segments.get(i);
            startKeys[i] = PointKey.of(seg.start().point());
            endKeys[i] = PointKey.of(seg.end().point());
            adjacency.computeIfAbsent(startKeys[i], k -> new ArrayList<>()).add(new int[]{i, 0});
            adjacency.computeIfAbsent(endKeys[i], k -> new ArrayList<>()).add(new int[]{i, 1});
        }
        return adjacency;
    }

    /** Walks forward (away from chain start) splicing unvisited neighbors until the branch dead-ends. */
    private static void extendForward(ArrayDeque<int[]> chain,
                                       PointKey chainEnd,
                                       PointKey[] startKeys, PointKey[] endKeys,
                                       Map<PointKey, List<int[]>> adjacency,
                                       boolean[] visited) {
        while (true) {
            int[] next = findUnvisitedNeighbor(chainEnd, adjacency, visited);
            if (next == null) break;
            int nextIdx = next[0];
            visited[nextIdx] = true;
            // If we connected to the START of this segment, we traverse it forwards
            // (Start -> End). New Chain End = End.
            if (next[1] == 0) {
                chain.addLast(new int[]{nextIdx, 0});
                chainEnd = endKeys[nextIdx];
            } else {
                // If we connected to the END, we traverse it backwards.
                // New Chain End = Start. Store as reversed.
                chain.addLast(new int[]{nextIdx, 1});
                chainEnd = startKeys[nextIdx];
            }
        }
    }

    /** Mirror of {@link #extendForward} on the chain's *start* side. */
    private static void extendBackward(ArrayDeque<int[]> chain,
                                        PointKey chainStart,
                                        PointKey[] startKeys, PointKey[] endKeys,
                                        Map<PointKey, List<int[]>> adjacency,
                                        boolean[] visited) {
        while (true) {
            int[] next = findUnvisitedNeighbor(chainStart, adjacency, visited);
            if (next == null) break;
            int nextIdx = next[0];
            visited[nextIdx] = true;

            // We are extending the chain HEAD. The neighbor connects to our current Head.
            // If neighbor connected via its END (1), we traverse it forwards to match flow.
            if (next[1] == 1) {
                chain.addFirst(new int[]{nextIdx, 0});
                chainStart = startKeys[nextIdx];
            } else {
                // Neighbor connected via its START (0).
                // We want to traverse it backwards (End -> Start) to match flow -> Store as reversed (1)
                chain.addFirst(new int[]{nextIdx, 1});
                chainStart = endKeys[nextIdx];
            }
        }
    }

    /**
     * Builds a {@link MedialPath} from a chain of segments, preserving traversal direction.
     * Reversed segments swap start/end vertices AND swap their radii so that
     * {@code radii[i]} always corresponds to path vertex {@code i}. Negative radii are
     * clamped to 0.
     */
    private static MedialPath buildMedialPath(ArrayDeque<int[]> chain, List<MedialAxis.MedialSegment> segments,
                                               int pathIndex) {
        List<PathSegment> pathSegments = new ArrayList<>(chain.size());
        // There is one radius per vertex, so a chain of k segments has k + 1 radii. Interior
        // vertices take the radius from the later segment's start.
        double[] radii = new double[chain.size() + 1];
        int j = 0;
        for (int[] entry : chain) {
            MedialAxis.MedialSegment seg = segments.get(entry[0]);
            boolean reversed = entry[1] == 1;
            Point3D start;
            Point3D end;
            double sr;
            double er;
            if (reversed) {
                start = new Point3D(seg.end().point().x(), seg.end().point().y());
                end = new Point3D(seg.start().point().x(), seg.start().point().y());
                sr = Math.max(0, seg.end().radius());
                er = Math.max(0, seg.start().radius());
            } else {
                start = new Point3D(seg.start().point().x(), seg.start().point().y());
                end = new Point3D(seg.end().point().x(), seg.end().point().y());
                sr = Math.max(0, seg.start().radius());
                er = Math.max(0, seg.end().radius());
            }
            if (j == 0) radii[0] = sr;
            pathSegments.add(new LineSegment(start, end));
            radii[j + 1] = er;
            j++;
        }
        Path path = new BasePath("medial_" + pathIndex, pathSegments, false);
        return new MedialPath(path, radii);
    }

    /** Returns {@code int[]{segmentIdx, connectingEnd}} for an unvisited neighbor, or {@code null} if none / terminal / junction. */
    @Nullable
    private static int[] findUnvisitedNeighbor(PointKey vertex,
                                                  Map<PointKey, List<int[]>> adjacency,
                                                  boolean[] visited) {
        List<int[]> neighbors = adjacency.get(vertex);
        // A degree other than two marks a junction or a terminal, and the branch ends there. A
        // missing key also yields null.
        if (neighbors == null || neighbors.size() != 2) return null; // only continue where exactly two segments meet
        for (int[] neighbor : neighbors) {
            if (!visited[neighbor[0]]) return neighbor;
        }
        return null;
    }
}
