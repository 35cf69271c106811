/*
 * Moves or vertically mirrors path geometry, and builds a new BasePath for each changed path that
 * keeps its id, name, closure and attributes. A bounding box is computed from segment endpoints
 * plus arc extents. That box drives both the shift to the origin and the centering in stock, and
 * both go through the shared translatePaths. The SVG flip mirrors y about a height supplied by the
 * caller instead. Every rebuilt point has z forced to 0, and paths with null or empty segment
 * lists are passed through untouched.
 */
package ca.lanrazo.cam.loader;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.BoundingBox;

import java.util.ArrayList;
import java.util.List;

public class CoordinateNormalizer {

    private CoordinateNormalizer() {}

    /**
     * Shifts everything so the bounding box minimum lands on (0, 0). For example, a box minimum of
     * (-5, 3) gives dx = 5 and dy = -3. An empty input list is returned as the same instance.
     */
    public static List<Path> normalizeToOrigin(List<Path> paths) {
        if (paths.isEmpty()) {
            return paths;
        }

        double[] bounds = getBoundingBox(paths);
        double dx = -bounds[0];
        double dy = -bounds[1];

        // When both offsets are below 1e-9, the caller gets back the very same list object rather
        // than a copy, so callers must not assume a fresh list.
        if (Math.abs(dx) < 1e-9 && Math.abs(dy) < 1e-9) {
            return paths;
        }

        return translatePaths(paths, dx, dy);
    }

    /**
     * Mirrors every y as height - y without consulting the bounding box; with height 100, a point
     * at y = 20 becomes y = 80.
     */
    public static List<Path> normalizeFromSvg(List<Path> paths, double height) {
        if (paths.isEmpty()) {
            return paths;
        }

        List<Path> result = new ArrayList<>();
        for (Path path : paths) {
            List<PathSegment> segments = path.getSegments();
            if (segments == null || segments.isEmpty()) {
                result.add(path);
                continue;
            }
            List<PathSegment> flipped = new ArrayList<>();
            for (PathSegment segment : segments) {
                flipped.add(transformSegmentSvg(segment, height));
            }
            result.add(new BasePath(path.getId(), path.getName(), flipped, path.isClosed(), path.getAttributes()));
        }
        return result;
    }

    /**
     * Moves the bounding box center onto (stockX/2, stockY/2). For example, a box from (0,0) to
     * (10,4) in 100x50 stock has part center (5,2) and target (50,25), giving dx = 45 and dy = 23.
     */
    public static List<Path> centerInStock(List<Path> paths, double stockX, double stockY) {
        if (paths.isEmpty()) {
            return paths;
        }

        double[] bounds = getBoundingBox(paths);
        double size = bounds[2] - bounds[0];
        double sizeY = bounds[3] - bounds[1];

        double targetCenterX = stockX / 2;
        double targetCenterY = stockY / 2;
        double partCenterX = bounds[0] + size / 2;
        double partCenterY = bounds[1] + sizeY / 2;

        double dx = targetCenterX - partCenterX;
        double dy = targetCenterY - partCenterY;

        if (Math.abs(dx) < 1e-9 && Math.abs(dy) < 1e-9) {
            return paths;
        }

        return translatePaths(paths, dx, dy);
    }

    /**
     * Returns {minX, minY, maxX, maxY}. Arcs also merge their own bounding box because an arc can
     * bulge past its endpoints; lines are fully covered by their endpoints.
     */
    public static double[] getBoundingBox(List<Path> paths) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not
        // the most negative one.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        boolean hasPoints = false;

        for (Path path : paths) {
            List<PathSegment> segments = path.getSegments();
            if (segments == null) {
                continue;
            }
            for (PathSegment segment : segments) {
                double x1 = segment.start().x();
                double y1 = segment.start().y();
                double x2 = segment.end().x();
                double y2 = segment.end().y();

                minX = Math.min(minX, Math.min(x1, x2));
                minY = Math.min(minY, Math.min(y1, y2));
                maxX = Math.max(maxX, Math.max(x1, x2));
                maxY = Math.max(maxY, Math.max(y1, y2));
                hasPoints = true;

                if (segment instanceof ArcSegment arc) {
                    BoundingBox ab = arc.boundingBox();
                    minX = Math.min(minX, ab.minX());
                    minY = Math.min(minY, ab.minY());
                    maxX = Math.max(maxX, ab.maxX());
                    maxY = Math.max(maxY, ab.maxY());
                }
            }
        }

        // Without this guard the MAX_VALUE sentinels would escape when every path has null or
        // empty segments, and callers would compute enormous offsets.
        if (!hasPoints) {
            return new double[]{0, 0, 0, 0};
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    private static List<Path> translatePaths(List<Path> paths, double dx, double dy) {
        List<Path> result = new ArrayList<>();
        for (Path path : paths) {
            List<PathSegment> segments = path.getSegments();
            if (segments == null || segments.isEmpty()) {
                result.add(path);
                continue;
            }
            List<PathSegment> translated = new ArrayList<>();
            for (PathSegment segment : segments) {
                translated.add(translateSegment(segment, dx, dy));
            }
            result.add(new BasePath(path.getId(), path.getName(), translated, path.isClosed(), path.getAttributes()));
        }
        return result;
    }

    /**
     * Only ArcSegment keeps its type here; any other segment kind is rebuilt as a LineSegment
     * between the shifted endpoints.
     */
    private static PathSegment translateSegment(PathSegment segment, double dx, double dy) {
        Point3D newStart = new Point3D(segment.start().x() + dx, segment.start().y() + dy, 0.0);
        Point3D newEnd = new Point3D(segment.end().x() + dx, segment.end().y() + dy, 0.0);

        if (segment instanceof ArcSegment arc) {
            Point3D newCenter = new Point3D(arc.getCenter().x() + dx, arc.getCenter().y() + dy, 0.0);
            return new ArcSegment(newStart, newEnd, newCenter, arc.isClockwise());
        }

        return new LineSegment(newStart, newEnd);
    }

    /**
     * The arc center is mirrored too, and isClockwise is inverted because a reflection reverses
     * the turning direction.
     */
    private static PathSegment transformSegmentSvg(PathSegment segment, double maxY) {
        Point3D newStart = new Point3D(segment.start().x(), maxY - segment.start().y(), 0.0);
        Point3D newEnd = new Point3D(segment.end().x(), maxY - segment.end().y(), 0.0);

        if (segment instanceof ArcSegment arc) {
            Point3D newCenter = new Point3D(arc.getCenter().x(), maxY - arc.getCenter().y(), 0.0);
            return new ArcSegment(newStart, newEnd, newCenter, !arc.isClockwise());
        }

        return new LineSegment(newStart, newEnd);
    }
}
