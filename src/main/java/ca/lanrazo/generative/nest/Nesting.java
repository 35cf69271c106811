package ca.lanrazo.generative.nest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Rectangle packing of items onto a board. Items are nested by their bounding box.
 * <p>Placement works against the free rectangles still left on the board, choosing the spot with
 * the least leftover area, then the tightest short side.
 */
public final class Nesting {
    /** Numeric slop for "fits" comparisons. */
    private static final double EPS = 1e-6;

    private Nesting() {
    }

    /** A single item to nest: its bounding box, whether it may turn, tagged with {@code index}. */
    public record Item(int index, double width, double height, boolean rotatable) {
    }

    /** A placed item: its source {@code index}, board origin, and quarter turns (1 when rotated 90°, else 0). */
    public record Placement(int index, double x, double y, int quarterTurns) {
    }

    /**
     * An empty rectangle still left on the board. {@code (x,y)} is its bottom-left corner;
     * {@code x} and {@code w} run along {@code boardWidth}, {@code y} and {@code h} along
     * {@code boardLength}.
     */
    public record Rect(double x, double y, double w, double h) {
        /** Area of the rectangle. */
        public double area() {
            return w * h;
        }
    }

    /** A packing: placements, indices that did not fit, and the leftover board rectangles. */
    public record Pack(List<Placement> placements, List<Integer> unplaced, double boardWidth, double boardLength,
                       List<Rect> free) {
        public Pack {
            placements = List.copyOf(placements);
            unplaced = List.copyOf(unplaced);
            free = List.copyOf(free);
        }

        public boolean fits() {
            return unplaced.isEmpty();
        }

        /** The largest free rectangle left on the board (by area), or empty if none is left. */
        public Optional<Rect> largestFree() {
            return free.stream().max(Comparator.comparingDouble(Rect::area));
        }
    }

    /**
     * Nests {@code items} onto a {@code boardWidth} × {@code boardLength} board, largest area first.
     * Items that cannot be placed are returned in {@code unplaced}, never silently dropped.
     *
     * @param items       pieces to nest
     * @param boardWidth  board extent along x
     * @param boardLength board extent along y
     * @param gap         gap between pieces, and the margin on every board edge (the usable area is
     *                    {@code boardWidth − 2·gap} × {@code boardLength − 2·gap})
     */
    public static Pack pack(List<Item> items, double boardWidth, double boardLength, double gap) {
        List<double[]> free = new ArrayList<>(); // {x, y, w, h}
        // The single starting free rectangle is inset by gap on every side, which gives the board
        // margin.
        free.add(new double[] {gap, gap, boardWidth - 2 * gap, boardLength - 2 * gap});

        List<Item> order = new ArrayList<>(items);
        // Largest area first; sort is stable, so items of equal area keep their input order.
        order.sort(Comparator.comparingDouble((Item it) -> it.width() * it.height()).reversed());

        List<Placement> placements = new ArrayList<>();
        List<Integer> unplaced = new ArrayList<>();
        for (Item item : order) {
            Candidate best = bestPlacement(free, item);
            if (best == null) {
                unplaced.add(item.index());
                continue;
            }
            placements.add(new Placement(item.index(), best.x(), best.y(), best.rotated() ? 1 : 0));
            // Consume the chosen spot plus the gap on its right and top side, then prune any free
            // rectangle now wholly inside another.
            split(free, best.x(), best.y(), best.w() + gap, best.h() + gap);
            // split yields overlapping maximal rectangles; pruning the contained ones keeps the
            // list from growing with redundant entries.
            prune(free);
        }
        List<Rect> freeRects = new ArrayList<>(free.size());
        for (double[] r : free) {
            freeRects.add(new Rect(r[0], r[1], r[2], r[3]));
        }
        return new Pack(placements, unplaced, boardWidth, boardLength, freeRects);
    }

    /**
     * Items split over as many boards as it takes.
     * <p>{@code panels} is one {@link Pack} per board, in order; {@code unplaced} lists the items left
     * when a fresh board could place none of them. Each panel carries its free rectangles.
     */
    public record MultiPack(List<Pack> panels, List<Integer> unplaced) {
        public MultiPack {
            panels = List.copyOf(panels);
            unplaced = List.copyOf(unplaced);
        }
    }

