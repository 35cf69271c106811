/*
 * Classifies a point against a polygon by summing one winding contribution per edge, using arc
 * geometry where an edge has an active arc and straight-edge geometry otherwise, then turning that
 * total into inside or outside through a fill rule. location checks every edge for boundary
 * contact before counting, while isInside skips that check and first rejects points outside the
 * bounding box cached on the polygon.
 */
package ca.lanrazo.polygon;

import java.util.List;

final class PointInPolygon {
    private PointInPolygon() { }

    static int windingNumber(Polygon polygon, Point p) {
        int winding = 0;
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            Point a = vertices.get(i);
            Point b = vertices.get((i + 1) % n);

            // edgeToArc returns null both for untagged edges and for arcs whose centre sits on the
            // start vertex, so both count as straight edges here.
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                winding += ArcGeometry.arcWindingContribution(p.x(), p.y(), arc, a.y(), b.y());
            } else {
                winding += ArcGeometry.straightWindingContribution(p, a, b);
            }
        }

        return winding;
    }

    static PointLocation location(Polygon polygon, Point p, FillRule fillRule) {
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();
        // The boundary test runs first and returns on the first edge touching the point, so a
        // boundary point never reaches the winding-number test.
        for (int i = 0; i < n; i++) {
            Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                if (ArcGeometry.pointOnArc(p, arc)) return PointLocation.ON_EDGE;
            } else if (GeometryUtil.pointOnSegment(p, vertices.get(i), vertices.get((i + 1) % n))) {
                return PointLocation.ON_EDGE;
            }
        }

        return insideByRule(windingNumber(polygon, p), fillRule)
                ? PointLocation.INSIDE
                : PointLocation.OUTSIDE;
    }

    static boolean isInside(Polygon polygon, Point p, FillRule fillRule) {
        // Quick rejection against the bounds cached at construction, which include arc boxes; it
        // returns false without summing any edge.
        if (!polygon.bounds().contains(p)) return false;
        return insideByRule(windingNumber(polygon, p), fillRule);
    }

    private static boolean insideByRule(int winding, FillRule fillRule) {
        return switch (fillRule) {
            case NON_ZERO -> winding != 0;
            // Java's remainder keeps the sign, so a winding of -1 gives -1 and counts as inside,
            // while -2 gives 0 and counts as outside.
            case EVEN_ODD -> winding % 2 != 0;
            case POSITIVE -> winding > 0;
            case NEGATIVE -> winding < 0;
        };
    }
}
