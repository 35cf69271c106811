package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Mutable interpreter state for a single layer: the current point,
 * interpolation mode, polarity, aperture, net, and region contour, plus the
 * drawing output accumulated from D01/D03/regions and extracted outline runs.
 *
 * <p>Dark polygons are collected per net; clear polygons are collected
 * separately. On the outline layer, D01 draws become line and arc segment runs
 * instead of filled polygons.
 */
final class GerberDrawing {

    private final GerberCoordinates coords = new GerberCoordinates();
    private final Map<Integer, GerberAperture> apertures = new LinkedHashMap<>();

    private @Nullable GerberAperture currentAperture;
    private double curX;
    private double curY;
    private int interpMode = 1; // 1=linear, 2=clockwise, 3=counter-clockwise
    private boolean polarityDark = true;
    private boolean inRegion;
    private final List<Point> regionContour = new ArrayList<>();

    // outline accumulation
    private final List<List<PathSegment>> outlineRuns = new ArrayList<>();
    private List<PathSegment> currentOutlineRun = new ArrayList<>();

    // dark polygons grouped per net (draws, flashes and regions);
    // clear marks/regions are kept in their own list.
    // LinkedHashMap keeps insertion order of nets.
    private final Map<String, List<Polygon>> darkByNet = new LinkedHashMap<>();
    private final List<Polygon> clearPolys = new ArrayList<>();

    private String layerTag;
    private @Nullable String currentNet;
    private int skippedApertureFlashes;

    GerberCoordinates coords() { return coords; }

    /** D03 flashes dropped because no aperture was selected (malformed file). */
    int skippedApertureFlashCount() { return skippedApertureFlashes; }

    void addAperture(int code, GerberAperture aperture) { apertures.put(code, aperture); }
    void selectAperture(int code) { currentAperture = apertures.get(code); }
    void setInterpMode(int mode) { interpMode = mode; }
    void setPolarityDark(boolean dark) { polarityDark = dark; }
    void setLayerTag(String layerTag) { this.layerTag = layerTag; }
    void setCurrentNet(@Nullable String net) { currentNet = net; }
    boolean isOutlineLayer() { return "outline".equals(layerTag); }

    // ==================== D01/D02/D03 coordinate operations ====================

    /** Applies one coordinate operation op: {@code G01X...Y...D01}, {@code X...D02}, {@code D03}, etc. */
    void processCoordinateOp(String op) {
        Double x = coords.extractCoord(op, 'X');
        Double y = coords.extractCoord(op, 'Y');
        Double i = coords.extractCoord(op, 'I');
        Double j = coords.extractCoord(op, 'J');

        // The operation code is the one- or two-digit D-code the op ends with;
        // any other or missing code just moves the current position.
        int dcode = 0;
        // Only a D-code at the very end of the op counts, and only one or two digits; aperture
        // selections like D10 would also match here, so callers must route those elsewhere.
        Matcher dm = Pattern.compile("D(\\d{1,2})$").matcher(op);
        if (dm.find()) dcode = Integer.parseInt(dm.group(1));

        // Absent coordinates retain the current position (modal)
        double nx = x != null ? x : curX;
        double ny = y != null ? y : curY;

        switch (dcode) {
            case 1 -> interpolate(nx, ny, i, j);
            case 2 -> move(nx, ny);
            // A flash also updates the current point, so the next draw starts from the flash
            // position.
            case 3 -> { flash(nx, ny); curX = nx; curY = ny; }
            default -> { curX = nx; curY = ny; } // any other trailing code = position move
        }
    }

    /** D01: interpolate to the new point and draw or accumulate. */
    private void interpolate(double nx, double ny, @Nullable Double i, @Nullable Double j) {
        if (inRegion) {
            if (regionContour.isEmpty()) {
                // The first draw of a region without a prior D02 starts the contour at the current
                // pen position.
                regionContour.add(new Point(curX, curY)); // start at pen position
            }
            appendRegionPath(curX, curY, nx, ny, i, j);
        } else if (isOutlineLayer()) {
            addOutlineSegment(curX, curY, nx, ny, i, j);
        } else {
            strokeDraw(curX, curY, nx, ny, i, j);
        }
        curX = nx;
        curY = ny;
    }

    /** D02: move to the new point, ending any region contour in progress and an outline run. */
    private void move(double nx, double ny) {
        // A D02 inside a region closes the current contour and starts a new one at the target, so
        // one G36 block can hold several contours.
        if (inRegion && !regionContour.isEmpty()) flushRegionContour();
        if (isOutlineLayer() && !currentOutlineRun.isEmpty()) {
            outlineRuns.add(currentOutlineRun);
            currentOutlineRun = new ArrayList<>();
        }
        curX = nx;
        curY = ny;
        if (inRegion) {
            regionContour.add(new Point(curX, curY)); // new contour starts at the move target
        }
    }

    // ==================== Rendering ====================

