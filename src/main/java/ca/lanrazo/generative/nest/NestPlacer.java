package ca.lanrazo.generative.nest;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.nest.ShapeNester.Placed;
import ca.lanrazo.generative.nest.ShapeNester.Shape;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Places shapes into the remaining space of a board, one at a time, in quarter-turn rotations.
 * <p>A placement is a {@link Placed} whose outline sits on the board clear of everything already
 * there, or inside a window opening of an already-placed shape.
 */
public final class NestPlacer {
    /** Upper bound on compaction passes. */
    private static final int MAX_COMPACT_PASSES = 4;

    private NestPlacer() {
    }

    /** Free-floating candidate rotations in quarter turns (0°, 90°, 180°, 270°). */
    private static final int[] FREE_TURNS = {0, 1, 2, 3};
    /** Rotations for grained material: stay grain-locked (0° / 180°), no 90° flips. */
    private static final int[] GRAINED_TURNS = {0, 2};

    /**
     * A placed shape's blocker data — its collision ring, the ring's bounding box, a pre-built
     * collision index, and the window data — derived once per already-placed shape instead of
     * recomputed for every candidate position the placer tests.
     */
    private record Blocker(double[][] outline, double[] box, CollisionGeom.Idx index, double[][][] windows,
                           double[][] winBoxes, double[] maxWin) {
    }

    /**
     * Finds the lowest, left-most legal spot for {@code shape} among {@code placed} on the board, in
     * whichever candidate rotation sits lowest-then-leftmost, or {@code null} if it cannot be placed.
     * <p>Within a rotation, candidates are tried lowest band first, so the first fit found is that
     * rotation's lowest.
     */
    public static Placed place(Shape shape, List<Placed> placed, double boardWidth, double boardLength,
                               double gap, double step) {
        // Stays null until some rotation yields a fit; if no rotation fits anywhere, null is
        // returned.
        Placed best = null;
        // The collision ring is grown by both the sheet gap and the shape's own clearance, so two
        // shapes with clearance c1 and c2 keep at least gap + c1 apart from the ring side.
        double halo = gap + shape.clearance();
        // Collision data of each already-placed shape is built once per call instead of once per
        // candidate position tested.
        Blocker[] blockers = blockersOf(placed);
        // Grained shapes only try 0 and 2 quarter turns, so their grain never swings 90°.
        for (int q : (shape.rotatable() ? FREE_TURNS : GRAINED_TURNS)) {
            Placed cand = placeRotation(shape, q, halo, boardWidth, boardLength, step, blockers);
            // Ties within 1e-6 keep the earlier rotation, so on equal spots a lower quarter-turn
            // count wins.
            if (cand != null && lowerLeft(cand, best)) {
                best = cand;
            }
        }
        return best;
    }

    /** Whether {@code cand} sits strictly lower (then left) than {@code best}, within epsilon. */
    private static boolean lowerLeft(Placed cand, Placed best) {
        // A 1e-6 band keeps float noise from ranking two equal spots as different; y is compared
        // before x.
        return best == null || cand.originY() < best.originY() - 1e-6
                || (Math.abs(cand.originY() - best.originY()) < 1e-6
                        && cand.originX() < best.originX() - 1e-6);
    }

