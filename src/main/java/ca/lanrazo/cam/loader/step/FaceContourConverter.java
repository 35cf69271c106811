package ca.lanrazo.cam.loader.step;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.Vec3;
import ca.lanrazo.step.iso10303.FaceContour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Converts a planar contour polygon, expressed in its face's 2D plane coordinates, into a {@link Path}
 * and maps it into world space using the face's placement. The contour extraction itself is done by
 * {@link FaceContour}'s producer; this only maps the geometry to world coordinates.
 */
final class FaceContourConverter {

    private FaceContourConverter() {
    }

    /** Lifts {@code polygon} (face-plane coords) to a world {@link Path} via the contour placement, or {@code null} if degenerate. */
    static @Nullable Path toWorldPath(Polygon polygon, FaceContour contour, String name,
                                      Map<String, String> attributes) {
        Path local = PolygonConverter.toPath(polygon, name, attributes);
        if (local == null) {
            return null;
        }
        return toWorld(local, contour);
    }

    private static Path toWorld(Path local, FaceContour contour) {
        double ox = contour.origin().x();
        double oy = contour.origin().y();
        Vec3 ax = contour.xAxis();
        Vec3 ay = contour.yAxis();
        // A left-handed (mirrored) placement reverses the direction of arcs in world space.
        boolean mirror = ax.x() * ay.y() - ax.y() * ay.x() < 0;

        List<PathSegment> segments = new ArrayList<>();
        for (PathSegment segment : local.getSegments()) {
            segments.add(mapSegment(segment, ox, oy, ax, ay, mirror));
        }
        // Id, name, closure and attributes are carried over so the world path keeps the local
        // path's identity.
        return new BasePath(local.getId(), local.getName(), segments, local.isClosed(), local.getAttributes());
    }

    private static PathSegment mapSegment(PathSegment segment, double ox, double oy, Vec3 ax, Vec3 ay, boolean mirror) {
        Point3D start = toWorldPoint(segment.start(), ox, oy, ax, ay);
        Point3D end = toWorldPoint(segment.end(), ox, oy, ax, ay);
        if (segment instanceof ArcSegment arc) {
            Point3D center = toWorldPoint(arc.getCenter(), ox, oy, ax, ay);
            // XOR flips the arc direction only for mirrored placements; e.g. a clockwise arc under
            // a mirrored frame becomes counter-clockwise.
            return new ArcSegment(start, end, center, mirror != arc.isClockwise());
        }
        return new LineSegment(start, end);
    }

    /**
     * Only the X and Y components of the axes are used; the result is always placed at Z = 0, with
     * the face height kept separately.
     */
    private static Point3D toWorldPoint(Point3D p, double ox, double oy, Vec3 ax, Vec3 ay) {
        // World point = origin + p.x * xAxis + p.y * yAxis; e.g. origin (10,0), axes (0,1) and
        // (-1,0), point (2,3) maps to (7,2).
        double wx = ox + p.x() * ax.x() + p.y() * ay.x();
        double wy = oy + p.x() * ax.y() + p.y() * ay.y();
        return new Point3D(wx, wy, 0.0);
    }
}
