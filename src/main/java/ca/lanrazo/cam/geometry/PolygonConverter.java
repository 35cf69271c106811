/*
 * Public entry point for converting between libcam paths and polygon-library shapes; every method
 * forwards its arguments unchanged to PathToPolygon or PolygonToPath, except the two-argument
 * toPath, which passes null attributes.
 */
package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Facade for bidirectional conversion between libcam {@link Path} primitives
 * and the polygon library ({@link Polygon}/{@link PolygonSet}). Delegates to
 * {@link PathToPolygon} (Path-to-polygon) and {@link PolygonToPath}
 * (polygon-to-Path).
 */
public final class PolygonConverter {

    private PolygonConverter() {
    }

    // --- Path-to-polygon (PathToPolygon) ----------------------------------------------------

    @Nullable
    public static Polygon toPolygon(Path path) {
        // Returns null for a null or empty path and also for a single-segment path, since one
        // start vertex is too few for a polygon.
        return PathToPolygon.toPolygon(path);
    }

    public static List<Point> toPointList(Path path, boolean includeEndPoint) {
        return PathToPolygon.toPointList(path, includeEndPoint);
    }

    public static PolygonSet toPolygonSet(List<Path> paths) {
        return PathToPolygon.toPolygonSet(paths);
    }

    public static PolygonSet toPolygonSet(Path edge, List<Path> islands) {
        // Each contour is split into loops at XY gaps above 1e-6; edge loops are reversed when
        // their net area is negative and island loops when it is positive.
        return PathToPolygon.toPolygonSet(edge, islands);
    }

    @Nullable
    public static PathFitter.FittedPath toFittedPath(Path path) {
        // Holds the first start plus every segment end, so n segments give n+1 vertices; the arc
        // list is padded with null to match.
        return PathToPolygon.toFittedPath(path);
    }

    // --- Polygon-to-path (PolygonToPath) ----------------------------------------------------

    public static List<PathSegment> toPathSegments(PathFitter.FittedPath fitted, boolean closed) {
        return PolygonToPath.toPathSegments(fitted, closed);
    }

    @Nullable
    public static Path toPath(Polygon polygon, @Nullable String name) {
        return PolygonToPath.toPath(polygon, name, null);
    }

    @Nullable
    public static Path toPath(Polygon polygon, @Nullable String name, @Nullable Map<String, String> attributes) {
        return PolygonToPath.toPath(polygon, name, attributes);
    }

    public static List<Path> toPaths(PolygonSet polygonSet, String namePrefix) {
        return PolygonToPath.toPaths(polygonSet, namePrefix);
    }

    public static Point3D toLibcamPoint(Point point) {
        return PolygonToPath.toLibcamPoint(point);
    }

    public static ca.lanrazo.polygon.offset.JoinStyle toLibPolygonJoin(JoinStyle style) {
        return PolygonToPath.toLibPolygonJoin(style);
    }
}
