package ca.lanrazo.generative.nest;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.PolygonOffsetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry for the nesting searcher: polygon conversions, bounding boxes,
 * the inflated collision outline, and the exact rigid-shape tests (overlap,
 * containment). All static over immutable geometry.
 */
@SuppressWarnings("PMD.OneDeclarationPerLine")
public final class NestGeom {

    /** Chord tolerance (mm) used to linearize polygons for collision tests. */
    private static final double COLLISION_CHORD_MM = 3.0;

    private NestGeom() {}

    // ---- polygon plumbing ----

    public static double[][] verts(Polygon poly) {
        // Arcs are replaced by chords, so curved outlines yield more vertices.
        List<Point> vs = poly.linearized(COLLISION_CHORD_MM).vertices();
        double[][] out = new double[vs.size()][2];
        for (int i = 0; i < vs.size(); i++) {
            out[i][0] = vs.get(i).x();
            out[i][1] = vs.get(i).y();
        }
        return out;
    }

    public static Polygon polygon(double[][] v) {
        List<Point> pts = new ArrayList<>(v.length);
        for (double[] p : v) pts.add(new Point(p[0], p[1]));
        return new Polygon(pts);
    }

    public static double[][] translate(double[][] v, double dx, double dy) {
        double[][] out = new double[v.length][2];
        for (int i = 0; i < v.length; i++) {
            out[i][0] = v[i][0] + dx;
            out[i][1] = v[i][1] + dy;
        }
        return out;
    }

    /** Translate a hole set rigidly with its part. */
    public static double[][][] translateAll(double[][][] polys, double dx, double dy) {
        double[][][] out = new double[polys.length][][];
        for (int i = 0; i < polys.length; i++) {
            out[i] = translate(polys[i], dx, dy);
        }
        return out;
    }

    /** @return {minX, minY, maxX, maxY} */
    public static double[] box(double[][] v) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : v) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    public static double boxArea(Polygon poly) {
        BoundingBox b = poly.bounds();
        return (b.maxX() - b.minX()) * (b.maxY() - b.minY());
    }

    /**
     * The part's bounding box grown by the gap and clipped to the board.
     *
     * @return {x, y, width, height}
     */
    public static double[] grownBox(double[][] raw, double gap, double boardWidth,
            double boardLength) {
        double[] b = box(raw);
        // Clipped at 0 on the low side and at the board size on the high side, so the box never
        // leaves the board.
        double x = Math.max(0, b[0] - gap);
        double y = Math.max(0, b[1] - gap);
        // Width and height are measured from the clipped origin, so they shrink when the box is
        // clipped.
        return new double[]{x, y,
                Math.min(boardWidth, b[2] + gap) - x,
                Math.min(boardLength, b[3] + gap) - y};
    }

    /**
     * The ring of the polygon grown by {@code gap} with the largest bounding
     * box; the polygon itself if the offset yields no ring.
     */
    public static Polygon inflate(Polygon poly, double gap) {
        List<Polygon> rings = PolygonOffsetter.offset(new PolygonSet(poly), gap).outerBoundaries();
        Polygon best = poly;
        // Starts at -1 so even a zero-area ring beats the fallback.
        double bestArea = -1;
        for (Polygon ring : rings) {
            BoundingBox b = ring.bounds();
            double area = (b.maxX() - b.minX()) * (b.maxY() - b.minY());
            // Largest bounding box picks the outer ring when the offset yields several.
            if (area > bestArea) {
                bestArea = area;
                best = ring;
            }
        }
        return best;
    }

    /**
     * The outline inflated by {@code clearance}; the outline itself when
     * clearance is (near) zero.
     */
    public static double[][] collisionOutline(double[][] outline, double clearance) {
        // Clearance at or below 1e-6 returns the same array, not a copy.
        return clearance > 1e-6 ? verts(inflate(polygon(outline), clearance)) : outline;
    }

    // ---- exact rigid-shape tests ----

    /** Fast-reject (translated boxes) then the full exact polygon-polygon test. */
    public static boolean hits(double[][] moving, double[] movingBox, CollisionGeom.Idx movingIdx,
            double dx, double dy,
            double[][] blocker, double[] blockerBox, CollisionGeom.Idx blockerIdx) {
        double mnx = movingBox[0] + dx, mny = movingBox[1] + dy, mxx = movingBox[2] + dx, mxy = movingBox[3] + dy;
        // Box test with translated moving box; touching boxes still fall through to the exact
        // test.
        if (mnx > blockerBox[2] || mxx < blockerBox[0] || mny > blockerBox[3] || mxy < blockerBox[1]) {
            return false;
        }
        return CollisionGeom.overlapAt(moving, movingIdx, dx, dy, blocker, blockerIdx);
    }

    /** Whether {@code moving} lies entirely inside any of the windows. */
    public static boolean insideAnyWindow(double[][] moving, double[][][] windows) {
        for (double[][] window : windows) {
            if (contains(window, moving)) return true;
        }
        return false;
    }

    /**
     * Same test with window boxes precomputed: a window smaller than the
     * moving part's bounding box is dismissed on box dimensions alone.
     */
    public static boolean insideAnyWindow(double[][] moving, double movingW, double movingH,
            double[][][] windows, double[][] winBoxes) {
        for (int i = 0; i < windows.length; i++) {
            double[] wb = winBoxes[i];
            // 1e-6 slack keeps a window exactly the part's size from being rejected by rounding.
            if (wb[2] - wb[0] < movingW - 1e-6 || wb[3] - wb[1] < movingH - 1e-6) continue;
            if (contains(windows[i], moving)) return true;
        }
        return false;
    }

    /** Is {@code inner} entirely inside {@code outer}. */
    public static boolean contains(double[][] outer, double[][] inner) {
        // All vertices inside is required but not sufficient for a concave outer polygon.
        for (double[] p : inner) {
            if (!CollisionGeom.inside(p, outer)) return false;
        }
        for (int i = 0; i < inner.length; i++) {
            double[] a1 = inner[i];
            double[] a2 = inner[(i + 1) % inner.length];
            for (int j = 0; j < outer.length; j++) {
                // Any proper crossing means part of inner pokes out between two vertices.
                if (CollisionGeom.segments(a1, a2, outer[j], outer[(j + 1) % outer.length])) {
                    return false;
                }
            }
        }
        return true;
    }
}
