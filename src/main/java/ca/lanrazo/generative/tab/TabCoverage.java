package ca.lanrazo.generative.tab;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * How much of a part the holding tabs span: the area of the convex hull of the tab points as a
 * fraction of the part's bounding box. The hull is the footprint the part rests on while it is cut,
 * so one or two tabs (no area) span nothing, and tabs near all four corners span almost all of it.
 */
final class TabCoverage {

    private TabCoverage() {}

    /** The hull area of {@code points} over the area of {@code bbox}, in {@code [0, 1]}; zero for an empty box. */
    static double fraction(BoundingBox bbox, List<Point> points) {
        // A zero or negative box area returns 0 rather than dividing by it.
        double boxArea = (bbox.maxX() - bbox.minX()) * (bbox.maxY() - bbox.minY());
        // Fewer than three points cannot enclose any area.
        if (boxArea <= 0 || points.size() < 3) {
            return 0;
        }
        // Points outside the box can give a hull larger than the box, hence the clamp to 1.
        return Math.min(1.0, hullArea(points) / boxArea);
    }

    /** Area of the convex hull (Andrew's monotone chain). */
    private static double hullArea(List<Point> points) {
        List<Point> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::y));
        int n = sorted.size();
        // The two chains together hold at most 2n points.
        Point[] hull = new Point[2 * n];
        int k = 0;
        // Lower hull left to right, then upper hull right to left; collinear points are dropped.
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) k--;
            hull[k++] = sorted.get(i);
        }
        // The upper chain starts at n - 2 because the last sorted point already ends the lower
        // chain; the bound lower stops it popping into the lower chain.
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) k--;
            hull[k++] = sorted.get(i);
        }
        // The last hull point repeats the first, so k - 1 distinct vertices close the ring.
        return new Polygon(Arrays.asList(hull).subList(0, k - 1)).absArea();
    }

    private static double cross(Point o, Point a, Point b) {
        // This is positive when o, a, b turn counter-clockwise; popping on <= 0 keeps only left
        // turns.
        return (a.x() - o.x()) * (b.y() - o.y()) - (a.y() - o.y()) * (b.x() - o.x());
    }
}
