package ca.lanrazo.generative.nest;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs a set of flat parts into a rectangular panel, leaving a gap between parts and a margin
 * around the board edges.
 *
 * <p>Every {@link RectPack} strategy is tried and the pack with the fewest unplaced parts is
 * kept. Within a strategy the parts' padded bounding boxes are rectangle-packed, the result is
 * compacted by {@link NestPlacer}, and parts the rectangle packer could not seat are offered to
 * {@link NestPlacer#place}. A part that still fits nowhere is reported in
 * {@link Nesting.Pack#unplaced()} rather than forced off the panel.
 */
public final class ShapeNester {

    /** Slop for float comparisons / touching-edges. */
    public static final double EPS = 1e-6;

    private ShapeNester() {}

    /** A part to nest.
     *
     *  <p>{@code rotatable == false} marks a part whose orientation must not change.
     *
     *  <p>{@code windows} are boundaries carried in the SAME frame as the outline. They move with
     *  placement and rotation. Empty when the caller has none.
     *
     *  <p>{@code clearance} is EXTRA per-part keep-out grown around the footprint. Zero for
     *  ordinary parts. */
    public record Shape(int index, Polygon outline, boolean rotatable, List<Polygon> windows, double clearance) {

        public Shape {
            // The windows list is copied into an unmodifiable list, so callers cannot change a
            // shape's windows after building it. A null windows list throws.
            windows = List.copyOf(windows);
        }

        /** A shape with no extra clearance. */
        public Shape(int index, Polygon outline, boolean rotatable, List<Polygon> windows) {
            this(index, outline, rotatable, windows, 0);
        }

        /** A shape with no windows and no extra clearance. */
        public Shape(int index, Polygon outline, boolean rotatable) {
            this(index, outline, rotatable, List.of(), 0);
        }

        /** Same part with extra keep-out clearance {@code extra} around its footprint. */
        public Shape withClearance(double extra) {
            return new Shape(index, outline, rotatable, windows, extra);
        }
    }

    /** A part's rectangle slot: lower-left corner {@code (x, y)}, quarter turns and padded size
     *  {@code w} x {@code h}. */
    record RectPlace(Shape shape, double x, double y, int quarterTurns, double w, double h) {}

    /** A seated part (index -1 for a reserved-area phantom): its outline, collision outline,
     *  clearance and windows in board coordinates, and its origin. */
    record Placed(int index, int quarterTurns, double[][] outline, double[][] collision,
                  double clearance, double[][][] windows, double originX, double originY) {}

    /**
     * Pack the parts into a {@code boardWidth} x {@code boardLength} panel.
     *
     * @param shapes parts to nest
     * @param boardWidth panel width (X)
     * @param boardLength panel length (Y)
     * @param gap target spacing between any two parts / part-and-margin
     * @return the layout; unplaced parts (no free spot of that size) appear in
     *         {@link Nesting.Pack#unplaced()}
     */
    public static Nesting.Pack pack(List<Shape> shapes, double boardWidth, double boardLength, double gap) {
        return pack(shapes, boardWidth, boardLength, gap, List.of());
    }

    /** Packs around the reserved rectangles, keeping the pack with the fewest unplaced parts. */
    public static Nesting.Pack pack(List<Shape> shapes, double boardWidth, double boardLength, double gap,
                            double boardMargin, List<double[]> reserved) {
        Nesting.Pack best = null;
        for (RectPack.Strategy strategy : RectPack.STRATEGIES) {
            Nesting.Pack candidate = packWith(strategy, shapes, boardWidth, boardLength, gap, boardMargin, reserved);
            // Only a strictly smaller unplaced count replaces the best, so among equal results the
            // earliest strategy in STRATEGIES wins.
            if (best == null || candidate.unplaced().size() < best.unplaced().size()) {
                best = candidate;
                // Zero unplaced is the minimum, so the remaining strategies are skipped.
                if (best.unplaced().isEmpty()) break; // cannot do better
            }
        }
        return best;
    }

    private static Nesting.Pack packWith(RectPack.Strategy strategy, List<Shape> shapes, double boardWidth,
                                  double boardLength, double gap, double boardMargin, List<double[]> reserved) {
        // Order by the strategy's key; the sort is stable, so ties keep input order.
        List<Shape> order = new ArrayList<>(shapes);
        // Each strategy sorts its own copy, so the caller's list order is never changed.
        order.sort(strategy.order());

        List<RectPlace> rects = new ArrayList<>();
        List<Shape> spilled = new ArrayList<>();
        RectPack.rectanglePack(order, boardWidth, boardLength, gap, boardMargin, reserved, rects, spilled,
                               strategy.fit());
        // Reserved areas join the results as non-part phantoms so later placement avoids them.
        List<Placed> results = new ArrayList<>();
        // The phantoms are added first and carry index -1, so compaction and the second-chance
        // placement treat reserved areas as obstacles. They are left out of the placements.
        for (double[] rect : reserved) results.add(reservedPhantom(rect));
        for (RectPlace rp : rects) results.add(realize(rp, gap));
        // Compaction runs before spilled parts are retried, so the space freed by moving parts
        // together is available to them.
        NestPlacer.compact(results, gap, boardMargin, gap);
        // Give the parts the rectangle packer spilled a second chance on the free outline space.
        List<Integer> unplaced = new ArrayList<>();
        for (Shape s : spilled) {
            Placed p = NestPlacer.place(s, results, boardWidth, boardLength, gap, gap);
            // A part that fails both the rectangle packer and NestPlacer.place is reported by its
            // index only.
            if (p == null) unplaced.add(s.index());
            else results.add(p);
        }
        List<Nesting.Placement> placements = new ArrayList<>(results.size());
        List<double[]> boxes = new ArrayList<>(results.size());
        for (Placed r : results) {
            // Boxes come from every result, including the phantoms, so reported free space
            // excludes reserved areas too.
            boxes.add(NestGeom.grownBox(r.outline(), gap, boardWidth, boardLength));
            if (r.index() >= 0) {
                placements.add(new Nesting.Placement(r.index(), r.originX(), r.originY(), r.quarterTurns()));
            }
        }
        // The free rects here use a gap-wide inset regardless of boardMargin, and they are not
        // pruned for containment, unlike the packer's own map.
        return new Nesting.Pack(placements, unplaced, boardWidth, boardLength, freeRects(boardWidth, boardLength, gap, boxes));
    }

    /** Uniform spacing: the gap is also the margin. See {@link #pack(List, double, double, double,
     *  double, List)}. */
    public static Nesting.Pack pack(List<Shape> shapes, double boardWidth, double boardLength, double gap,
                            List<double[]> reserved) {
        return pack(shapes, boardWidth, boardLength, gap, gap, reserved);
    }

    /** A reserved rectangle as a placed phantom with no part index. */
    private static Placed reservedPhantom(double[] rect) {
        double x = rect[0];
        double y = rect[1];
        double w = rect[2];
        double h = rect[3];
        double[][] outline = { { x, y }, { x + w, y }, { x + w, y + h }, { x, y + h } };
        // The same square serves as both outline and collision outline, with zero clearance and no
        // windows.
        return new Placed(-1, 0, outline, outline, 0, new double[0][][], x, y);
    }

    /** Turns the part and moves it into its rectangle slot. */
    private static Placed realize(RectPlace rp, double gap) {
        Shape shape = rp.shape();
        // The turned outline's box can start anywhere, so it is shifted by its own minimum corner.
        // Windows get the same shift, which keeps them in the outline's frame.
        Polygon rot = Geometry.turn(shape.outline(), rp.quarterTurns());
        double[][] raw = NestGeom.verts(rot);
        double[] rb = NestGeom.box(raw);
        double[][][] windows = new double[shape.windows().size()][][];
        for (int w = 0; w < windows.length; w++) {
            windows[w] = NestGeom.verts(Geometry.turn(shape.windows().get(w), rp.quarterTurns()));
        }
        // the outline's box sits gap/2 + clearance inside the slot
        double inset = gap / 2 + shape.clearance();
        double ox = rp.x() + inset;
        double oy = rp.y() + inset;
        double dx = ox - rb[0];
        double dy = oy - rb[1];
        double[][] outline = NestGeom.translate(raw, dx, dy);
        return new Placed(shape.index(), rp.quarterTurns(), outline,
                          NestGeom.collisionOutline(outline, shape.clearance()), shape.clearance(),
                          NestGeom.translateAll(windows, dx, dy), ox, oy);
    }

    // ---- whole-batch ----------------------------------------------------------------------

    /**
     * Packs the parts onto as many panels as needed, using the gap as margin and no reserved
     * areas.
     */
    public static Nesting.MultiPack packPanels(
        List<Shape> shapes, double boardWidth, double boardLength, double gap
    ) {
        return packPanels(shapes, boardWidth, boardLength, gap, gap, List.of());
    }

    /**
     * Packs panel after panel until every part is placed; parts that fit no fresh panel are
     * reported unplaced.
     */
    public static Nesting.MultiPack packPanels(
        List<Shape> shapes, double boardWidth, double boardLength, double gap, double boardMargin,
        List<double[]> reserved
    ) {
        List<Shape> remaining = new ArrayList<>(shapes);
        List<Nesting.Pack> panels = new ArrayList<>();
        List<Integer> unplaced = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Nesting.Pack pack = pack(remaining, boardWidth, boardLength, gap, boardMargin, reserved);
            // A pass that places nothing on a fresh panel would place nothing on the next one
            // either. Breaking here stops an endless loop and reports every remaining part as
            // unplaced.
            if (pack.placements().isEmpty()) {
                for (Shape s : remaining) unplaced.add(s.index());
                break;
            }
            panels.add(pack);
            List<Integer> spill = pack.unplaced();
            List<Shape> next = new ArrayList<>();
            for (Shape s : remaining) {
                // Parts are matched by index, so two shapes sharing an index would be carried over
                // or dropped together.
                if (spill.contains(s.index())) next.add(s);
            }
            remaining = next;
        }
        return new Nesting.MultiPack(panels, unplaced);
    }

    /**
     * Multi-panel packing with the gap as margin.
     */
    public static Nesting.MultiPack packPanels(
        List<Shape> shapes, double boardWidth, double boardLength, double gap, List<double[]> reserved
    ) {
        return packPanels(shapes, boardWidth, boardLength, gap, gap, reserved);
    }

    /** Whether two outlines overlap. */
    public static boolean overlaps(Polygon a, Polygon b) {
        return CollisionGeom.overlap(NestGeom.verts(a), NestGeom.verts(b));
    }

    /**
     * Free rectangles left on the board, inside a gap-wide margin, after the occupied boxes are
     * cut out.
     */
    private static List<Nesting.Rect> freeRects(double boardWidth, double boardLength, double gap, List<double[]> boxes) {
        List<double[]> free = new ArrayList<>();
        free.add(new double[]{ gap, gap, boardWidth - 2 * gap, boardLength - 2 * gap });
        for (double[] b : boxes) {
            free = splitByBox(free, b);
        }
        List<Nesting.Rect> out = new ArrayList<>(free.size());
        for (double[] r : free) {
            out.add(new Nesting.Rect(r[0], r[1], r[2], r[3]));
        }
        return out;
    }

    /** Subtract one box from every free rect it overlaps, emitting the up-to-four remainders. */
    private static List<double[]> splitByBox(List<double[]> free, double[] b) {
        List<double[]> next = new ArrayList<>();
        for (double[] r : free) {
            // Touching within EPS counts as disjoint, so a box sharing only an edge leaves the
            // free rect whole.
            boolean disjoint = b[0] >= r[0] + r[2] - EPS || b[0] + b[2] <= r[0] + EPS
                || b[1] >= r[1] + r[3] - EPS || b[1] + b[3] <= r[1] + EPS;
            if (disjoint) {
                next.add(r);
                continue;
            }
            if (b[0] > r[0] + EPS) next.add(new double[]{ r[0], r[1], b[0] - r[0], r[3] }); // left
            if (b[0] + b[2] < r[0] + r[2] - EPS) {
                next.add(new double[]{ b[0] + b[2], r[1], r[0] + r[2] - (b[0] + b[2]), r[3] }); // right
            }
            if (b[1] > r[1] + EPS) next.add(new double[]{ r[0], r[1], r[2], b[1] - r[1] }); // bottom
            if (b[1] + b[3] < r[1] + r[3] - EPS) {
                next.add(new double[]{ r[0], b[1] + b[3], r[2], r[1] + r[3] - (b[1] + b[3]) }); // top
            }
        }
        return next;
    }

}
