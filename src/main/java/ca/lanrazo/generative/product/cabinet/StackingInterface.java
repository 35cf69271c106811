package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel outlines with interlocking tabs and sockets: {@code stackable} for panels stacked
 * edge on edge, {@code gangable} for panels joined side by side. Tabs and sockets share
 * centres spread evenly along the edge, so one panel's tabs meet the next one's sockets.
 */
public final class StackingInterface {
    /** The joint as data: {@code count ≥ 1} interlocks, {@code tabWidth > 0} wide, {@code
     *  depth > 0} deep. */
    public record Spec(int count, double tabWidth, double depth) {
        /**
         * Rejects a non-positive count, width or depth so the outline always has at least one
         * interlock.
         */
        public Spec {
            if (count < 1 || tabWidth <= 0 || depth <= 0)
                throw new IllegalArgumentException(
                        "stacking spec needs count ≥ 1 and positive tab width/depth, got "
                                + count + ", " + tabWidth + ", " + depth);
        }
    }

    private StackingInterface() {}

    /**
     * The {@code w × h} panel with {@code count} BOTTOM tabs and matching TOP sockets: tabs
     * protrude below the bottom edge, sockets recess into the top edge at the same x.
     */
    public static Polygon stackable(double w, double h, Spec s) {
        // Tab centres and socket centres use the same x positions, so stacked panels line up; tabs
        // wider than the spacing would overlap.
        double hw = s.tabWidth() / 2.0, d = s.depth();
        List<Double> cs = centres(w, s.count());
        List<Point> pts = new ArrayList<>();
        // Bottom edge, left to right — tabs protrude down out of the panel.
        pts.add(new Point(0, 0));
        for (double cx : cs) {
            pts.add(new Point(cx - hw, 0));
            pts.add(new Point(cx - hw, -d));
            pts.add(new Point(cx + hw, -d));
            pts.add(new Point(cx + hw, 0));
        }
        pts.add(new Point(w, 0));
        pts.add(new Point(w, h)); // right side
        // Top edge, right to left — sockets recess down into the panel.
        for (int i = cs.size() - 1; i >= 0; i--) {
            double cx = cs.get(i);
            pts.add(new Point(cx + hw, h));
            pts.add(new Point(cx + hw, h - d));
            pts.add(new Point(cx - hw, h - d));
            pts.add(new Point(cx - hw, h));
        }
        pts.add(new Point(0, h)); // left side
        return outline(pts);
    }

    /** The {@code w × h} panel with {@code count} RIGHT-side tabs and matching LEFT sockets. */
    public static Polygon gangable(double w, double h, Spec s) {
        double hw = s.tabWidth() / 2.0, d = s.depth();
        // Here the centres run along the height, so right tabs meet the next panel's left sockets.
        List<Double> cs = centres(h, s.count());
        List<Point> pts = new ArrayList<>();
        // Bottom edge, then the right edge walking up with tabs out.
        pts.add(new Point(0, 0));
        pts.add(new Point(w, 0));
        for (double cy : cs) {
            pts.add(new Point(w, cy - hw));
            pts.add(new Point(w + d, cy - hw));
            pts.add(new Point(w + d, cy + hw));
            pts.add(new Point(w, cy + hw));
        }
        pts.add(new Point(w, h));
        pts.add(new Point(0, h));
        // Top edge, then the left edge walking down with sockets cut in.
        for (int i = cs.size() - 1; i >= 0; i--) {
            double cy = cs.get(i);
            pts.add(new Point(0, cy + hw));
            pts.add(new Point(d, cy + hw));
            pts.add(new Point(d, cy - hw));
            pts.add(new Point(0, cy - hw));
        }
        return outline(pts);
    }

    /** Equal spread centres: {@code extent · i/(count+1)} for {@code i = 1..count}. */
    private static List<Double> centres(double extent, int count) {
        List<Double> cs = new ArrayList<>(count);
        // e.g. extent 300 with 2 interlocks gives step 100 and centres 100 and 200.
        double step = extent / (count + 1);
        for (int i = 1; i <= count; i++) cs.add(step * i);
        return cs;
    }

    private static Polygon outline(List<Point> pts) {
        // The list is expected to be non-empty; the sketch closes back to the first point.
        var s = Sketch.startingAt(pts.get(0).x(), pts.get(0).y());
        for (int i = 1; i < pts.size(); i++) s = s.lineTo(pts.get(i).x(), pts.get(i).y());
        return s.close();
    }
}
