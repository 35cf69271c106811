package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Converts libcam Path geometry into polygon-library primitives for boolean
 * operations, offsetting, and fitting. Arc segments are preserved as
 * {@link EdgeArc} markers on their edges.
 */
final class PathToPolygon {

    /** Tolerance for treating consecutive subpath segment endpoints as touching. */
    private static final double SUBPATH_GAP_EPS = 1e-06;

    private PathToPolygon() {}

    @Nullable
    static Polygon toPolygon(Path path) {
        // A null or empty path gives null, not an empty polygon.
        if (path == null || path.getSegments() == null || path.getSegments().isEmpty()) {
            return null;
        }
        return polygonFromSegments(path.getSegments());
    }

    /**
     * Extracts the start points of a path's segments, optionally followed by the
     * end point of the last segment. For Polygon conversion with arcs, use toPolygon().
     */
    static List<Point> toPointList(Path path, boolean includeEndPoint) {
        List<Point> points = new ArrayList<>();
        if (path == null || path.getSegments() == null || path.getSegments().isEmpty()) {
            return points;
        }
        for (PathSegment segment : path.getSegments()) {
            points.add(segment.start());
        }
        if (includeEndPoint) {
            List<PathSegment> segments = path.getSegments();
            points.add(segments.get(segments.size() - 1).end());
        }
        return points;
    }

    /**
     * Converts a list of Paths to a PolygonSet for use with polygon boolean operations.
     * Each Path is converted to an individual Polygon.
     * Does NOT combine paths - stores them as separate polygons in the set.
     */
    static PolygonSet toPolygonSet(List<Path> paths) {
        PolygonSet.Builder builder = PolygonSet.builder();
        if (paths == null) return builder.build();
        for (Path path : paths) {
            Polygon poly = toPolygon(path);
            if (poly != null) builder.add(poly);
        }
        return builder.build();
    }

    /**
     * Builds a PolygonSet where the outer contour is a solid region and the island
     * contours are holes. Each contour's orientation is enforced via
     * {@link Polygon#reversed()} based on the net area of its sub-paths.
     */
    static PolygonSet toPolygonSet(Path edge, List<Path> islands) {
        PolygonSet.Builder builder = PolygonSet.builder();
        if (edge != null) addLoops(builder, edge, /* wantSolid= */ true);
        if (islands != null) {
            for (Path island : islands) addLoops(builder, island, /* wantSolid= */ false);
        }
        return builder.build();
    }

    /**
     * Adds each splitSubpaths loop of a contour to the builder. A solid contour
     * needs a non-negative net area and a hole a non-positive one; otherwise all
     * of its loops are reversed.
     */
    private static void addLoops(PolygonSet.Builder builder, Path path, boolean wantSolid) {
        List<Polygon> loops = new ArrayList<>();
        double net = 0;
        for (List<PathSegment> sub : splitSubpaths(path.getSegments())) {
            Polygon poly = polygonFromSegments(sub);
            if (poly == null) continue;
            loops.add(poly);
            net += poly.area();
        }
        // For example, a hole whose loops sum to an area of +12 is reversed, while an outer
        // contour at +12 stays as is; a net area of zero is never flipped.
        boolean flip = wantSolid ? net < 0 : net > 0;
        for (Polygon poly : loops) builder.add(flip ? poly.reversed() : poly);
    }

    /**
     * Splits a path's segment list into continuous sub-paths. A new sub-path begins
     * wherever a segment's start doesn't join the previous segment's end (within
     * {@link #SUBPATH_GAP_EPS}).
     */
    private static List<List<PathSegment>> splitSubpaths(List<PathSegment> segments) {
        List<List<PathSegment>> subpaths = new ArrayList<>();
        if (segments == null || segments.isEmpty()) return subpaths;

        List<PathSegment> current = new ArrayList<>();
        PathSegment prev = null;
        for (PathSegment seg : segments) {
            // A gap starts a new sub-path instead of being bridged, so one Path can yield several
            // loops.
            if (prev != null && !continuous(prev.end(), seg.start())) {
                subpaths.add(current);
                current = new ArrayList<>();
            }
            current.add(seg);
            prev = seg;
        }
        subpaths.add(current);
        return subpaths;
    }

    private static boolean continuous(Point3D a, Point3D b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        // Squared distances are compared so no square root is needed.
        return dx * dx + dy * dy <= SUBPATH_GAP_EPS * SUBPATH_GAP_EPS;
    }

    @Nullable
    private static Polygon polygonFromSegments(List<PathSegment> segments) {
        if (segments == null || segments.isEmpty()) return null;

        List<Point> vertices = new ArrayList<>();
        List<EdgeArc> edgeArcs = new ArrayList<>();
        boolean hasArcs = false;

        for (PathSegment segment : segments) {
            vertices.add(segment.start());
            if (segment instanceof ArcSegment arc) {
                // Each edge arc belongs to the edge leaving that vertex, so vertices and edge arcs
                // stay index-aligned.
                edgeArcs.add(new EdgeArc(arc.getCenter(), arc.isClockwise()));
                hasArcs = true;
            } else {
                edgeArcs.add(null);
            }
        }

        // At least two vertices are needed; a single-segment list gives null.
        if (vertices.size() < 2) return null;

        return hasArcs ? new Polygon(vertices, edgeArcs) : new Polygon(vertices);
    }

    /**
     * Converts a libcam Path to a FittedPath (vertices + EdgeArcs) for use with
     * the arc fitter. Preserves arc metadata from ArcSegments.
     */
    @Nullable
    static PathFitter.FittedPath toFittedPath(Path path) {
        if (path == null || path.getSegments() == null || path.getSegments().isEmpty()) {
            return null;
        }

        List<PathSegment> segments = path.getSegments();
        List<Point> vertices = new ArrayList<>();
        List<EdgeArc> edgeArcs = new ArrayList<>();

        vertices.add(segments.get(0).start());
        for (PathSegment segment : segments) {
            // Vertices include the final end point, so there is one more vertex than there are
            // segment arcs.
            vertices.add(segment.end());
            if (segment instanceof ArcSegment arc) {
                edgeArcs.add(new EdgeArc(arc.getCenter(), arc.isClockwise()));
            } else {
                edgeArcs.add(null);
            }
        }

        // Padding with null keeps both lists the same length, the extra entry having no arc.
        while (edgeArcs.size() < vertices.size()) {
            edgeArcs.add(null);
        }

        return new PathFitter.FittedPath(vertices, edgeArcs);
    }
}
