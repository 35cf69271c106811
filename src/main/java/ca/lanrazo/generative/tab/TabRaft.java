package ca.lanrazo.generative.tab;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Offcut;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The <em>board</em> layer of tab selection: what each part on a board
 * carries and whether the parts hold one another up.
 *
 * <p>Each part first selects its own tabs from its effective candidates
 * ({@link TabSelection}); {@link #forBoard} then <b>rafts</b> the part set:
 * parts with tabs of their own are grounded, and bridges between facing edges
 * of two parts join them into one group, so a part without a tab of its own
 * can be grounded through a neighbour. Grounded parts are then topped up
 * smallest-first, and parts still under the coverage floor are rescued.
 */
public final class TabRaft {

    private static final double GAIN_EPS = 1e-9;
    private static final String WEAK_NOTE = "weakly held — the tabs span too little of the part; nest with a "
            + "neighbour or stock along another edge, or add a manual tab";
    private static final double RESCUE_SPACING_MM = 15.0;

    private TabRaft() {}

    /**
     * Select tabs for every part on a board, then <strong>raft</strong> the set as one structure: a part with no
     * tab of its own can be held by a bridge (see {@link HoldingTabs.Bridge}) to a part in a grounded group, and
     * every part's result carries whether it is actually held — grounded and passing
     * {@link HoldingTabs#stableHold}. Each part's {@code part.noTabEdges()} are kept off its candidates, and each
     * part's features get their own tabs.
     */
    public static List<HoldingTabs.Result> forBoard(List<Part> parts, Offcut offcut, double ref) {
        int m = parts.size();
        // Keep-out edges, per part.
        List<Set<Integer>> noTabs = new ArrayList<>(m);
        List<BoundingBox> bbox = new ArrayList<>(m);
        List<List<HoldingTabs.Cand>> effective = new ArrayList<>(m);
        List<List<HoldingTabs.Cand>> chosen = new ArrayList<>(m);
        for (Part part : parts) {
            noTabs.add(new HashSet<>(part.noTabEdges()));
            bbox.add(part.outline().bounds());
        }
        // Per part: select tabs (keep-outs included) — chosen drives the
        // rafting below, effective is kept whole for the later stages.
        for (int i = 0; i < m; i++) {
            List<HoldingTabs.Cand> eff = effectiveCandidates(parts.get(i).outline(), offcut, ref, noTabs.get(i));
            effective.add(eff);
            chosen.add(TabSelection.select(eff, bbox.get(i)));
        }
        int[] parent = anchorRaft(parts, noTabs, effective, chosen, bbox, ref);
        return assembleResults(parts, chosen, parent, bbox, ref);
    }

    /**
     * Effective candidates of one outline: the shared {@link TabCandidates}
     * set with joinery filtering on, kept only where they reach stock.
     */
    private static List<HoldingTabs.Cand> effectiveCandidates(Polygon outline, Offcut offcut, double ref,
            Set<Integer> noTab) {
        List<HoldingTabs.Cand> eff = new ArrayList<>();
        for (HoldingTabs.Cand c : TabCandidates.candidates(outline, ref, offcut, true, noTab)) {
            if (c.effective()) eff.add(c);
        }
        return eff;
    }

    /**
     * Phase 1 + 2 of {@link #forBoard}. Phase 1 grounds every part that has
     * tabs of its own, then realizes each bridge that joins two still separate
     * groups, so linked parts hold together as a raft; phase 2
     * ({@link #topUp}) strengthens the grounded parts. Returns the group
     * forest as a union-find {@code parent}, whose extra last slot is the
     * ground.
     */
    private static int[] anchorRaft(List<Part> parts, List<Set<Integer>> noTabs,
            List<List<HoldingTabs.Cand>> effective, List<List<HoldingTabs.Cand>> chosen,
            List<BoundingBox> bbox, double ref) {
        int m = parts.size();
        // Index m is an extra union-find node standing for the stock; joining a part to it marks
        // that part grounded.
        int ground = m;                                // sink: the stock holds a grounded part
        int[] parent = new int[m + 1];
        for (int i = 0; i <= m; i++) parent[i] = i;
        // Only parts that already chose their own tabs are joined to the ground here.
        for (int i = 0; i < m; i++) if (!chosen.get(i).isEmpty()) union(parent, i, ground);
        // All pairwise bridges, computed once.
        List<HoldingTabs.Bridge> bridges = new ArrayList<>();
        for (int i = 0; i < m; i++) {
            for (int j = i + 1; j < m; j++) {
                bridges.addAll(TabCandidates.bridgesBetween(parts.get(i).outline(), i, noTabs.get(i),
                        parts.get(j).outline(), j, noTabs.get(j), ref));
            }
        }
        // ---- Phase 1: realize every bridge that joins two separate groups ----
        for (HoldingTabs.Bridge br : bridges) {
            // A bridge is realized only when it links two different groups; bridges inside one
            // group are left for topUp and rescue.
            if (find(parent, br.i()) != find(parent, br.j())) {
                realize(br, chosen);
                // Groups merged here are not joined to ground unless one side already was, so a
                // bridged pair with no own tabs stays ungrounded.
                union(parent, br.i(), br.j());
            }
        }
        // ---- Phase 2: top up smallest-first ----
        topUp(chosen, effective, bridges, bbox, parent, ground);
        return parent;
    }

    /**
     * Phase 2 of {@link #anchorRaft}: walk the grounded parts smallest-first
     * by bounding-box area, grow each toward 0.85 coverage from its own
     * candidates, then with bridges if still short, and rescue any left under
     * 0.65 coverage.
     */
    private static void topUp(List<List<HoldingTabs.Cand>> chosen, List<List<HoldingTabs.Cand>> effective,
            List<HoldingTabs.Bridge> bridges, List<BoundingBox> bbox,
            int[] parent, int ground) {
        List<Integer> order = new ArrayList<>();
        // Only grounded parts are topped up; ungrounded groups keep the tabs chosen so far.
        for (int i = 0; i < chosen.size(); i++) if (find(parent, i) == find(parent, ground)) order.add(i);
        // Smallest parts go first, so bridges they realize are already in place when larger
        // neighbours are topped up.
        order.sort(Comparator.comparingDouble(i -> area(bbox.get(i))));
        for (int i : order) {
            TabSelection.grow(chosen.get(i), effective.get(i), bbox.get(i), HoldingTabs.COVERAGE_TARGET);
            // Still short of the target: add bridges touching this part.
            if (HoldingTabs.coverage(bbox.get(i), chosen.get(i)) < HoldingTabs.COVERAGE_TARGET) {
                // Realizing a bridge also adds a site to the neighbour, so that neighbour's tab
                // count and coverage change too.
                growBridges(i, chosen, bridges, bbox.get(i));
            }
            // ---- Rescue: a part still under the floor gets tabs or bridges
            // added by the best coverage-score gain, spaced apart ----
            if (HoldingTabs.coverage(bbox.get(i), chosen.get(i)) < HoldingTabs.COVERAGE_HELD) {
                rescue(i, chosen, effective.get(i), bridges, bbox.get(i));
            }
        }
    }

    /** One addable rescue move: an effective candidate tab, or a bridge whose side on this part is {@code cand}. */
    private record Move(HoldingTabs.Cand cand, HoldingTabs.Bridge bridge) {}

    /**
     * Rescue one weak part: repeatedly apply the move with the best
     * coverage-score gain until the part reaches 0.65 coverage, holds 8 tabs,
     * or no move still adds.
     */
    private static void rescue(int i, List<List<HoldingTabs.Cand>> chosen,
            List<HoldingTabs.Cand> effective, List<HoldingTabs.Bridge> bridges, BoundingBox bbox) {
        // Move pool: own tabs plus this part's sides of bridges touching it.
        List<Move> moves = new ArrayList<>();
        // Own candidates and bridge sides share one pool, so the best gain is chosen across both
        // kinds.
        for (HoldingTabs.Cand c : effective) moves.add(new Move(c, null));
        for (HoldingTabs.Bridge br : bridges) {
            if (br.i() != i && br.j() != i) continue;
            moves.add(new Move(mineCand(br, i), br));
        }
        // The loop ends on 8 tabs, the 0.65 floor, or when no move raises the score by more than
        // GAIN_EPS.
        while (chosen.get(i).size() < HoldingTabs.MAX_TABS
                && HoldingTabs.coverage(bbox, chosen.get(i)) < HoldingTabs.COVERAGE_HELD) {
            Move best = bestRescue(chosen.get(i), moves, bbox);
            if (best == null) break;
            if (best.bridge() != null) realize(best.bridge(), chosen);
            else chosen.get(i).add(best.cand());
        }
    }

    /** Best coverage-score gain among the addable rescue moves, or {@code null} when none beats the current score. */
    private static Move bestRescue(List<HoldingTabs.Cand> chosen, List<Move> moves, BoundingBox bbox) {
        Move best = null;
        double bestScore = HoldingTabs.coverageScore(bbox, chosen);
        for (Move mv : moves) {
            // Each move is tried by appending and then removing it, so chosen is unchanged after
            // scoring.
            if (!rescueAccepts(chosen, mv.cand())) continue;
            chosen.add(mv.cand());
            double score = HoldingTabs.coverageScore(bbox, chosen);
            // Removing the last element undoes exactly the trial add above.
            chosen.remove(chosen.size() - 1);
            if (score > bestScore + GAIN_EPS) {
                bestScore = score;
                best = mv;
            }
        }
        return best;
    }

    /**
     * Screen a rescue candidate: fewer than 8 tabs kept, not already chosen,
     * and at least {@link #RESCUE_SPACING_MM} from every kept tab.
     */
    private static boolean rescueAccepts(List<HoldingTabs.Cand> chosen, HoldingTabs.Cand c) {
        // Rescue uses its own spacing screen of RESCUE_SPACING_MM instead of HoldingTabs.accepts.
        if (chosen.size() >= HoldingTabs.MAX_TABS) return false;
        if (TabSelection.alreadyChosen(chosen, c)) return false;
        for (HoldingTabs.Cand kept : chosen) {
            if (Points.distance(c.point(), kept.point()) < RESCUE_SPACING_MM) return false;
        }
        return true;
    }

    /**
     * Strengthen one grounded part with bridges: repeatedly realize the
     * bridge that most raises part i's coverage score, until its coverage
     * reaches 0.85, it holds 8 tabs, or no bridge still adds.
     */
    private static void growBridges(int i, List<List<HoldingTabs.Cand>> chosen,
            List<HoldingTabs.Bridge> bridges, BoundingBox bbox) {
        // Bridges touching part i.
        java.util.List<HoldingTabs.Bridge> mine = new ArrayList<>();
        for (HoldingTabs.Bridge br : bridges) {
            if (br.i() != i && br.j() != i) continue;
            mine.add(br);
        }
        while (chosen.get(i).size() < HoldingTabs.MAX_TABS
                && HoldingTabs.coverage(bbox, chosen.get(i)) < HoldingTabs.COVERAGE_TARGET) {
            HoldingTabs.Bridge best = widestBridge(i, chosen.get(i), mine, bbox);
            if (best == null) break;
            realize(best, chosen);
        }
    }

    /** The bridge touching part i whose addition raises its coverage score the most, or {@code null}. */
    private static HoldingTabs.Bridge widestBridge(int i, List<HoldingTabs.Cand> chosen,
            List<HoldingTabs.Bridge> mine, BoundingBox bbox) {
        HoldingTabs.Bridge best = null;
        double bestScore = HoldingTabs.coverageScore(bbox, chosen);
        for (HoldingTabs.Bridge br : mine) {
            HoldingTabs.Cand c = mineCand(br, i);
            if (TabSelection.alreadyChosen(chosen, c)) continue;
            if (!HoldingTabs.accepts(chosen, c)) continue;
            chosen.add(c);
            double score = HoldingTabs.coverageScore(bbox, chosen);
            chosen.remove(chosen.size() - 1);
            if (score > bestScore + GAIN_EPS) {
                bestScore = score;
                best = br;
            }
        }
        return best;
    }

    private static HoldingTabs.Cand mineCand(HoldingTabs.Bridge br, int i) {
        return br.i() == i ? br.ci() : br.cj();
    }

    /**
     * Phase 3 of {@link #forBoard}: assemble one {@link HoldingTabs.Result} per
     * part. A part is held only when it is grounded with tabs of its own
     * <em>and</em> its tabs pass {@link HoldingTabs#stableHold}; otherwise the
     * note says why. Each feature gets its own tabs unless it is marked for
     * automatic tabs.
     */
    private static List<HoldingTabs.Result> assembleResults(List<Part> parts,
            List<List<HoldingTabs.Cand>> chosen, int[] parent, List<BoundingBox> bbox,
            double ref) {
        int ground = parts.size();
        List<HoldingTabs.Result> results = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            // Being in the ground's group is not enough; a part needs at least one tab of its own,
            // so a part held only by its side of a bridge is not counted here.
            boolean grounded = find(parent, i) == find(parent, ground) && !chosen.get(i).isEmpty();
            List<HoldingTabs.Tab> tabs = TabSelection.toTabs(chosen.get(i));
            boolean held = grounded && HoldingTabs.stableHold(bbox.get(i), chosen.get(i));
            // An empty note means the part is held; ungrounded parts get the no-stock note.
            String note = held ? "" : grounded ? WEAK_NOTE
                    : HoldingTabs.BOXED_IN_NOTE;
            Part part = parts.get(i);
            java.util.List<java.util.List<HoldingTabs.Tab>> featureTabs =
                    new java.util.ArrayList<>(part.features().size());
            for (int f = 0; f < part.features().size(); f++) {
                // Features marked for automatic tabs get an empty list here.
                featureTabs.add(part.featureAutoTabs().get(f) ? java.util.List.of()
                        : HoldingTabs.forFeature(part.features().get(f), ref));
            }
            results.add(new HoldingTabs.Result(tabs, featureTabs, held, note));
        }
        return results;
    }

    /** Bounding-box area, used to order parts smallest-first. */
    private static double area(BoundingBox b) {
        return (b.maxX() - b.minX()) * (b.maxY() - b.minY());
    }

    /** Realize a bridge: add its two sites to parts {@code i} and {@code j}, skipping any already chosen. */
    private static void realize(HoldingTabs.Bridge br, List<List<HoldingTabs.Cand>> chosen) {
        // Duplicate checks let the same bridge be realized from phase 1, topUp and rescue without
        // adding a site twice.
        if (!TabSelection.alreadyChosen(chosen.get(br.i()), br.ci())) chosen.get(br.i()).add(br.ci());
        if (!TabSelection.alreadyChosen(chosen.get(br.j()), br.cj())) chosen.get(br.j()).add(br.cj());
    }

    // ---- Union-find ----

    private static int find(int[] parent, int x) {
        int root = x;
        while (parent[root] != root) root = parent[root];
        // Path compression: every node on the walk is pointed straight at the root.
        while (parent[x] != root) {
            int next = parent[x];
            parent[x] = root;
            x = next;
        }
        return root;
    }

    private static void union(int[] parent, int a, int b) {
        // The root of a is hung under the root of b; with ground passed as b, the ground stays the
        // root of its group.
        parent[find(parent, a)] = find(parent, b);
    }
}
