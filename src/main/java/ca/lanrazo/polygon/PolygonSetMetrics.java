/*
 * Computes aggregate values over a polygon list for PolygonSet: the summed signed area, one merged
 * bounding box, and filtered views of outer boundaries (positive area) and holes (negative area).
 */
package ca.lanrazo.polygon;

import java.util.List;

final class PolygonSetMetrics {
    private PolygonSetMetrics() {}

    static double signedArea(List<Polygon> polygons) {
        double sum = 0;
        for (Polygon p : polygons) {
            sum += p.area();
        }
        return sum;
    }

    static BoundingBox bounds(List<Polygon> polygons) {
        if (polygons.isEmpty()) {
            // An empty list gets a zero-size box at the origin instead of null.
            return new BoundingBox(0, 0, 0, 0);
        }

        // Seeding from the first polygon means merge only ever joins real boxes.
        BoundingBox bb = polygons.get(0).bounds();
        for (int i = 1; i < polygons.size(); i++) {
            bb = bb.merge(polygons.get(i).bounds());
        }
        return bb;
    }

    static List<Polygon> outerBoundaries(List<Polygon> polygons) {
        List<Polygon> result = new java.util.ArrayList<>();
        for (Polygon p : polygons) {
            if (p.area() > 0) {
                result.add(p);
            }
        }
        // Zero-area polygons appear in neither this list nor the holes list.
        return java.util.Collections.unmodifiableList(result);
    }

    static List<Polygon> holes(List<Polygon> polygons) {
        List<Polygon> result = new java.util.ArrayList<>();
        for (Polygon p : polygons) {
            if (p.area() < 0) {
                result.add(p);
            }
        }
        return java.util.Collections.unmodifiableList(result);
    }
}
