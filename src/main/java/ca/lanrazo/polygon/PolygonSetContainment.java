/*
 * Answers point queries and splits a set into outer/hole groups for PolygonSet. Every polygon's
 * winding number is summed, and insideByRule turns that total into a yes/no for a fill rule;
 * location and isInside both use it. location first tests every edge for contact, while isInside
 * first rejects points outside the set's cached bounding box. connectedComponents sorts polygons
 * by the sign of their area, seeds one group per outer, then attaches each hole using only its
 * first vertex.
 */
package ca.lanrazo.polygon;

import java.util.List;

final class PolygonSetContainment {
    private PolygonSetContainment() {}

    static int windingNumber(List<Polygon> polygons, Point p) {
        // An empty list gives 0, and overlapping rings add their contributions.
        int total = 0;
        for (Polygon poly : polygons) {
            total += poly.windingNumber(p);
        }
        return total;
    }

    static PointLocation location(List<Polygon> polygons, Point p, FillRule fillRule) {
        for (Polygon poly : polygons) {
            List<Point> verts = poly.vertices();
            int n = verts.size();
            // Edge i runs from vertex i to vertex (i + 1) % n, so the last edge closes back to
            // vertex 0; touching any edge returns ON_EDGE whatever the fill rule.
            for (int i = 0; i < n; i++) {
                if (GeometryUtil.pointOnSegment(p, verts.get(i), verts.get((i + 1) % n))) {
                    return PointLocation.ON_EDGE;
                }
            }
        }
        return insideByRule(windingNumber(polygons, p), fillRule) ? PointLocation.INSIDE : PointLocation.OUTSIDE;
    }

    static boolean isInside(PolygonSet set, Point p, FillRule fillRule) {
        // Unlike location, no edge test is made here, so a boundary point is classed by its
        // winding number alone.
        if (!set.bounds().contains(p)) return false;
        return insideByRule(set.windingNumber(p), fillRule);
    }

    private static boolean insideByRule(int winding, FillRule fillRule) {
        return switch (fillRule) {
            case NON_ZERO -> winding != 0;
            // Java's % keeps the dividend's sign, so -3 % 2 is -1, which still counts as odd and
            // inside.
            case EVEN_ODD -> winding % 2 != 0;
            case POSITIVE -> winding > 0;
            case NEGATIVE -> winding < 0;
        };
    }

    static List<PolygonSet> connectedComponents(PolygonSet set) {
        List<Polygon> polygons = set.polygons();
        // An empty set yields an empty list rather than a list holding the set.
        if (polygons.isEmpty()) return List.of();

        List<Polygon> outers = new java.util.ArrayList<>();
        List<Polygon> holeList = new java.util.ArrayList<>();
        for (Polygon p : polygons) {
            // Polygons with exactly zero area join neither list, so they drop out once two or more
            // outers are split apart.
            if (p.area() > 0) {
                outers.add(p);
            } else if (p.area() < 0) {
                holeList.add(p);
            }
        }
        // With zero or one outer the original set comes back unchanged, holes and zero-area
        // polygons included.
        if (outers.size() <= 1) {
            return List.of(set);
        }

        List<List<Polygon>> components = new java.util.ArrayList<>(outers.size());
        for (int i = 0; i < outers.size(); i++) {
            List<Polygon> comp = new java.util.ArrayList<>();
            comp.add(outers.get(i));
            components.add(comp);
        }
        // Each hole goes to the smallest outer boundary that contains or touches its first vertex
        for (Polygon hole : holeList) {
            // Only the first vertex is tested; a hole whose first vertex touches several outers
            // goes to the one with the smallest area, the earliest in list order on a tie.
            Point testPoint = hole.vertices().get(0);
            int best = -1;
            for (int i = 0; i < outers.size(); i++) {
                // ON_EDGE also counts as a match, because only OUTSIDE is rejected.
                PointLocation loc = outers.get(i).contains(testPoint, FillRule.NON_ZERO);
                if (loc != PointLocation.OUTSIDE
                        && (best < 0 || outers.get(i).area() < outers.get(best).area())) {
                    best = i;
                }
            }
            // A hole whose first vertex lies outside every outer belongs to no component and is
            // left out of the result.
            if (best >= 0) {
                components.get(best).add(hole);
            }
        }

        // Components come back in the same order as their outers appear in the set.
        List<PolygonSet> result = new java.util.ArrayList<>(components.size());
        for (List<Polygon> comp : components) {
            result.add(new PolygonSet(comp));
        }
        return result;
    }
}
