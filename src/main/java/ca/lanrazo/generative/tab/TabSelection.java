package ca.lanrazo.generative.tab;

import ca.lanrazo.polygon.BoundingBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The <em>how</em> layer of tab selection: the per-part greedy that grows a
 * candidate pool into a set of tabs. {@link TabCandidates} decides
 * <em>where</em> a tab may sit; {@link TabRaft} decides <em>whether</em> a
 * part's tabs hold it up on the board. Everything here concerns one part and
 * its tabs — no board, no other part.
 */
public final class TabSelection {

    /**
     * A gain must exceed this margin, so rounding noise in coverage scores never counts as
     * progress and the loops end.
     */
    private static final double GAIN_EPS = 1e-9;

    private TabSelection() {}

    /**
     * Select holding tabs for one part: {@link #grow} an empty set over its
     * candidate pool toward 0.85 coverage. Reaching the cap of 8 tabs first is
     * not an error; the caller judges whether the result holds.
     */
    public static List<HoldingTabs.Cand> select(List<HoldingTabs.Cand> pool, BoundingBox bbox) {
        List<HoldingTabs.Cand> chosen = new ArrayList<>();
        grow(chosen, pool, bbox, HoldingTabs.COVERAGE_TARGET);
        return chosen;
    }

    /**
     * Grow {@code chosen} in place toward a coverage {@code target}: seed an
     * empty set with its corner-most candidate, then repeatedly add the
     * candidate with the largest coverage-score gain until the target holds,
     * 8 tabs are chosen, or no candidate still adds.
     */
    public static void grow(List<HoldingTabs.Cand> chosen, List<HoldingTabs.Cand> pool, BoundingBox bbox, double target) {
        // Only an empty set is seeded; a non-empty set from earlier stages is grown from where it
        // stands.
        if (chosen.isEmpty()) {
            HoldingTabs.Cand seed = cornerMost(pool, bbox, chosen);
            // An empty or wholly inadmissible pool leaves chosen empty, which the board layer
            // reads as not grounded.
            if (seed == null) return;
            chosen.add(seed);
        }
        // The loop stops at 8 tabs, at the target, or when no candidate adds more than GAIN_EPS.
        while (chosen.size() < HoldingTabs.MAX_TABS
                && HoldingTabs.coverage(bbox, chosen) < target) {
            HoldingTabs.Cand best = widestGain(chosen, pool, bbox);
            if (best == null) return;
            chosen.add(best);
        }
    }

    /** The admissible candidate raising coverage score the most, or {@code null} when none adds. */
    private static HoldingTabs.Cand widestGain(List<HoldingTabs.Cand> chosen, List<HoldingTabs.Cand> pool, BoundingBox bbox) {
        HoldingTabs.Cand best = null;
        double bestScore = HoldingTabs.coverageScore(bbox, chosen);
        for (HoldingTabs.Cand c : pool) {
            if (!HoldingTabs.accepts(chosen, c)) {
                continue;
            }
            // Trial add and remove leave chosen as it was once scoring is done.
            chosen.add(c);
            double score = HoldingTabs.coverageScore(bbox, chosen);
            chosen.remove(chosen.size() - 1);
            if (score > bestScore + GAIN_EPS) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    /** The admissible candidate farthest from the bbox center. */
    private static HoldingTabs.Cand cornerMost(List<HoldingTabs.Cand> pool, BoundingBox bbox, List<HoldingTabs.Cand> chosen) {
        double cx = (bbox.minX() + bbox.maxX()) / 2.0;
        double cy = (bbox.minY() + bbox.maxY()) / 2.0;
        HoldingTabs.Cand best = null;
        double bestDist = -1.0;
        for (HoldingTabs.Cand c : pool) {
            if (!HoldingTabs.accepts(chosen, c)) {
                continue;
            }
            double d = Math.hypot(c.point().x() - cx, c.point().y() - cy);
            // Strict comparison keeps the first of equally distant candidates, so the seed follows
            // pool order on ties.
            if (d > bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /** {@code c} is the same candidate (same edge and location) as one already in {@code chosen}. */
    public static boolean alreadyChosen(List<HoldingTabs.Cand> chosen, HoldingTabs.Cand c) {
        for (HoldingTabs.Cand existing : chosen) {
            // Identity is edge index plus position t within 1e-9; the point itself is not
            // compared.
            if (existing.edge() == c.edge() && Math.abs(existing.t() - c.t()) < 1e-9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduce chosen candidates to tab placements, sorted by edge and then by
     * position along it, independent of the order the candidates were chosen in.
     */
    public static List<HoldingTabs.Tab> toTabs(List<HoldingTabs.Cand> chosen) {
        List<HoldingTabs.Tab> tabs = new ArrayList<>(chosen.size());
        for (HoldingTabs.Cand c : chosen) {
            tabs.add(new HoldingTabs.Tab(c.edge(), c.t()));
        }
        // Sorting makes the output independent of the greedy order in which tabs were added.
        tabs.sort(Comparator.comparingInt(HoldingTabs.Tab::edge).thenComparingDouble(HoldingTabs.Tab::t));
        return tabs;
    }
}