    /** Renders a D01 draw (line, or arc for G02/G03 with I/J) as a stroked fragment. */
    private void strokeDraw(double ax, double ay, double bx, double by,
                            @Nullable Double i, @Nullable Double j) {
        // With no aperture selected the width is 0 and the draw is skipped silently, unlike
        // flashes which are counted.
        double width = currentAperture != null ? currentAperture.drawWidth() : 0;
        if (width <= 0) return;
        double r = width / 2.0;
        if (interpMode != 1 && i != null && j != null) {
            List<double[]> pts = GerberGeometry.arcPoints(
                    ax, ay, bx, by, ax + i, ay + j, interpMode == 2);
            for (int k = 0; k + 1 < pts.size(); k++) {
                addStrokeSegment(pts.get(k)[0], pts.get(k)[1],
                        pts.get(k + 1)[0], pts.get(k + 1)[1], r);
            }
        } else {
            addStrokeSegment(ax, ay, bx, by, r);
        }
    }

    /** A round-ended trace: rectangle body plus round caps at both ends. */
    private void addStrokeSegment(double ax, double ay, double bx, double by, double r) {
        double dx = bx - ax;
        double dy = by - ay;
        double len = Math.hypot(dx, dy);
        // A zero-length draw still produces the caps, giving a round dot of the aperture width.
        if (len > 1e-9) {
            double ux = dx / len;
            double uy = dy / len;
            double px = -uy * r;
            double py = ux * r;
            List<Point> rect = List.of(
                    new Point(ax + px, ay + py), new Point(bx + px, by + py),
                    new Point(bx - px, by - py), new Point(ax - px, ay - py));
            addPoly(new Polygon(rect)); // ensureCCW handled by addPoly
        }
        addPoly(GerberGeometry.circlePolygon(ax, ay, r)); // round end caps
        addPoly(GerberGeometry.circlePolygon(bx, by, r));
    }

    /** Renders a D03 flash of the current aperture at (cx, cy). */
    private void flash(double cx, double cy) {
        if (currentAperture == null) {
            skippedApertureFlashes++;
            return; // malformed: D03 before any aperture selection
        }
        for (Polygon poly : currentAperture.flash(cx, cy)) addPoly(poly);
    }

    /** Routes a filled polygon by polarity: dark joins its net's list, clear goes to the clear list. */
    private void addPoly(Polygon poly) {
        if (poly == null) return;
        Polygon ccw = poly.ensureCCW();
        if (polarityDark) {
            // Dark shapes without a net are grouped under the empty-string key.
            darkByNet.computeIfAbsent(currentNet != null ? currentNet : "",
                    k -> new ArrayList<>()).add(ccw);
        } else {
            clearPolys.add(ccw);
        }
    }

    // ==================== G36/G37 regions ====================

    void beginRegion() {
        inRegion = true;
        regionContour.clear();
    }

    // End a region: close the contour and fill it.
    void endRegion() {
        flushRegionContour();
        inRegion = false;
    }

    /** Appends a linear or arc segment to the region contour, with arcs flattened into points. */
    private void appendRegionPath(double ax, double ay, double bx, double by,
                                  @Nullable Double i, @Nullable Double j) {
        if (interpMode != 1 && i != null && j != null) {
            List<double[]> pts = GerberGeometry.arcPoints(
                    ax, ay, bx, by, ax + i, ay + j, interpMode == 2);
            // The arc's first point is skipped because it equals the contour's last point.
            for (int k = 1; k < pts.size(); k++) regionContour.add(new Point(pts.get(k)[0], pts.get(k)[1]));
        } else {
            regionContour.add(new Point(bx, by));
        }
    }

    /**
     * Fills the completed contour when it has at least three points, then
     * clears the contour.
     */
    private void flushRegionContour() {
        // Contours with fewer than three points have no area and are discarded.
        if (regionContour.size() >= 3) {
            // Routed by polarity: dark joins its net, clear goes to the clear list
            addPoly(new Polygon(new ArrayList<>(regionContour)));
        }
        regionContour.clear();
    }

    // ==================== Outlines ====================

    /** Records one move of the outline contour, preserving G01/G02/G03 intent. */
    private void addOutlineSegment(double ax, double ay, double bx, double by,
                                   @Nullable Double i, @Nullable Double j) {
        Point3D start = new Point3D(ax, ay, 0);
        Point3D end = new Point3D(bx, by, 0);
        if (interpMode != 1 && i != null && j != null) {
            currentOutlineRun.add(new ArcSegment(start, end,
                    new Point3D(ax + i, ay + j, 0), interpMode == 2));
        } else {
            currentOutlineRun.add(new LineSegment(start, end));
        }
    }

    Map<String, List<Polygon>> darkByNet() { return darkByNet; }
    List<Polygon> clearPolys() { return clearPolys; }
    @Nullable String layerTag() { return layerTag; }

    /** Finalizes edge outlines into segment runs, or an empty list when none were emitted. */
    List<List<PathSegment>> finishOutlineRuns() {
        // The last run is closed here because no trailing D02 may follow it; calling again returns
        // the same list without adding an empty run.
        if (!currentOutlineRun.isEmpty()) {
            outlineRuns.add(currentOutlineRun);
            currentOutlineRun = new ArrayList<>();
        }
        return outlineRuns;
    }
}
