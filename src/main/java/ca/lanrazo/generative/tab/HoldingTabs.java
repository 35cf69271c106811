package ca.lanrazo.generative.tab;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Offcut;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holding-tab generator: small uncut bridges that keep a part attached to the sheet while it is cut.
 *
 * <p>Tabs are chosen for coverage of the part's bounding box rather than for nearness to its centre, so
 * the part is held on several sides. A part whose tabs do not reach {@link #COVERAGE_HELD} is reported
 * as weakly held in {@link Result#note()}.</p>
 */
public final class HoldingTabs {

    public static final double IDEAL_SPACING_MM = 150.0;

    /**
     * Closest two chosen tabs may sit, millimetres.
     */
    public static final double MIN_SPACING_MM = 30.0;

    /**
     * Bounds on the number of tabs proposed.
     */
    public static final int MIN_TABS = 3;
    public static final int MAX_TABS = 8;

    /**
     * Coverage fractions of the part's bounding box. {@link #COVERAGE_HELD} is the least a stable hold
     * needs.
     */
    public static final double COVERAGE_TARGET = 0.85;
    public static final double COVERAGE_HELD = 0.65;

    /**
     * Target tab counts by the part's longer bounding dimension.
     */
    public static final int SMALL_PART_TABS = 4;
    public static final int LARGE_PART_TABS = 6;

    /**
     * Longer-dimension threshold (millimetres) between {@link #SMALL_PART_TABS} and
     * {@link #LARGE_PART_TABS}.
     */
    public static final double LARGE_PART_MM = 250.0;

    /**
     * Shortest straight edge that takes a tab, as a multiple of the reference size.
     */
    public static final double MIN_EDGE_FACTOR = 2.5;
    public static final int MAX_PER_EDGE = 8;

    /**
     * Most chosen tabs on one edge.
     */
    public static final int MAX_CHOSEN_PER_EDGE = 3;

    public static final double CORNER_CLEAR_FACTOR = 1.25;

    public static final double CORNER_CLEAR_MIN_MM = 10.0;

    public static final double NOTCH_RECESS_MIN_MM = 1.0;

    public static final double NORMAL_PROBE = 0.1;

    /**
     * Smallest bounding width and height, millimetres, of a feature that gets its own tabs.
     */
    public static final double SLUG_MIN_MM = 15.0;

    public static final double JOINERY_PART_MIN_MM = 60.0;
    public static final double JOINERY_DEPTH_MAX_MM = 20.0;
    public static final double TIP_SPAN_FRACTION = 0.5;
    public static final double PIN_MAX_MM = 40.0;
    public static final double PIN_EDGE_FACTOR = 0.8;

    public static final double MAX_BRIDGE_GAP_FACTOR = 2.0;

    public static final double FACING_DOT = -0.99;

    /**
     * Note given when no tab candidate holds to surviving stock.
     */
    public static final String BOXED_IN_NOTE =
        "no surviving stock to hold to — every edge faces another part's cut; nest so an edge faces uncut stock, or add a manual tab";

    private HoldingTabs() {
    }

    /**
     * A tab on outline edge {@code edge}, at fraction {@code t} along it.
     */
    public record Tab(int edge, double t) {
    }

    enum Side {
        RIGHT, UP, LEFT, DOWN;

        static Side of(Point normal) {
            // Ties go to the horizontal side, and a zero component counts as positive, so a
            // diagonal normal is RIGHT or LEFT.
            if (Math.abs(normal.x()) >= Math.abs(normal.y())) {
                return normal.x() >= 0 ? RIGHT : LEFT;
            }
            return normal.y() >= 0 ? UP : DOWN;
        }
    }

    /**
     * Tabs for an outline and its features, whether they hold the part, and the reason when they do not.
     * {@code note} is empty exactly when the part is held.
     */
    public record Result(
            java.util.List<Tab> tabs,
            java.util.List<java.util.List<Tab>> featureTabs,
            boolean held,
            String note) {
        public Result {
            // Copied so a Result cannot change after it is built, even if the caller's lists later
            // do.
            tabs = List.copyOf(tabs);
            featureTabs = List.copyOf(featureTabs);
        }
    }

    record Cand(int edge, double t, Point point, Point normal, Side side, double edgeLen, boolean effective) {
    }

    record Edge(int index, Point a, Point normal, double ux, double uy, double len) {
    }

    record Bridge(int i, Cand ci, int j, Cand cj) {
    }

    /**
     * Centre of a tab in the outline's own frame.
     */
    public static Point centre(Polygon outline, Tab tab) {
        java.util.List<Point> verts = outline.vertices();
        Point a = verts.get(tab.edge());
        Point b = verts.get((tab.edge() + 1) % verts.size());
        return Points.lerp(a, b, tab.t());
    }

    /**
     * Simple tab placement over the outline's straight edges at least {@link #MIN_EDGE_FACTOR} times the
     * reference size long. The target count is dealt round robin from the longest edge down, each edge
     * taking at most as many tabs as minimum edge lengths fit in it, spaced evenly along it. Empty when
     * no straight edge is long enough.
     */
    public static java.util.List<Tab> forOutline(Polygon outline, double referenceSize) {
        int n = outline.size();
        double minEdge = MIN_EDGE_FACTOR * referenceSize;
        java.util.List<Point> verts = outline.vertices();
        java.util.List<double[]> candidates = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point a = verts.get(i);
            Point b = verts.get((i + 1) % n);
            double len = Points.distance(a, b);
            if (outline.edgeArc(i) == null && len >= minEdge) {
                candidates.add(new double[]{i, len});
            }
        }
        if (candidates.isEmpty()) {
            return java.util.List.of();
        }
        candidates.sort((x, y) -> Double.compare(y[1], x[1]));
        // Clamped to MIN_TABS..MAX_TABS; with the current sizes the target is 4 or 6.
        int target = Math.max(MIN_TABS, Math.min(MAX_TABS, targetTabs(outline)));
        int[] cap = new int[candidates.size()];
        int totalCap = 0;
        for (int k = 0; k < candidates.size(); k++) {
            // Each edge takes one tab per whole minimum length, and at least one. Example: length
            // 70 with minEdge 25 gives 2.
            cap[k] = Math.max(1, (int) Math.floor(candidates.get(k)[1] / minEdge));
            totalCap += cap[k];
        }
        // Capped at total capacity; otherwise the round robin below would never finish.
        int want = Math.min(target, totalCap);
        int[] placed = new int[candidates.size()];
        int done = 0;
        int k = 0;
        // Dealt one per pass from the longest edge down, so long edges get tabs first and extras
        // spread over edges.
        while (done < want) {
            if (placed[k] < cap[k]) {
                placed[k]++;
                done++;
            }
            k = (k + 1) % candidates.size();
        }
        java.util.List<Tab> tabs = new java.util.ArrayList<>(want);
        for (int e = 0; e < candidates.size(); e++) {
            int edge = (int) candidates.get(e)[0];
            for (int j = 0; j < placed[e]; j++) {
                // Even spacing that keeps clear of the ends: two tabs sit at t = 1/3 and 2/3.
                tabs.add(new Tab(edge, (j + 1.0) / (placed[e] + 1)));
            }
        }
        // Sorted by edge, then by t, so output order follows the outline and not edge length.
        tabs.sort((x, y) -> x.edge() != y.edge()
                ? Integer.compare(x.edge(), y.edge())
                : Double.compare(x.t(), y.t()));
        return tabs;
    }

    /**
     * Tabs for one placed outline, chosen among the candidates that hold to the offcut's surviving stock.
     * Reports {@link #BOXED_IN_NOTE} when no candidate does.
     */
    public static Result forPlacedPart(Polygon outline, Offcut offcut, double referenceSize) {
        java.util.List<Cand> candidates = TabCandidates.candidates(outline, referenceSize, offcut, true, java.util.Set.of());
        java.util.List<Cand> effective = new java.util.ArrayList<>();
        for (Cand c : candidates) {
            if (c.effective()) {
                effective.add(c);
            }
        }
        BoundingBox bbox = outline.bounds();
        java.util.List<Cand> chosen = TabSelection.select(effective, bbox);
        // No effective candidate gives the boxed-in note; otherwise verify decides, and an empty
        // note means held.
        String note = effective.isEmpty() ? BOXED_IN_NOTE : verify(bbox, chosen);
        return new Result(TabSelection.toTabs(chosen), java.util.List.of(), note.isEmpty(), note);
    }

    /**
     * Tabs for a placed part: the outline's tabs plus, per feature, its own tabs. Features flagged for
     * auto tabs get none here.
     */
    public static Result forPlacedPart(Part part, Offcut offcut, double referenceSize) {
        Result outline = forPlacedPart(part.outline(), offcut, referenceSize);
        java.util.List<java.util.List<Tab>> featureTabs = new java.util.ArrayList<>(part.features().size());
        for (int f = 0; f < part.features().size(); f++) {
            // Auto-tab features still get a slot holding an empty list, so indices stay aligned
            // with part.features().
            featureTabs.add(part.featureAutoTabs().get(f) ? java.util.List.of()
                    : forFeature(part.features().get(f), referenceSize));
        }
        return new Result(outline.tabs(), featureTabs, outline.held(), outline.note());
    }

    /**
     * Board-level holding tabs. Thin wrapper over {@link TabRaft}.
     */
    public static java.util.List<Result> forBoard(java.util.List<Part> parts, Offcut offcut, double ref) {
        return TabRaft.forBoard(parts, offcut, ref);
    }

    /**
     * Holding tabs for one interior feature; empty when the feature is narrower than
     * {@link #SLUG_MIN_MM} either way or has no candidates.
     */
    public static java.util.List<Tab> forFeature(Polygon feature, double referenceSize) {
        BoundingBox b = feature.bounds();
        // The feature must reach SLUG_MIN_MM in both width and height.
        if (b.maxX() - b.minX() < SLUG_MIN_MM || b.maxY() - b.minY() < SLUG_MIN_MM) {
            return java.util.List.of();
        }
        java.util.List<Cand> candidates = TabCandidates.candidates(feature, referenceSize, null, false, java.util.Set.of());
        if (candidates.isEmpty()) {
            return java.util.List.of();
        }
        return TabSelection.toTabs(TabSelection.select(candidates, b));
    }

    /** Target tab count for a part's outline, by its longer bounding dimension. */
    public static int targetTabs(Polygon outline) {
        BoundingBox b = outline.bounds();
        double longer = Math.max(b.maxX() - b.minX(), b.maxY() - b.minY());
        return longer >= LARGE_PART_MM ? LARGE_PART_TABS : SMALL_PART_TABS;
    }

    /// True when at least {@link #MIN_TABS} tabs are chosen and they cover at least
    /// {@link #COVERAGE_HELD} of the part's bounding box.
    public static boolean stableHold(BoundingBox bbox, java.util.List<Cand> chosen) {
        return chosen.size() >= MIN_TABS && coverage(bbox, chosen) >= COVERAGE_HELD;
    }

    /// Fraction of the bounding box covered by the chosen tabs' points, as measured by {@link TabCoverage}.
    public static double coverage(BoundingBox bbox, java.util.List<Cand> chosen) {
        return TabCoverage.fraction(bbox, points(chosen));
    }

    /// Coverage plus a tiny bias toward tabs spread across the bounding box; zero for an empty box or
    /// no tabs.
    public static double coverageScore(BoundingBox bbox, java.util.List<Cand> chosen) {
        double w = bbox.maxX() - bbox.minX();
        double h = bbox.maxY() - bbox.minY();
        if (w <= 0 || h <= 0 || chosen.isEmpty()) {
            return 0;
        }
        java.util.List<Point> pts = points(chosen);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Point p : pts) {
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
        }
        // Spread of the tab points as a share of the box's half-perimeter, 0 to 1.
        double span = ((maxX - minX) + (maxY - minY)) / (w + h);
        // The 0.001 weight makes spread only break ties between near-equal coverages.
        return coverage(bbox, chosen) + 0.001 * span;
    }

    private static java.util.List<Point> points(java.util.List<Cand> chosen) {
        java.util.List<Point> pts = new java.util.ArrayList<>(chosen.size());
        for (Cand c : chosen) {
            pts.add(c.point());
        }
        return pts;
    }

    /**
     * Whether {@code c} may join {@code chosen}: fewer than {@link #MAX_TABS} tabs so far, not already
     * chosen, at most {@link #MAX_CHOSEN_PER_EDGE} tabs on one edge, and no tab within
     * {@link #MIN_SPACING_MM} of another.
     */
    public static boolean accepts(java.util.List<Cand> chosen, Cand c) {
        if (chosen.size() >= MAX_TABS || TabSelection.alreadyChosen(chosen, c)) {
            return false;
        }
        int onEdge = 0;
        for (Cand kept : chosen) {
            // Counts this edge's tabs as it goes; reaching the limit rejects the candidate before
            // its spacing is checked.
            if (kept.edge() == c.edge() && ++onEdge >= MAX_CHOSEN_PER_EDGE) {
                return false;
            }
            if (Points.distance(c.point(), kept.point()) < MIN_SPACING_MM) {
                return false;
            }
        }
        return true;
    }

    /**
     * Why the chosen tabs do not hold the part stably, or "" when they do.
     */
    private static String verify(BoundingBox bbox, java.util.List<Cand> chosen) {
        if (chosen.isEmpty()) {
            return "no straight edge long enough for a holding tab";
        }
        if (stableHold(bbox, chosen)) {
            return "";
        }
        // Rounded to a whole percent for the message only; the held decision uses the exact
        // fraction.
        long pct = Math.round(coverage(bbox, chosen) * 100);
        return "weakly held — the tabs span only " + pct + "% of the part; nest so more edges face stock, or add a manual tab";
    }

}
