package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Grows tenons along straight edges of an outline: each {@link TenonBand}
 * becomes either a plain rectangular tenon or a hooked one whose ramp flares
 * toward one end of the edge. Corners are rounded through {@link Fillet#round}.
 */
public final class HookedTenon {
    private HookedTenon() {}

    /**
     * Grow tenons on edge {@code edgeIndex} with one hooked band flaring
     * toward the edge start.
     */
    public static Polygon grow(Polygon base, int edgeIndex, List<TenonBand> bands,
                                int hookedBand, HookSpec hook) {
        // Flares toward the edge start, the direction hookProfile builds natively.
        return grow(base, edgeIndex, bands, hookedBand, hook, true);
    }

    /**
     * Grow tenons on edge {@code edgeIndex} with one hooked band.
     *
     * @param flareTowardStart true flares the hook toward the edge start,
     *                         false toward the edge end
     */
    public static Polygon grow(Polygon base, int edgeIndex, List<TenonBand> bands,
                                int hookedBand, HookSpec hook, boolean flareTowardStart) {
        return growEdges(base, List.of(new EdgeHook(
                edgeIndex, bands, List.of(hookedBand), hook, flareTowardStart)));
    }

    public record EdgeHook(int edgeIndex, List<TenonBand> bands, List<Integer> hookedBands,
                            HookSpec spec, boolean flareTowardStart, boolean mirrorInward) {
        public EdgeHook {
            // Defensive copies; the bands and hook indices cannot change after construction.
            bands = List.copyOf(bands);
            hookedBands = List.copyOf(hookedBands);
        }

        public EdgeHook(int edgeIndex, List<TenonBand> bands, List<Integer> hookedBands,
                         HookSpec spec, boolean flareTowardStart) {
            this(edgeIndex, bands, hookedBands, spec, flareTowardStart, false);
        }

        /** With mirrorInward, bands past the edge middle flare toward the start. */
        boolean flareFor(double centerFraction) {
            // mirrorInward overrides flareTowardStart: bands in the edge's second half flare
            // toward the start and the rest toward the end, so hooks point outward from the
            // middle.
            return mirrorInward ? centerFraction > 0.5 : flareTowardStart;
        }
    }

    /**
     * Grow tenon rows on several edges at once. Edges not listed stay
     * straight. Arc-bearing outlines are rejected.
     */
    public static Polygon growEdges(Polygon base, List<EdgeHook> specs) {
        // Checked before any vertex is emitted, so a bad spec produces no partial outline.
        validate(base, specs);
        List<Point> verts = base.vertices();
        int n = verts.size();

        List<Point> pts = new ArrayList<>();
        List<Double> radii = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point start = verts.get(i);
            // Original corners keep radius 0; only hook tips receive rounding.
            pts.add(start);
            radii.add(0.0);
            // Several specs on the same edge all emit in list order after its start vertex, so
            // their bands should not overlap.
            for (EdgeHook spec : specs) {
                if (spec.edgeIndex() == i) {
                    emitEdge(pts, radii, start, verts.get((i + 1) % n), spec);
                }
            }
        }
        return Fillet.round(pts, radii);
    }

    private static void validate(Polygon base, List<EdgeHook> specs) {
        if (base.hasArcs()) {
            // Grown edges are emitted from chord vertices; a base arc edge
            // would lose its profile.
            throw new UnsupportedOperationException(
                    "growing on an arc-bearing outline is not supported");
        }
        for (EdgeHook spec : specs) {
            if (spec.bands().isEmpty()) {
                throw new IllegalArgumentException("at least one tenon band is required");
            }
            for (int hooked : spec.hookedBands()) {
                if (hooked < 0 || hooked >= spec.bands().size()) {
                    throw new IllegalArgumentException("hookedBand out of range: " + hooked);
                }
            }
        }
    }

    private static void emitEdge(List<Point> pts, List<Double> radii, Point start,
                                  Point end, EdgeHook spec) {
        Edge edge = new Edge(start, end);
        double len = edge.length();
        Point dir = edge.direction();      // along the edge
        Point out = edge.outwardNormalCcw(); // outboard for a CCW outline

        // Bands are walked in list order, so the list should be ordered along the edge for the
        // outline to stay simple.
        for (int b = 0; b < spec.bands.size(); b++) {
            TenonBand band = spec.bands.get(b);
            boolean towardStart = spec.flareFor(band.centerFraction());
            double run = flareRun(spec.bands(), b, len, towardStart, spec.spec());
            int nb = towardStart ? b - 1 : b + 1;
            if (nb >= 0 && nb < spec.bands().size() && spec.hookedBands().contains(nb)
                    && spec.flareFor(spec.bands().get(nb).centerFraction()) != towardStart) {
                // A hooked neighbour flaring into the same gap takes the other half of it.
                run /= 2.0;
            }
            emitBand(pts, radii, band, spec.hookedBands().contains(b), len,
                    start, dir, out, spec.spec(), towardStart, run);
        }
    }

    /**
     * Along-edge room for band {@code b}'s flare: toward the start it runs
     * into the gap after the previous band (or to the edge start for the
     * first band); toward the end, into the gap before the next band (or to
     * the edge end for the last band). Gaps between bands keep half the hook
     * wall as clearance.
     */
    private static double flareRun(List<TenonBand> bands, int b, double len,
                                    boolean flareTowardStart, HookSpec hook) {
        TenonBand band = bands.get(b);
        double c = band.centerFraction() * len;
        // Half the hook wall is kept free between neighbouring bands.
        double room = hook.wall() / 2.0;
        if (flareTowardStart) {
            if (b == 0) {
                // The first band may flare all the way to the edge start, with no clearance.
                return c - band.height() / 2.0;
            }
            TenonBand prev = bands.get(b - 1);
            double prevEnd = prev.centerFraction() * len + prev.height() / 2.0;
            return c - band.height() / 2.0 - prevEnd - room;
        }
        if (b == bands.size() - 1) {
            return len - (c + band.height() / 2.0);
        }
        TenonBand next = bands.get(b + 1);
        double nextStart = next.centerFraction() * len - next.height() / 2.0;
        return nextStart - (c + band.height() / 2.0) - room;
    }

    private static void emitBand(List<Point> pts, List<Double> radii, TenonBand band,
                                  boolean hooked, double len, Point base, Point dir, Point out,
                                  HookSpec hook, boolean flareTowardStart, double run) {
        double c = band.centerFraction() * len;
        double s = c - band.height() / 2.0;
        double e = c + band.height() / 2.0;

        if (!hooked) {
            // Plain tenon: a rectangle from s to e along the edge, standing
            // plainProtrusion outboard.
            double pr = hook.plainProtrusion();
            add(pts, radii, base, dir, out, s, 0.0, 0.0);
            add(pts, radii, base, dir, out, s, pr, 0.0);
            add(pts, radii, base, dir, out, e, pr, 0.0);
            add(pts, radii, base, dir, out, e, 0.0, 0.0);
            return;
        }

        // The run may be negative when bands crowd each other; this and the flare <= 0 branch
        // below handle it.
        double flare = Math.min(hook.effectiveFlare(), run);
        if (flare <= 0) {
            // No room to flare: a square tenon at full reach with rounded tips.
            double reach = hook.protrusion();
            add(pts, radii, base, dir, out, s, 0.0, 0.0);
            // Without a ramp both tip corners take tipRound.
            add(pts, radii, base, dir, out, s, reach, hook.tipRound());
            add(pts, radii, base, dir, out, e, reach, hook.tipRound());
            add(pts, radii, base, dir, out, e, 0.0, 0.0);
            return;
        }

        double[][] profile = hookProfile(s, e, hook, flare);
        if (!flareTowardStart) {
            // Mirror the profile about the band center so the flare points
            // toward the edge end; reversing the order keeps the walk direction.
            double sum = s + e;
            // E.g. s = 10, e = 20: a point at u = 8 maps to 22, past the band's end side.
            double[][] mirrored = new double[profile.length][];
            for (int i = 0; i < profile.length; i++) {
                double[] p = profile[profile.length - 1 - i];
                mirrored[i] = new double[] {sum - p[0], p[1], p[2]};
            }
            profile = mirrored;
        }
        for (double[] p : profile) {
            add(pts, radii, base, dir, out, p[0], p[1], p[2]);
        }
    }

    /**
     * The hooked band's profile as (u, depth, radius) rows, flaring toward
     * the edge start: the ramp rises from the wall at {@code s} out to
     * {@code s - flare}, and the tip runs at full reach back to {@code e}.
     */
    private static double[][] hookProfile(double s, double e, HookSpec hook,
                                           double flare) {
        double w = hook.wall();
        double reach = hook.protrusion();
        double tr = hook.tipRound();
        double uCut = s - flare;
        // Compared with the full run, so a run capped by a neighbouring band also gives a
        // truncated ramp.
        if (flare < hook.flare()) {
            // Truncated: the ramp stops short of full reach and the flank
            // rises straight from there.
            double cutDepth = w + flare * Math.tan(Math.toRadians(hook.rampAngleDeg()));
            // Six rows: the extra uCut row at cutDepth is the point where the ramp stops before
            // rising straight to reach.
            return new double[][] {
                    {s, 0, 0}, {s, w, 0}, {uCut, cutDepth, 0}, {uCut, reach, tr},
                    {e, reach, tr}, {e, 0, 0}};
        }
        return new double[][] {
                {s, 0, 0}, {s, w, 0}, {uCut, reach, tr},
                {e, reach, tr}, {e, 0, 0}};
    }

    private static void add(List<Point> pts, List<Double> radii, Point base, Point dir,
                             Point out, double u, double v, double r) {
        // u runs along the edge and v outboard from it; the result is base + u·dir + v·out.
        pts.add(new Point(base.x() + dir.x() * u + out.x() * v,
                          base.y() + dir.y() * u + out.y() * v));
        radii.add(r);
    }
}
