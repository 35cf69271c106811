package ca.lanrazo.generative.nest;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rectangle-packing core (maxrects). Every part is treated as its bounding box grown by the gap
 * and by its per-part clearance halo. The free space is kept as a set of maximal rectangles,
 * carved as boxes are committed.
 *
 * <p>Each {@link Strategy} pairs a shape ordering with a fit score: {@link Fit#SHORT_SIDE}
 * (least leftover on the tighter side), {@link Fit#LONG_SIDE} (least on the looser side) or
 * {@link Fit#AREA} (least free area left).
 *
 * <p>Reserved keep-out rectangles and a board margin are honoured; a part that fits no remaining
 * free rectangle is reported as spilled.
 */
public final class RectPack {

    private RectPack() {}

    /** How a candidate free rect scores against an item footprint (lower is better). */
    public enum Fit {
        SHORT_SIDE,
        LONG_SIDE,
        AREA
    }

    /** A pack attempt: the order the shapes are placed in and the fit score used. */
    public record Strategy(Comparator<ShapeNester.Shape> order, Fit fit) {}

    /**
     * Strategies to try, in order (ties go to the earlier one): the area / max-side / height /
     * width orderings, each under all three fit scores. 4 orderings x 3 scores = 12 lanes.
     */
    public static final List<Strategy> STRATEGIES = List.of(
        new Strategy(byArea(), Fit.SHORT_SIDE),
        new Strategy(byArea(), Fit.LONG_SIDE),
        new Strategy(byArea(), Fit.AREA),
        new Strategy(byMaxSide(), Fit.SHORT_SIDE),
        new Strategy(byMaxSide(), Fit.LONG_SIDE),
        new Strategy(byMaxSide(), Fit.AREA),
        new Strategy(byHeight(), Fit.SHORT_SIDE),
        new Strategy(byHeight(), Fit.LONG_SIDE),
        new Strategy(byHeight(), Fit.AREA),
        new Strategy(byWidth(), Fit.SHORT_SIDE),
        new Strategy(byWidth(), Fit.LONG_SIDE),
        new Strategy(byWidth(), Fit.AREA));

    // Weight of the distance to the previous same-sized part's corner in the best-fit score, so
    // identical parts are placed next to each other.
    private static final double CLUSTER_BIAS = 0.005;

    /** Largest bounding-box area first. */
    private static Comparator<ShapeNester.Shape> byArea() {
        return Comparator.<ShapeNester.Shape>comparingDouble(s -> NestGeom.boxArea(s.outline()))
            .reversed();
    }

    /** Longest side first. */
    private static Comparator<ShapeNester.Shape> byMaxSide() {
        return Comparator.<ShapeNester.Shape>comparingDouble(s -> Math.max(
            boxWidth(s.outline()),
            boxHeight(s.outline()))).reversed();
    }

    /** Tallest footprint first. */
    private static Comparator<ShapeNester.Shape> byHeight() {
        return Comparator.<ShapeNester.Shape>comparingDouble(s -> boxHeight(s.outline()))
            .reversed();
    }

    /** Widest footprint first. */
    private static Comparator<ShapeNester.Shape> byWidth() {
        return Comparator.<ShapeNester.Shape>comparingDouble(s -> boxWidth(s.outline()))
            .reversed();
    }

    /**
     * Places the shapes in the given order into the best-scoring free rectangle each. Placed slots
     * go to {@code placed}, shapes that fit nowhere to {@code spilled}.
     *
     * @param reserved keep-out rectangles {@code {x, y, w, h}}, kept a gap away from every part
     */
    public static void rectanglePack(List<ShapeNester.Shape> order, double boardWidth, double boardLength,
                                      double gap, double boardMargin, List<double[]> reserved, List<ShapeNester.RectPlace> placed,
                                      List<ShapeNester.Shape> spilled, Fit fit) {
        List<double[]> free = seedFree(boardWidth, boardLength, gap, boardMargin, reserved);
        long prevType = Long.MIN_VALUE;
        double[] anchor = null;
        for (ShapeNester.Shape s : order) {
            long type = typeKey(s);
            // The anchor is passed only when this part has the same type key as the last one
            // placed, so a run of identical parts clusters; a different part resets the bias to
            // the bottom-left tie-break.
            ShapeNester.RectPlace slot = bestSlot(s, free, gap, type == prevType ? anchor : null, fit);
            if (slot == null) {
                spilled.add(s);
                continue;
            }
            placed.add(slot);
            // commit the padded footprint
            free = carve(free, new double[]{ slot.x(), slot.y(), slot.w(), slot.h() });
            // prevType and anchor change only on a successful placement, so a spilled part between
            // two identical parts does not break their clustering.
            prevType = type;
            anchor = new double[]{ slot.x(), slot.y() };
        }
    }

    /** Key shared by parts with the same bounding-box width and height, quantised to 0.1 units. */
    private static long typeKey(ShapeNester.Shape s) {
        BoundingBox b = s.outline().bounds();
        long w = Math.round((b.maxX() - b.minX()) * 10);
        long h = Math.round((b.maxY() - b.minY()) * 10);
        // Packs the quantised width and height into one key, e.g. a 12.34 x 5.06 box gives 123 *
        // 1,000,000 + 51 = 123000051. Heights of 100,000 units or more would spill into the width
        // field.
        return w * 1_000_000L + h;
    }

    /* ---- free-rectangle map ------------------------------------------------------------ */

    /** Initial free space: the board inside its margin, with the reserved rectangles (grown by
     *  the gap) carved out. */
    private static List<double[]> seedFree(double boardWidth, double boardLength, double gap,
                                             double boardMargin, List<double[]> reserved) {
        // Footprints already carry gap/2 on each side, so only the rest of the margin is inset.
        double inset = Math.max(0, boardMargin - gap / 2);
        List<double[]> free = new ArrayList<>();
        free.add(new double[]{ inset, inset, boardWidth - 2 * inset, boardLength - 2 * inset });
        for (double[] r : reserved) {
            // Growing by the full gap on each side keeps parts a gap away from the reserved
            // rectangle, even though footprints already carry half a gap.
            free = carve(free, new double[]{ r[0] - gap, r[1] - gap, r[2] + 2 * gap, r[3] + 2 * gap });
        }
        return free;
    }

    private static ShapeNester.RectPlace bestSlot(ShapeNester.Shape s, List<double[]> free, double gap,
                                                   double[] anchor, Fit fit) {
        // Exactly the gap-grown footprint ShapeNester.realize commits: gap/2 + the part's
        // clearance per edge.
        double halo = gap + 2 * s.clearance();
        double rw = boxWidth(s.outline()) + halo;
        double rh = boxHeight(s.outline()) + halo;
        double[] best = null; // {x, y, w, h}
        int bestQ = 0;
        double bestScore = Double.MAX_VALUE;
        // A part that is not rotatable tries only quarter turn 0. Otherwise quarter turn 1 swaps
        // the footprint's width and height.
        for (int q : s.rotatable() ? new int[]{ 0, 1 } : new int[]{ 0 }) {
            double fw = q == 0 ? rw : rh;
            double fh = q == 0 ? rh : rw;
            double[] hit = bestFreeRect(free, fw, fh, anchor, fit);
            // The strict comparison means an unturned fit wins a tie against the turned one.
            if (hit != null && hit[2] < bestScore) {
                bestScore = hit[2];
                bestQ = q;
                best = new double[]{ hit[0], hit[1], fw, fh };
            }
        }
        // The returned w and h are the padded footprint, not the outline box. The caller carves
        // exactly this rectangle.
        return best == null ? null : new ShapeNester.RectPlace(s, best[0], best[1], bestQ, best[2], best[3]);
    }

    /** Best-scoring free rect the footprint fits in, as {@code {x, y, score}}, or null. */
    private static double[] bestFreeRect(List<double[]> free, double fw, double fh, double[] anchor, Fit fit) {
        double[] best = null;
        double bestScore = Double.MAX_VALUE;
        for (double[] fr : free) {
            // EPS lets a footprint that matches a free rect's size, up to rounding, still fit.
            if (fw > fr[2] + ShapeNester.EPS || fh > fr[3] + ShapeNester.EPS) continue;
            // Without an anchor, ties lean to low y then low x; with one, to rects near it.
            double tie = anchor == null ? 1e-4 * (fr[1] + 1e-3 * fr[0])       // maxrects bottom-left
                                        : CLUSTER_BIAS * Math.hypot(fr[0] - anchor[0], fr[1] - anchor[1]);
            // The tie term is tiny next to the leftover, so it mostly separates rects of equal
            // leftover. With an anchor, 0.005 per unit of distance can outweigh small leftover
            // differences.
            double score = leftover(fr, fw, fh, fit) + tie;
            if (score < bestScore) {
                bestScore = score;
                best = new double[]{ fr[0], fr[1], score };
            }
        }
        return best;
    }

    private static double leftover(double[] fr, double fw, double fh, Fit fit) {
        double dw = fr[2] - fw;
        double dh = fr[3] - fh;
        return switch (fit) {
            // Leftovers are never negative here, because rects the footprint does not fit were
            // skipped by the caller.
            case SHORT_SIDE -> Math.min(dw, dh);
            case LONG_SIDE -> Math.max(dw, dh);
            // AREA scores the whole free rect's spare area, so a smaller free rect that fits is
            // preferred.
            case AREA -> fr[2] * fr[3] - fw * fh;
        };
    }

    /** Cut a committed box {@code b} out of every free rect it overlaps (top/bottom/left/right
     *  leftovers), then prune anything fully covered by another free rect. */
    private static List<double[]> carve(List<double[]> free, double[] b) {
        List<double[]> next = new ArrayList<>();
        for (double[] fr : free) {
            // No overlap (allowing shared edges) ⇒ the rect survives untouched.
            if (b[0] >= fr[0] + fr[2] - ShapeNester.EPS || b[0] + b[2] <= fr[0] + ShapeNester.EPS
                || b[1] >= fr[1] + fr[3] - ShapeNester.EPS || b[1] + b[3] <= fr[1] + ShapeNester.EPS) {
                next.add(fr);
                continue;
            }
            // The left and right remainders keep the free rect's full height, and bottom and top
            // keep its full width. These overlapping maximal rects are what pruneContained later
            // thins out.
            if (b[0] > fr[0] + ShapeNester.EPS) { // left remainder
                next.add(new double[]{ fr[0], fr[1], b[0] - fr[0], fr[3] });
            }
            if (b[0] + b[2] < fr[0] + fr[2] - ShapeNester.EPS) { // right remainder
                double x = b[0] + b[2];
                next.add(new double[]{ x, fr[1], fr[0] + fr[2] - x, fr[3] });
            }
            if (b[1] > fr[1] + ShapeNester.EPS) { // bottom remainder
                next.add(new double[]{ fr[0], fr[1], fr[2], b[1] - fr[1] });
            }
            if (b[1] + b[3] < fr[1] + fr[3] - ShapeNester.EPS) { // top remainder
                double y = b[1] + b[3];
                next.add(new double[]{ fr[0], y, fr[2], fr[1] + fr[3] - y });
            }
        }
        // Remainders of one rect are often contained in remainders of another. Pruning keeps the
        // list from growing with every carve.
        return pruneContained(next);
    }

    /** Drop any free rect fully inside another (keeping the first of a duplicate pair). */
    private static List<double[]> pruneContained(List<double[]> rects) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < rects.size(); i++) {
            double[] a = rects.get(i);
            // Slivers no wider than EPS are dropped here, before any containment check.
            if (a[2] <= ShapeNester.EPS || a[3] <= ShapeNester.EPS) continue;
            boolean contained = false;
            for (int j = 0; j < rects.size() && !contained; j++) {
                double[] b = rects.get(j);
                boolean bInA = contains(a, b);
                boolean aInB = contains(b, a);
                if (j == i) continue;
                // a ⊆ b; if identical keep the earlier one. Drop a.
                if (aInB && (!bInA || j < i)) contained = true;
            }
            if (!contained) out.add(a);
        }
        return out;
    }

    private static boolean contains(double[] a, double[] b) {
        return a[0] <= b[0] + ShapeNester.EPS && a[1] <= b[1] + ShapeNester.EPS
            && a[0] + a[2] >= b[0] + b[2] - ShapeNester.EPS && a[1] + a[3] >= b[1] + b[3] - ShapeNester.EPS;
    }

    private static double boxWidth(Polygon poly) {
        BoundingBox b = poly.bounds();
        return b.maxX() - b.minX();
    }

    private static double boxHeight(Polygon poly) {
        BoundingBox b = poly.bounds();
        return b.maxY() - b.minY();
    }

}
