package ca.lanrazo.generative.tab;

import ca.lanrazo.generative.geometry.Points;
import ca.lanrazo.generative.nest.Offcut;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * The <em>where</em> layer of tab selection: which outline edges may carry a
 * tab, and which points along each qualifying edge are tab locations. The
 * greedy choice of those locations lives in {@link TabSelection}, the
 * board-wide tab policy in {@link TabRaft}.
 *
 * <p>Candidate tabs lie only along straight outline edges. Arc edges,
 * user-suppressed edges and edges shorter than {@link #minTabEdge} are
 * skipped.
 */
public final class TabCandidates {

    private TabCandidates() {}

    /**
     * Candidate tab locations along tab-eligible edges of {@code outline},
     * each tagged with whether it is <em>effective</em> — reaching stock, or
     * always when no {@code offcut} is given. {@code avoidJoinery} filters
     * edges carrying joinery (notches, fingers) off the candidate set, but only
     * on parts {@link #bigEnoughForJoinery big enough} for that. Tab-worthy
     * edges come from one shared policy, so the candidates here and
     * {@link #tabbableEdges} never disagree about which edge is tabbable.
     */
    public static java.util.List<HoldingTabs.Cand> candidates(Polygon outline, double referenceSize,
            Offcut offcut, boolean avoidJoinery, java.util.Set<Integer> noTab) {
        boolean checkJoinery = avoidJoinery && bigEnoughForJoinery(outline);
        java.util.List<HoldingTabs.Cand> out = new ArrayList<>();
        forEachTabbableEdge(outline, referenceSize, checkJoinery, noTab, (i, a, b, len, normal) ->
                sampleEdge(out, i, a, b, len, normal, referenceSize, offcut));
        return out;
    }

    /** Sink for one tab-worthy edge: its index, endpoints, length and outward normal. */
    @FunctionalInterface
    private interface EdgeVisitor {
        void accept(int index, Point a, Point b, double len, Point normal);
    }

    /**
     * The single edge-eligibility policy, shared by {@link #candidates} (which
     * samples tab locations along the edge) and {@link #tabbableEdges} (which
     * hands whole edges to cross-part bridge matching). Visits each outline
     * edge that is straight (no arc), at least {@link #minTabEdge} long, not
     * user-suppressed via {@code noTab}, and — when {@code checkJoinery} —
     * {@link #passesJoinery passes the joinery filter}.
     */
    private static void forEachTabbableEdge(Polygon o, double ref, boolean checkJoinery,
            java.util.Set<Integer> noTab, EdgeVisitor visit) {
        double minEdge = minTabEdge(o, ref);
        List<Point> v = o.vertices();
        int n = v.size();
        for (int i = 0; i < n; i++) {
            Point a = v.get(i);
            Point b = v.get((i + 1) % n);
            double len = Points.distance(a, b);
            // Arc edges are rejected before anything else, so the outward normal is only ever
            // computed for straight edges.
            if (o.edgeArc(i) != null) continue;
            if (len < minEdge) continue;
            // noTab holds edge indices, so it must use the same vertex order as
            // outline.vertices().
            if (noTab.contains(i)) continue;
            Point normal = outwardNormal(o, a, b, len);
            // The joinery test needs the outward normal, so it runs last and only on edges that
            // passed the cheaper gates.
            if (checkJoinery && !passesJoinery(v, i, normal)) continue;
            visit.accept(i, a, b, len, normal);
        }
    }

    /**
     * Sample one tab-worthy edge into candidates spread evenly between
     * {@link #cornerClear} from each corner (up to 8, about 30 apart), or one
     * at the midpoint when the edge is too short for that.
     */
    private static void sampleEdge(java.util.List<HoldingTabs.Cand> out, int edge, Point a, Point b, double len,
            Point normal, double referenceSize, Offcut offcut) {
        HoldingTabs.Side side = HoldingTabs.Side.of(normal);
        double cc = cornerClear(referenceSize);
        double usable = len - 2 * cc;
        // A zero or negative usable length (edge shorter than two corner clears) yields one
        // midpoint sample. Otherwise one sample per 30 of usable length plus one, capped at 8;
        // e.g. usable 95 gives floor(3.17)+1 = 4 samples.
        int count = usable <= 1e-9 ? 1 : Math.max(1, Math.min(HoldingTabs.MAX_PER_EDGE, (int) Math.floor(usable / HoldingTabs.MIN_SPACING_MM) + 1));
        for (int j = 0; j < count; j++) {
            // With several samples the first sits at cc and the last at len - cc, so both corner
            // dead zones stay clear; e.g. len 100, cc 10, count 3 gives 10, 50, 90.
            double along = count == 1 ? len / 2.0 : cc + usable * j / (count - 1);
            double t = along / len;
            Point p = Points.lerp(a, b, t);
            // Without an offcut every sample counts as effective, so all candidates survive the
            // later effective-only filter.
            boolean effective = offcut == null || offcut.reachesStock(p, normal);
            out.add(new HoldingTabs.Cand(edge, t, p, normal, side, len, effective));
        }
    }

    /**
     * Minimum tab-eligible outline edge: 2.5x the reference size. A pin (a
     * part whose longer bounding-box side is under 40) gets 0.8x.
     */
    public static double minTabEdge(Polygon outline, double ref) {
        BoundingBox b = outline.bounds();
        // The pin test uses the longer bounding-box side, so a long thin part is never a pin; e.g.
        // a 30 by 10 part with ref 4 gets a minimum edge of 3.2 rather than 10.
        boolean pin = Math.max(b.maxX() - b.minX(), b.maxY() - b.minY()) < HoldingTabs.PIN_MAX_MM;
        return (pin ? HoldingTabs.PIN_EDGE_FACTOR : HoldingTabs.MIN_EDGE_FACTOR) * ref;
    }

    /**
     * True when the part's shorter bounding-box side exceeds 60, the size
     * from which joinery edges are filtered off the candidates. Smaller parts
     * use the unfiltered edge set.
     */
    public static boolean bigEnoughForJoinery(Polygon outline) {
        BoundingBox b = outline.bounds();
        // Strictly greater than 60 on the shorter side; a 60 by 200 part keeps its joinery edges
        // as candidates.
        return Math.min(b.maxX() - b.minX(), b.maxY() - b.minY()) > HoldingTabs.JOINERY_PART_MIN_MM;
    }

    /**
     * Whether an edge may carry a tab without landing on carried joinery.
     * A {@link #isNotchBottomEdge notch bottom} never may; a
     * {@link #isJoineryTabEdge joinery tab edge} may only when it is a
     * {@link #isCombTip comb tip}; every other edge passes.
     */
    public static boolean passesJoinery(java.util.List<Point> v, int i, Point normal) {
        if (isNotchBottomEdge(v, i, normal)) return false;
        // A comb tip is the one joinery tab edge allowed through, since it sits outermost between
        // two notches.
        return !isJoineryTabEdge(v, i, normal) || isCombTip(v, i, normal);
    }

    /**
     * A finger/comb tab edge: both neighbouring edges step back inward from
     * it along the normal by more than 1e-6 and at most 20, and the edge is a
     * {@link #isBoundedSpan bounded span} of the outline.
     */
    public static boolean isJoineryTabEdge(java.util.List<Point> v, int i, Point normal) {
        int n = v.size();
        Point a = v.get(i);
        Point b = v.get((i + 1) % n);
        Point z = v.get((i - 1 + n) % n);
        Point c = v.get((i + 2) % n);
        // Depths are measured against the outward normal, so a positive value means the
        // neighbouring vertex lies inward of the edge line.
        double depthPrev = -((z.x() - a.x()) * normal.x() + (z.y() - a.y()) * normal.y());
        double depthNext = -((c.x() - b.x()) * normal.x() + (c.y() - b.y()) * normal.y());
        // Both neighbours must step inward by a small amount; a step of 0 or over 20 means this is
        // not a finger edge.
        if (depthPrev <= 1e-6 || depthPrev > HoldingTabs.JOINERY_DEPTH_MAX_MM) return false;
        if (depthNext <= 1e-6 || depthNext > HoldingTabs.JOINERY_DEPTH_MAX_MM) return false;
        return isBoundedSpan(v, a, b);
    }

    /**
     * The bottom of a notch: the edge's midpoint lies at least 1 behind the
     * outline's outermost extent along the normal, and the edge is a
     * {@link #isBoundedSpan bounded span} of the outline.
     */
    public static boolean isNotchBottomEdge(java.util.List<Point> v, int i, Point normal) {
        int n = v.size();
        Point a = v.get(i);
        Point b = v.get((i + 1) % n);
        double maxProj = Double.NEGATIVE_INFINITY;
        for (Point p : v) {
            maxProj = Math.max(maxProj, Points.dot(p, normal));
        }
        double edgeProj = (a.x() + b.x()) / 2.0 * normal.x() + (a.y() + b.y()) / 2.0 * normal.y();
        // An edge within 1 of the outermost extent along its normal is on the outer boundary, not
        // the bottom of a notch.
        if (maxProj - edgeProj < HoldingTabs.NOTCH_RECESS_MIN_MM) return false;
        return isBoundedSpan(v, a, b);
    }

    /**
     * Whether the edge two ahead of or two behind {@code i}, taken with the
     * same normal, is a {@link #isNotchBottomEdge notch bottom} — the
     * signature of a comb tip between two notches.
     */
    public static boolean isCombTip(java.util.List<Point> v, int i, Point normal) {
        int n = v.size();
        // Index arithmetic wraps both ways, so on outlines of four or fewer vertices the two
        // checks can land on the same edge or on i itself.
        return isNotchBottomEdge(v, (i + 2) % n, normal) || isNotchBottomEdge(v, (i - 2 + n) % n, normal);
    }

    /**
     * Whether segment {@code [a, b]} is shorter than half the outline's
     * extent along the segment's own direction.
     */
    private static boolean isBoundedSpan(java.util.List<Point> v, Point a, Point b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double len = Math.hypot(dx, dy);
        // A zero-length segment has no direction and is never a bounded span.
        if (len < 1e-9) return false;
        double ux = dx / len;
        double uy = dy / len;
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (Point p : v) {
            double proj = p.x() * ux + p.y() * uy;
            lo = Math.min(lo, proj);
            hi = Math.max(hi, proj);
        }
        double span = hi - lo;
        // The segment must cover under half the outline's extent along its direction; e.g. span
        // 100 means only segments shorter than 50 qualify.
        return span > 1e-9 && len < HoldingTabs.TIP_SPAN_FRACTION * span;
    }

    /**
     * The corner dead zone: candidates are kept at least this far from each
     * end of an edge — 1.25x the reference size, but never under 10.
     */
    public static double cornerClear(double referenceSize) {
        // The floor of 10 keeps a dead zone even for very small reference sizes; e.g. ref 4 gives
        // 10, ref 12 gives 15.
        return Math.max(HoldingTabs.CORNER_CLEAR_FACTOR * referenceSize, HoldingTabs.CORNER_CLEAR_MIN_MM);
    }

    /**
     * Outward-pointing unit normal of {@code (a, b)}: nudge the midpoint along
     * one normal and flip it if the nudged point falls inside the outline.
     */
    public static Point outwardNormal(Polygon outline, Point a, Point b, double len) {
        double nx = (b.y() - a.y()) / len;
        double ny = -(b.x() - a.x()) / len;
        // The 0.1 nudge assumes edges are long compared with 0.1 and that the outline is not
        // thinner than that near the midpoint.
        double mx = (a.x() + b.x()) / 2.0 + nx * HoldingTabs.NORMAL_PROBE;
        double my = (a.y() + b.y()) / 2.0 + ny * HoldingTabs.NORMAL_PROBE;
        boolean nudgedInside = outline.contains(new Point(mx, my), FillRule.NON_ZERO) == PointLocation.INSIDE;
        // The nudged point is outside, or on the boundary, so the first normal already points
        // outward.
        return nudgedInside ? new Point(-nx, -ny) : new Point(nx, ny);
    }

    // ---- Cross-part raft bridging ----

    /** The tabbable edges of {@code o}, as {@link HoldingTabs.Edge}: same eligibility gates as {@link #candidates}. */
    public static java.util.List<HoldingTabs.Edge> tabbableEdges(Polygon o, boolean checkJoinery, double ref,
            java.util.Set<Integer> noTab) {
        java.util.List<HoldingTabs.Edge> edges = new ArrayList<>();
        forEachTabbableEdge(o, ref, checkJoinery, noTab, (i, a, b, len, normal) ->
                edges.add(new HoldingTabs.Edge(i, a, normal, (b.x() - a.x()) / len, (b.y() - a.y()) / len, len)));
        return edges;
    }

    /**
     * Bridge candidates between two parts: for every pair of tabbable edges on
     * parts {@code i} and {@code j} that face opposite ways (normals dot at
     * most -0.99) across a positive gap of at most two references, emit
     * bridges at {@link #cornerClear}-respecting positions along their
     * overlap. Each bridge's two sites are derived from <em>one</em> anchor on
     * the edge of part {@code i}.
     */
    public static java.util.List<HoldingTabs.Bridge> bridgesBetween(Polygon oi, int i, java.util.Set<Integer> noTabI,
            Polygon oj, int j, java.util.Set<Integer> noTabJ, double ref) {
        // Joinery filtering is decided per part, so each side of a bridge uses its own size test.
        java.util.List<HoldingTabs.Edge> ej = tabbableEdges(oj, bigEnoughForJoinery(oj), ref, noTabJ);
        java.util.List<HoldingTabs.Bridge> out = new ArrayList<>();
        for (HoldingTabs.Edge e : tabbableEdges(oi, bigEnoughForJoinery(oi), ref, noTabI)) {
            for (HoldingTabs.Edge f : ej) {
                edgeBridge(i, e, j, f, ref, out);
            }
        }
        return out;
    }

    /**
     * If edges {@code e} (part {@code i}) and {@code f} (part {@code j}) face
     * each other — normals dot at most -0.99 — emit the bridges between them:
     * sites along their overlap, each anchored once on {@code e} and projected
     * across the gap onto {@code f}.
     */
    private static void edgeBridge(int i, HoldingTabs.Edge e, int j, HoldingTabs.Edge f, double ref,
            java.util.List<HoldingTabs.Bridge> out) {
        Point ni = e.normal();
        Point nf = f.normal();
        // A dot of at most -0.99 means the normals are within about 8 degrees of exactly opposite.
        if (Points.dot(ni, nf) > HoldingTabs.FACING_DOT) return;
        // The gap must be positive (the edges don't interpenetrate) and at
        // most two references wide.
        Point a = e.a();
        Point c = f.a();
        // The gap is the signed distance of f's start from e's line along e's outward normal; it
        // must be positive, so f sits outside e.
        double dist = (c.x() - a.x()) * ni.x() + (c.y() - a.y()) * ni.y();
        if (dist <= 1e-6 || dist > HoldingTabs.MAX_BRIDGE_GAP_FACTOR * ref) return;
        // Overlap along e between corner dead zones.
        Point d = new Point(c.x() + f.ux() * f.len(), c.y() + f.uy() * f.len());
        // cj and dj are f's endpoints projected onto e's direction, giving the overlap range on e.
        double cj = (c.x() - a.x()) * e.ux() + (c.y() - a.y()) * e.uy();
        double dj = (d.x() - a.x()) * e.ux() + (d.y() - a.y()) * e.uy();
        double cc = cornerClear(ref);
        // The overlap is clipped to e's own length, then shrunk by the corner clear at both ends;
        // e.g. e.len 100, overlap 20 to 120, cc 10 gives 30 to 90.
        double lo = Math.max(0.0, Math.min(cj, dj)) + cc;
        double hi = Math.min(e.len(), Math.max(cj, dj)) - cc;
        if (hi - lo < 1e-6) return;
        // Same step ladder as single-part candidates: up to 8 sites, ~30 apart.
        double usable = hi - lo;
        int count = Math.max(1, Math.min(HoldingTabs.MAX_PER_EDGE, (int) Math.floor(usable / HoldingTabs.MIN_SPACING_MM) + 1));
        for (int k = 0; k < count; k++) {
            double s = count == 1 ? (lo + hi) / 2.0 : lo + usable * k / (count - 1);
            Point pa = new Point(a.x() + e.ux() * s, a.y() + e.uy() * s);
            // The site on f is the anchor moved straight across the gap along e's normal, so both
            // sites of a bridge face each other.
            Point pb = new Point(pa.x() + ni.x() * dist, pa.y() + ni.y() * dist);
            // tf is measured along f from its start; it is not clamped, so it depends on the
            // overlap test above keeping pb on f.
            double tf = ((pb.x() - c.x()) * f.ux() + (pb.y() - c.y()) * f.uy()) / f.len();
            // Bridge sites are always marked effective, since the other part supplies the hold
            // rather than stock.
            HoldingTabs.Cand ca = new HoldingTabs.Cand(e.index(), s / e.len(), pa, ni, HoldingTabs.Side.of(ni), e.len(), true);
            HoldingTabs.Cand cb = new HoldingTabs.Cand(f.index(), tf, pb, nf, HoldingTabs.Side.of(nf), f.len(), true);
            out.add(new HoldingTabs.Bridge(i, ca, j, cb));
        }
    }
}