    /**
     * Nests {@code items} once per board until every one is placed.
     * <p>It runs {@link #pack} on the remaining list, keeps the pieces it placed, and packs the
     * spillover onto a fresh board, until nothing remains or a board places nothing.
     *
     * @param items       pieces to nest
     * @param boardWidth  board extent along x
     * @param boardLength board extent along y
     * @param gap         gap between pieces, and the margin on every board edge
     */
    public static MultiPack packPanels(List<Item> items, double boardWidth, double boardLength, double gap) {
        List<Item> remaining = new ArrayList<>(items);
        List<Pack> panels = new ArrayList<>();
        List<Integer> unplaced = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Pack pack = pack(remaining, boardWidth, boardLength, gap);
            // Every pack call starts with an empty board, so if no item fits a fresh board none
            // ever will; stopping here prevents an endless loop.
            if (pack.placements().isEmpty()) {
                // Nothing landed on a whole board, so nothing ever will — report the rest and stop.
                for (Item item : remaining) {
                    unplaced.add(item.index());
                }
                break;
            }
            panels.add(pack);
            // Indices are matched by set, so items that share an index all spill together.
            Set<Integer> spill = new HashSet<>(pack.unplaced());
            List<Item> next = new ArrayList<>();
            for (Item item : remaining) {
                if (spill.contains(item.index())) {
                    next.add(item);
                }
            }
            remaining = next;
        }
        return new MultiPack(panels, unplaced);
    }

    /** A candidate fit and its scoring: leftover area and short-side tightness (lower is tighter). */
    private record Candidate(double x, double y, double w, double h, boolean rotated, double leftover, double shortSide) {
    }

    private static Candidate bestPlacement(List<double[]> free, Item item) {
        Candidate best = null;
        for (double[] r : free) {
            best = better(best, fit(r, item.width(), item.height(), false));
            if (item.rotatable()) {
                // The rotated try swaps width and height; on equal scores better() prefers the
                // later candidate only when it is strictly tighter on the short side.
                best = better(best, fit(r, item.height(), item.width(), true));
            }
        }
        return best;
    }

    private static Candidate fit(double[] r, double w, double h, boolean rotated) {
        // EPS lets a piece that exactly fills the rectangle still fit despite float error.
        if (w > r[2] + EPS || h > r[3] + EPS) {
            return null;
        }
        // Example: a 10×8 rectangle with a 6×5 piece leaves 80 − 30 = 50 area and short side
        // min(4, 3) = 3.
        double leftover = r[2] * r[3] - w * h;
        double shortSide = Math.min(r[2] - w, r[3] - h);
        return new Candidate(r[0], r[1], w, h, rotated, leftover, shortSide);
    }

    /** Best-area-fit, then best-short-side-fit. */
    private static Candidate better(Candidate a, Candidate b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            return b;
        }
        if (b.leftover() < a.leftover() - EPS) {
            return b;
        }
        if (b.leftover() > a.leftover() + EPS) {
            return a;
        }
        return b.shortSide() < a.shortSide() ? b : a;
    }

    /** Replaces every free rectangle the used spot overlaps with up to four remainders around it. */
    private static void split(List<double[]> free, double ux, double uy, double uw, double uh) {
        List<double[]> next = new ArrayList<>();
        for (double[] r : free) {
            // Rectangles that only touch the used spot within EPS count as not overlapping and are
            // kept whole.
            boolean overlap = !(ux >= r[0] + r[2] - EPS || ux + uw <= r[0] + EPS
                    || uy >= r[1] + r[3] - EPS || uy + uh <= r[1] + EPS);
            if (!overlap) {
                next.add(r);
                continue;
            }
            // The four remainders (left, right, below, above) each span the full other axis, so
            // they overlap one another; this is the maximal-rectangles scheme.
            if (ux > r[0] + EPS) {
                next.add(new double[] {r[0], r[1], ux - r[0], r[3]});
            }
            if (ux + uw < r[0] + r[2] - EPS) {
                next.add(new double[] {ux + uw, r[1], (r[0] + r[2]) - (ux + uw), r[3]});
            }
            if (uy > r[1] + EPS) {
                next.add(new double[] {r[0], r[1], r[2], uy - r[1]});
            }
            if (uy + uh < r[1] + r[3] - EPS) {
                next.add(new double[] {r[0], uy + uh, r[2], (r[1] + r[3]) - (uy + uh)});
            }
        }
        free.clear();
        free.addAll(next);
    }

    /** Drops any free rectangle fully contained in another. */
    private static void prune(List<double[]> free) {
        // Walking i downward keeps removal from shifting indices not yet visited; two identical
        // rectangles contain each other, so only one of them is removed.
        for (int i = free.size() - 1; i >= 0; i--) {
            for (int j = 0; j < free.size(); j++) {
                if (i != j && contains(free.get(j), free.get(i))) {
                    free.remove(i);
                    break;
                }
            }
        }
    }

    private static boolean contains(double[] outer, double[] inner) {
        return outer[0] <= inner[0] + EPS && outer[1] <= inner[1] + EPS
                && outer[0] + outer[2] >= inner[0] + inner[2] - EPS
                && outer[1] + outer[3] >= inner[1] + inner[3] - EPS;
    }
}