    private static Placed placeRotation(Shape shape, int q, double halo, double boardWidth, double boardLength,
                                        double step, Blocker[] blockers) {
        Polygon rot = Geometry.turn(shape.outline(), q);
        double[][] raw = NestGeom.verts(rot);
        // Collision runs on the outline inflated by the halo, while the returned outline stays the
        // raw one.
        double[][] inflated = NestGeom.verts(NestGeom.inflate(rot, halo));
        double[] inflatedBox = NestGeom.box(inflated);
        CollisionGeom.Idx movingIdx = CollisionGeom.indexOf(inflated);
        double[][][] windows = new double[shape.windows().size()][][];
        for (int w = 0; w < windows.length; w++) {
            // Window openings are turned by the same quarter turns so they stay aligned with the
            // outline.
            windows[w] = NestGeom.verts(Geometry.turn(shape.windows().get(w), q));
        }
        double[] rb = NestGeom.box(raw);
        // Board bounds use the raw box grown by the halo on every side, so the whole collision ring
        // fits on the board, not just the raw outline.
        double[] ib = {rb[0] - halo, rb[1] - halo, rb[2] + halo, rb[3] + halo};
        double iw = ib[2] - ib[0], ih = ib[3] - ib[1];
        // Rows advance in y from 0, so the first collision-free spot is the lowest for this
        // rotation; the 1e-6 slack lets a box that exactly fills the board still be tried.
        for (double y = 0; y + ih <= boardLength + 1e-6; y += step) {
            // Within a row x goes left to right, so the first fit is also the left-most at that
            // height.
            for (double x = 0; x + iw <= boardWidth + 1e-6; x += step) {
                // Move the halo box's corner to (x,y): the ring and the raw outline shift by the same delta.
                double dx = x - ib[0], dy = y - ib[1];
                if (!collides(inflated, inflatedBox, movingIdx, dx, dy, blockers)) {
                    // The reported origin is the raw box corner after the shift, not the halo
                    // corner; e.g. rb[0]=0, halo=2, x=0 gives dx=2 and ox=2.
                    double ox = rb[0] + dx;
                    double oy = rb[1] + dy;
                    double[][] outline = NestGeom.translate(raw, dx, dy);
                    // The stored collision ring uses only the shape's clearance, without the gap,
                    // because the gap is added again when others test against it.
                    return new Placed(shape.index(), q, outline, NestGeom.collisionOutline(outline, shape.clearance()),
                            shape.clearance(), NestGeom.translateAll(windows, dx, dy), ox, oy);
                }
            }
        }
        return null;
    }

