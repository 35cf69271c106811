package ca.lanrazo.cam.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Merging of adjacent arcs when a path is simplified. */
class PathSegmentSimplifierTest {

    private static Point3D onCircle(double degrees) {
        return new Point3D(10 * Math.cos(Math.toRadians(degrees)), 10 * Math.sin(Math.toRadians(degrees)));
    }

    @Test
    void sameDirectionArcsAboutDifferentCentresStaySeparate() {
        // Two 10-degree scallops of radius 10 between points on the circle of radius 10 about the
        // origin, each bowing in towards the origin about its own centre outside it.
        Point3D p0 = onCircle(0), p1 = onCircle(10), p2 = onCircle(20);
        ArcSegment first = new ArcSegment(p0, p1, scallopCentre(p0, p1), true);
        ArcSegment second = new ArcSegment(p1, p2, scallopCentre(p1, p2), true);
        BasePath path = new BasePath("scallops",
                List.of(first, second, new LineSegment(p2, new Point3D(0, 20))), false);

        // Both arcs turn clockwise and meet at p1, but their centres differ. A merged single arc
        // would move the path, so the segments must come back unchanged.
        assertEquals(path.getSegments(), PathSegmentSimplifier.simplify(path).getSegments());
    }

    /** Centre at radius 10 from both points, on the side away from the origin. */
    private static Point3D scallopCentre(Point3D a, Point3D b) {
        double mx = (a.x() + b.x()) / 2, my = (a.y() + b.y()) / 2;
        double halfChord = a.distance(b) / 2;
        // Scales the midpoint outwards. sqrt(100 - halfChord²) is the centre's distance beyond the
        // chord, divided here by the midpoint's distance from the origin.
        double h = Math.sqrt(100 - halfChord * halfChord) / Math.hypot(mx, my);
        return new Point3D(mx + mx * h, my + my * h);
    }
}
