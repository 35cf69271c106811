package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * An aperture template shared by every flash. Its {@code unitShapes} are the
 * aperture's polygons positioned at the origin; {@link #flash} translates them
 * to the flash point. {@code drawWidth} is the narrowest cross-section, used as
 * the stroke width for D01 draws.
 */
final class GerberAperture {

    /** Segments used to tessellate curved aperture edges into polygon points. */
    static final int CIRCLE_SEGMENTS = 48;

    private final List<Polygon> unitShapes;
    private final double drawWidth;

    GerberAperture(List<Polygon> unitShapes, double drawWidth) {
        this.unitShapes = unitShapes;
        this.drawWidth = drawWidth;
    }

    private static GerberAperture ofPoints(List<Point> pts, double drawWidth) {
        return new GerberAperture(List.of(new Polygon(pts)), drawWidth);
    }

    /** Stroke width for D01: the narrowest cross-section of the aperture. */
    double drawWidth() { return drawWidth; }

    /** The flashed polygons for D03 at drawing point {@code (cx, cy)}. */
    List<Polygon> flash(double cx, double cy) {
        List<Polygon> out = new ArrayList<>(unitShapes.size());
        for (Polygon shape : unitShapes) {
            List<Point> pts = new ArrayList<>(shape.size());
            for (Point p : shape.vertices()) {
                pts.add(new Point(p.x() + cx, p.y() + cy));
            }
            out.add(new Polygon(pts));
        }
        return out;
    }

    static GerberAperture circle(double dia) {
        double r = dia / 2.0;
        List<Point> pts = new ArrayList<>(CIRCLE_SEGMENTS);
        for (int k = 0; k < CIRCLE_SEGMENTS; k++) {
            // A circle of diameter 2 gets 48 vertices on radius 1, one every 7.5 degrees, starting
            // at (1, 0).
            double a = 2 * Math.PI * k / CIRCLE_SEGMENTS;
            pts.add(new Point(r * Math.cos(a), r * Math.sin(a)));
        }
        return ofPoints(pts, dia);
    }

    static GerberAperture rect(double w, double h) {
        double hw = w / 2, hh = h / 2;
        List<Point> pts = List.of(
                new Point(-hw, -hh), new Point(hw, -hh),
                new Point(hw, hh), new Point(-hw, hh));
        // Stroke width is the smaller side, so a 1×3 rectangle draws 1 wide.
        return ofPoints(pts, Math.min(w, h));
    }

    static GerberAperture obround(double w, double h) {
        double hw = w / 2, hh = h / 2;
        List<Point> pts = new ArrayList<>();
        // The caps sit on the shorter axis: for w=4, h=2 the semicircle centres are at x=±1 with
        // radius 1; each half includes both endpoints, so the joining points appear twice.
        if (w >= h) {
            double r = hh, cx = hw - r;
            for (int k = -CIRCLE_SEGMENTS / 4; k <= CIRCLE_SEGMENTS / 4; k++) { // right
                double a = 2 * Math.PI * k / CIRCLE_SEGMENTS;
                pts.add(new Point(cx + r * Math.cos(a), r * Math.sin(a)));
            }
            for (int k = CIRCLE_SEGMENTS / 4; k <= 3 * CIRCLE_SEGMENTS / 4; k++) { // left
                double a = 2 * Math.PI * k / CIRCLE_SEGMENTS;
                pts.add(new Point(-cx + r * Math.cos(a), r * Math.sin(a)));
            }
        } else {
            double r = hw, cy = hh - r;
            for (int k = 0; k <= CIRCLE_SEGMENTS / 2; k++) { // top
                double a = 2 * Math.PI * k / CIRCLE_SEGMENTS;
                pts.add(new Point(r * Math.cos(a), cy + r * Math.sin(a)));
            }
            for (int k = CIRCLE_SEGMENTS / 2; k <= CIRCLE_SEGMENTS; k++) { // bottom
                double a = 2 * Math.PI * k / CIRCLE_SEGMENTS;
                pts.add(new Point(r * Math.cos(a), -cy + r * Math.sin(a)));
            }
        }
        return ofPoints(pts, Math.min(w, h));
    }

    /** verts is the regular-polygon vertex count; clamped to a minimum of 3. */
    static GerberAperture regularPolygon(double dia, int verts) {
        double r = dia / 2.0;
        // Fewer than three vertices would not enclose an area, so small or negative counts become
        // a triangle.
        int n = Math.max(3, verts);
        List<Point> pts = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            pts.add(new Point(r * Math.cos(a), r * Math.sin(a)));
        }
        return ofPoints(pts, dia);
    }
}
