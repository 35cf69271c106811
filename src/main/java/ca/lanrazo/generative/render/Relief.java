package ca.lanrazo.generative.render;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which sharp inside corners of a contour need relief, and where.
 *
 * <p>A cutter is a circle of its own radius, so it cannot reach the inside corner where two straight
 * edges meet, nor carve an arc tighter than itself. Such a contour needs relief to cut true. A corner
 * touching a curve is not treated as a straight inside corner.</p>
 *
 * <ul>
 *   <li>{@link Style#CORNER} — relief at the corner itself is enough.</li>
 *   <li>{@link Style#LONG_WALL} — the corner bounds a narrow slot: a straight floor shorter than
 *       {@link #NARROW_GAP_CUTTER_RADII} cutter radii between two longer walls.</li>
 * </ul>
 */
public final class Relief {

    /**
     * Coincidence tolerance for radii, lengths and turning angles.
     */
    private static final double EPS = 1.0e-9;

    /**
     * A straight floor shorter than this many cutter radii, between two longer walls, makes a narrow slot.
     */
    private static final double NARROW_GAP_CUTTER_RADII = 4.0;

    private Relief() {
    }

    public enum Style {
        CORNER,
        LONG_WALL
    }

    /**
     * @param contour      the contour to check; its arc edges carry their {@link EdgeArc} tags
     * @param hole         whether the contour is a hole
     * @param cutterRadius radius of the cutter, millimetres
     * @return the relief the contour needs, or {@code null} when it needs none
     */
    public static Style style(Polygon contour, boolean hole, double cutterRadius) {
        // Under three vertices there is no area and no corner; a non-positive cutter cannot be
        // trapped anywhere.
        if (cutterRadius <= 0.0 || contour.size() < 3) {
            return null;
        }
        List<Point> verts = contour.vertices();
        // The sign of the shoelace sum gives the winding: positive for counter-clockwise in a y-up
        // frame, negative for clockwise.
        double windSign = Math.signum(signedArea(verts));

        // Relief is needed for an arc tighter than the cutter or a trapping straight inside corner.
        boolean tightArc = hasTightArc(contour, verts, cutterRadius);
        // A zero signed area leaves no winding to tell convex from concave, so straight corners
        // are skipped and only tight arcs can call for relief.
        boolean sharp = windSign != 0.0 && hasSharpInsideCorner(contour, verts, hole, windSign);
        if (!tightArc && !sharp) {
            return null;
        }

        // Any narrow slot on the contour promotes the whole contour to long-wall relief.
        if (windSign != 0.0 && hasNarrowSlot(contour, verts, hole, windSign, cutterRadius)) {
            return Style.LONG_WALL;
        }
        return Style.CORNER;
    }

    public record Corner(Point point, Style style) {
    }

    /**
     * Every trapping straight inside corner of the contour, with the relief it needs. Empty for a
     * degenerate contour or a non-positive cutter radius.
     */
    public static List<Corner> corners(Polygon contour, boolean hole, double cutterRadius) {
        if (cutterRadius <= 0.0 || contour.size() < 3) {
            return List.of();
        }
        List<Point> verts = contour.vertices();
        double windSign = Math.signum(signedArea(verts));
        // Without a winding direction no corner can be classed as inside, so the list is empty
        // rather than guessed.
        if (windSign == 0.0) {
            return List.of();
        }
        List<Corner> out = new ArrayList<>();
        for (int i = 0; i < verts.size(); i++) {
            if (isTrappingStraightCorner(contour, verts, i, hole, windSign)) {
                // A corner is long-wall when either edge meeting it is a narrow floor, so both
                // corners of one slot come out LONG_WALL.
                Style style = isLongWallCorner(contour, verts, i, hole, windSign, cutterRadius)
                        ? Style.LONG_WALL
                        : Style.CORNER;
                out.add(new Corner(verts.get(i), style));
            }
        }
        return out;
    }

    /**
     * Whether any part of {@code contour} needs relief. A {@link #style}-based convenience for callers
     * that only branch on the boolean.
     */
    public static boolean needsRelief(Polygon contour, boolean hole, double cutterRadius) {
        return style(contour, hole, cutterRadius) != null;
    }

    /**
     * Whether any arc edge is tighter than the cutter.
     */
    private static boolean hasTightArc(Polygon contour, List<Point> verts, double cutterRadius) {
        for (int i = 0; i < contour.size(); i++) {
            EdgeArc arc = contour.edgeArc(i);
            if (arc == null) {
                continue;
            }
            // EPS keeps an arc cut with exactly the cutter's radius from counting as tight through
            // rounding.
            if (radius(arc, verts.get(i)) < cutterRadius - EPS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether some vertex is a trapping inside corner between two straight edges.
     */
    private static boolean hasSharpInsideCorner(Polygon contour, List<Point> verts, boolean hole, double windSign) {
        for (int i = 0; i < verts.size(); i++) {
            if (isTrappingStraightCorner(contour, verts, i, hole, windSign)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether vertex {@code i} is an inside corner between two straight edges.
     *
     * <p>Zero-length edges, collinear runs and full reversals are not corners. For a hole the convex
     * turns trap the cutter; for an outline the concave ones do.</p>
     */
    private static boolean isTrappingStraightCorner(Polygon contour, List<Point> verts, int i, boolean hole, double windSign) {
        int n = verts.size();
        // Edge i runs from vertex i to i+1, so the incoming edge is i-1, wrapped so vertex 0 takes
        // the last edge.
        int inEdge = (i - 1 + n) % n;
        // An arc on either side means the corner touches a curve, which this check leaves to the
        // tight-arc test.
        if (contour.edgeArc(inEdge) != null || contour.edgeArc(i) != null) {
            return false;
        }
        Point prev = verts.get(inEdge);
        Point cur = verts.get(i);
        Point next = verts.get((i + 1) % n);
        double inx = cur.x() - prev.x();
        double iny = cur.y() - prev.y();
        double outx = next.x() - cur.x();
        double outy = next.y() - cur.y();
        double li = Math.hypot(inx, iny);
        double lo = Math.hypot(outx, outy);
        if (li < EPS || lo < EPS) {
            return false;
        }
        // Both arguments are divided by the same positive lengths, so the angle is unchanged; it
        // is the signed turn in (-pi, pi]. Example: in (1,0), out (0,1) gives +pi/2, a left turn.
        double turn = Math.atan2((inx * outy - iny * outx) / (li * lo), (inx * outx + iny * outy) / (li * lo));
        // Near zero the edges run straight on; near pi the contour doubles back on itself. Neither
        // is a corner.
        if (Math.abs(turn) < EPS || Math.abs(Math.abs(turn) - Math.PI) < EPS) {
            return false;
        }
        // A turn that agrees with the winding sign bends toward the interior, which makes the
        // vertex convex.
        boolean convex = turn * windSign > 0.0;
        // Hole with convex turn, or outline with concave turn: the two cases where material sits
        // in the corner's mouth.
        return hole == convex;
    }

    /**
     * Whether straight edge {@code e} is the floor of a narrow slot: shorter than
     * {@link #NARROW_GAP_CUTTER_RADII} cutter radii, with trapping corners at both ends and both
     * adjoining walls longer than the floor itself.
     */
    private static boolean isNarrowFloor(Polygon contour, List<Point> verts, int e, boolean hole, double windSign,
                                         double cutterRadius) {
        if (contour.edgeArc(e) != null) {
            return false;
        }
        int n = verts.size();
        int k = (e + 1) % n;
        double floor = edgeLength(verts, e);
        // Example: a 3 mm cutter gives a 12 mm limit, so a 10 mm floor can qualify and a 12 mm one
        // cannot.
        if (floor <= EPS || floor >= NARROW_GAP_CUTTER_RADII * cutterRadius) {
            return false;
        }
        // Vertex e starts the floor and vertex k ends it, so both floor corners must trap.
        if (!isTrappingStraightCorner(contour, verts, e, hole, windSign)
                || !isTrappingStraightCorner(contour, verts, k, hole, windSign)) {
            return false;
        }
        // The walls are the edges just before and just after the floor; both must exceed the
        // floor's length.
        double wallInto = edgeLength(verts, (e - 1 + n) % n);
        double wallOut = edgeLength(verts, k);
        return wallInto > floor && wallOut > floor;
    }

    private static boolean hasNarrowSlot(Polygon contour, List<Point> verts, boolean hole, double windSign,
                                         double cutterRadius) {
        for (int e = 0; e < verts.size(); e++) {
            if (isNarrowFloor(contour, verts, e, hole, windSign, cutterRadius)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLongWallCorner(Polygon contour, List<Point> verts, int i, boolean hole, double windSign,
                                            double cutterRadius) {
        int n = verts.size();
        return isNarrowFloor(contour, verts, (i - 1 + n) % n, hole, windSign, cutterRadius)
                || isNarrowFloor(contour, verts, i, hole, windSign, cutterRadius);
    }

    private static double edgeLength(List<Point> verts, int edge) {
        Point a = verts.get(edge);
        Point b = verts.get((edge + 1) % verts.size());
        return Points.distance(a, b);
    }

    /**
     * Radius of an arc edge, measured from its centre to the given endpoint.
     */
    private static double radius(EdgeArc arc, Point endpoint) {
        return Points.distance(arc.center(), endpoint);
    }

    private static double signedArea(List<Point> verts) {
        double sum = 0.0;
        int n = verts.size();
        for (int i = 0; i < n; i++) {
            Point a = verts.get(i);
            Point b = verts.get((i + 1) % n);
            // Shoelace terms; the sum is twice the signed area, but only its sign is used.
            sum += a.x() * b.y() - b.x() * a.y();
        }
        return sum;
    }
}