    /**
     * Slides the placed shapes toward the bottom-left corner, first down then left. Only shapes with
     * {@code index >= 0} move; entries with a negative index stay fixed and act as obstacles.
     * <p>{@code results} is updated in place. Runs up to {@link #MAX_COMPACT_PASSES} passes, stopping
     * early once a pass moves nothing.
     */
    public static void compact(List<Placed> results, double gap, double boardMargin, double step) {
        boolean moved = true;
        // Each pass can free room for shapes earlier in the list, so passes repeat until nothing
        // moves or the cap is hit.
        for (int pass = 0; pass < MAX_COMPACT_PASSES && moved; pass++) {
            moved = false;
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).index() < 0) {
                    continue; // fixed entry, not moved
                }
                // Sliding down before left favours filling from the bottom, matching the order
                // place() uses.
                moved |= slideAxis(results, i, 1, gap, boardMargin, step); // down first
                moved |= slideAxis(results, i, 0, gap, boardMargin, step); // then left
            }
        }
    }

    /**
     * Slides shape {@code i} toward lower coordinates along one axis (0=x, 1=y), a step at a time,
     * until the next step would collide or cross {@code boardMargin}.
     */
    private static boolean slideAxis(List<Placed> results, int i, int axis, double gap, double boardMargin,
                                     double step) {
        // The shape being slid is left out so it never collides with itself.
        List<Placed> others = othersPlaced(results, i);
        // `others` is fixed during the slide, so their collision data is built once rather than
        // rebuilt for every trial step.
        Blocker[] blockers = blockersOf(others);
        double[][] raw = results.get(i).outline();
        double[] rawBox = NestGeom.box(raw);
        // The moving ring is grown by gap plus clearance, the same halo place() uses, so
        // compaction keeps the spacing that placement held.
        double[][] inflated = NestGeom.verts(NestGeom.inflate(NestGeom.polygon(raw), gap + results.get(i).clearance()));
        double[] inflatedBox = NestGeom.box(inflated);
        CollisionGeom.Idx movingIdx = CollisionGeom.indexOf(inflated);

        double moved = 0;
        // Trials go step, 2·step, ... downward; moved keeps the last offset that was clear, so the
        // shape stops one step short of the first failure.
        for (double trial = moved - step; ; trial -= step) {
            double dx = (axis == 0) ? trial : 0;
            double dy = (axis == 1) ? trial : 0;
            // Keep the raw outline at or beyond the board margin, not just inside the board edge.
            if (rawBox[0] + dx < boardMargin - 1e-6 || rawBox[1] + dy < boardMargin - 1e-6
                    || collides(inflated, inflatedBox, movingIdx, dx, dy, blockers)) {
                break;
            }
            moved = trial;
        }
        // Exact zero means the first trial already failed, so the list stays untouched.
        if (moved == 0) {
            return false;
        }
        double dx = (axis == 0) ? moved : 0;
        double dy = (axis == 1) ? moved : 0;
        apply(results, i, dx, dy);
        return true;
    }

    private static void apply(List<Placed> results, int i, double dx, double dy) {
        Placed p = results.get(i);
        // The collision ring and the window openings shift along with the outline.
        results.set(i, new Placed(p.index(), p.quarterTurns(), NestGeom.translate(p.outline(), dx, dy),
                NestGeom.translate(p.collision(), dx, dy), p.clearance(),
                NestGeom.translateAll(p.windows(), dx, dy), p.originX() + dx, p.originY() + dy));
    }

    /** All placed shapes except index {@code skip}. */
    private static List<Placed> othersPlaced(List<Placed> placed, int skip) {
        // Capacity is size − 1, clamped at 0 so an empty list does not ask for a negative
        // capacity.
        List<Placed> out = new ArrayList<>(Math.max(0, placed.size() - 1));
        for (int k = 0; k < placed.size(); k++) {
            if (k != skip) {
                out.add(placed.get(k));
            }
        }
        return out;
    }

    /** Builds per-shape collision data, each shape's ring and window boxes computed once up front. */
    private static Blocker[] blockersOf(List<Placed> placed) {
        Blocker[] blockers = new Blocker[placed.size()];
        for (int k = 0; k < placed.size(); k++) {
            Placed p = placed.get(k);
            double[][][] windows = p.windows();
            double[][] winBoxes = new double[windows.length][];
            // The largest window width and height are kept separately; they may come from
            // different windows, so they only give a quick rejection bound.
            double maxW = 0, maxH = 0;
            for (int w = 0; w < windows.length; w++) {
                double[] wb = NestGeom.box(windows[w]);
                winBoxes[w] = wb;
                maxW = Math.max(maxW, wb[2] - wb[0]);
                maxH = Math.max(maxH, wb[3] - wb[1]);
            }
            blockers[k] = new Blocker(p.collision(), NestGeom.box(p.collision()), CollisionGeom.indexOf(p.collision()),
                    windows, winBoxes, new double[] {maxW, maxH});
        }
        return blockers;
    }

    /**
     * True when {@code moving}, offset by {@code (dx,dy)}, hits any blocker and cannot sit inside one
     * of that blocker's windows.
     */
    private static boolean collides(double[][] moving, double[] movingBox, CollisionGeom.Idx movingIdx, double dx,
                                    double dy, Blocker[] blockers) {
        double movingW = movingBox[2] - movingBox[0];
        double movingH = movingBox[3] - movingBox[1];
        for (Blocker b : blockers) {
            // A hit is forgiven only when the moving ring fits wholly inside one of the blocker's
            // windows, which lets small shapes nest in openings of larger ones.
            if (NestGeom.hits(moving, movingBox, movingIdx, dx, dy, b.outline(), b.box(), b.index())
                    && (cannotNest(b, movingW, movingH)
                            || !NestGeom.insideAnyWindow(NestGeom.translate(moving, dx, dy), movingW, movingH,
                                    b.windows(), b.winBoxes()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the moving shape cannot nest in {@code b} at all — the blocker has no windows, or the
     * shape's width or height exceeds the largest window width or height.
     */
    private static boolean cannotNest(Blocker b, double movingW, double movingH) {
        double[] maxWin = b.maxWin();
        // A shape larger than every window on either axis cannot nest, which skips the per-window
        // containment test.
        return b.windows().length == 0 || movingW > maxWin[0] + 1e-6 || movingH > maxWin[1] + 1e-6;
    }
}
