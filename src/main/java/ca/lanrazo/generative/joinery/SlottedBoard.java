package ca.lanrazo.generative.joinery;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A rectangular board whose bottom and top edges carry rectangular notches.
 * The notches are baked into the outline vertices.
 *
 * <p>Units in mm; local frame: x along the board, y up.</p>
 */
public final class SlottedBoard {
    private SlottedBoard() {}

    /**
     * A rectangular notch on a board edge.
     *
     * @param center x of the notch center, mm from the board's left end
     * @param width  notch width along the board, mm (> 0)
     * @param depth  notch depth, mm (non-zero; positive cuts into the board,
     *               negative stands out past the edge)
     */
    public record EdgeFeature(double center, double width, double depth) {
        public EdgeFeature {
            if (width <= 0) {
                throw new IllegalArgumentException("width must be > 0, got " + width);
            }
            // Zero depth would add duplicate vertices and no notch.
            if (depth == 0) {
                throw new IllegalArgumentException("depth must be non-zero");
            }
        }
    }

    /** Equal notches at the given centers. */
    public static List<EdgeFeature> notches(List<Double> centers, double width,
                                            double depth) {
        // Each EdgeFeature checks its own width and depth, so one bad value fails the whole list.
        List<EdgeFeature> features = new ArrayList<>(centers.size());
        for (double c : centers) {
            features.add(new EdgeFeature(c, width, depth));
        }
        return features;
    }

    /**
     * A rectangular board with notches on its bottom and top edges. Feature
     * centers are sorted by position on both edges so the walk stays
     * counter-clockwise regardless of the order they were given in.
     *
     * @param span   board length, mm
     * @param height board height, mm
     * @return a counter-clockwise polygon
     */
    public static Polygon board(double span, double height,
                                List<EdgeFeature> bottomFeatures,
                                List<EdgeFeature> topFeatures) {
        if (span <= 0 || height <= 0) {
            throw new IllegalArgumentException("span and height must be > 0");
        }
        // Bottom notches are walked left to right and top ones right to left, keeping the outline
        // counter-clockwise.
        List<EdgeFeature> bottom = sorted(bottomFeatures, false);
        List<EdgeFeature> top = sorted(topFeatures, true);

        List<Point> pts = new ArrayList<>();
        pts.add(new Point(0, 0));
        for (EdgeFeature f : bottom) {
            double half = f.width() / 2;
            // Notch x values are not checked against 0..span or each other, so overlapping notches
            // give a self-crossing outline.
            pts.add(new Point(f.center() - half, 0));
            // A positive depth goes up into the board from y = 0; negative stands below it.
            pts.add(new Point(f.center() - half, f.depth()));
            pts.add(new Point(f.center() + half, f.depth()));
            pts.add(new Point(f.center() + half, 0));
        }
        pts.add(new Point(span, 0));
        pts.add(new Point(span, height));
        for (EdgeFeature f : top) {
            double half = f.width() / 2;
            pts.add(new Point(f.center() + half, height));
            // Mirrored for the top edge: a positive depth goes down from y = height.
            pts.add(new Point(f.center() + half, height - f.depth()));
            pts.add(new Point(f.center() - half, height - f.depth()));
            pts.add(new Point(f.center() - half, height));
        }
        pts.add(new Point(0, height));
        return new Polygon(pts);
    }

    private static List<EdgeFeature> sorted(List<EdgeFeature> features, boolean descending) {
        // Sorts a copy, so the caller's list keeps its order.
        List<EdgeFeature> copy = new ArrayList<>(features);
        Comparator<EdgeFeature> byCenter = Comparator.comparingDouble(EdgeFeature::center);
        copy.sort(descending ? byCenter.reversed() : byCenter);
        return copy;
    }
}
