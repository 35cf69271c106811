package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross-sections a heightfield with horizontal planes: the field is sampled
 * on a grid over the XY region, the iso-contour at level {@code z} is traced
 * through a two-triangle split of each grid cell, the contour segments are
 * stitched into closed rings, and the rings are assembled into a
 * {@link PolygonSet} — rings with non-negative signed area add, the others
 * are subtracted as holes.
 */
public final class SurfaceSlicer {

    /** Height given to uncovered (NaN) sample nodes. */
    private static final double UNCOVERED = -1e9;
    /** Point-match tolerance for stitching (mm). */
    private static final double MATCH_EPS = 1e-6;

    private SurfaceSlicer() {}

    /**
     * Closed regions where {@code height >= z}, as one polygon-set region.
     * Empty when no contour crosses the plane.
     *
     * @param step grid sampling step
     */
    public static PolygonSet regionAtOrAbove(HeightSampler field, Aabb region, double step, double z) {
        // Rings are classed by winding, which follows from the down-to-up segment direction set in
        // triangle.
        List<Path> rings = new ArrayList<>(contoursAt(field, region, step, z));
        rings.sort(Comparator.comparingDouble(r -> -Math.abs(signedArea(r))));
        PolygonSet outers = PolygonSet.builder().build();
        for (Path ring : rings) {
            PolygonSet one = PolygonConverter.toPolygonSet(ring, List.of());
            if (one == null || one.isEmpty()) {
                continue;
            }
            // Rings are applied from the largest to the smallest, so a ring nested inside a hole
            // is added back after that hole is cut.
            if (signedArea(ring) >= 0) {
                outers = outers.union(one, FillRule.NON_ZERO);
            } else {
                outers = outers.difference(one, FillRule.NON_ZERO);
            }
        }
        return outers;
    }

    /**
     * The iso-contour at height {@code z} as stitched closed rings; the ring
     * winding tells outer boundaries from holes (see {@link #regionAtOrAbove}).
     * Chains with fewer than three points and unclosed chains are dropped.
     *
     * @param step grid sampling step; must be positive
     */
    public static List<Path> contoursAt(HeightSampler field, Aabb region, double step, double z) {
        // Both axes reach one step past the region edge, so the full bounds are sampled inside a
        // ring of uncovered nodes and regions touching the bounds still close there.
        double[] xs = axis(region.min().x() - step, region.max().x() + step, step);
        double[] ys = axis(region.min().y() - step, region.max().y() + step, step);
        double[][] g = sample(field, xs, ys);

        // Split each grid cell into two triangles and collect the
        // iso-segment of each triangle the plane crosses.
        List<double[]> segments = new ArrayList<>();
        for (int i = 0; i < xs.length - 1; i++) {
            for (int j = 0; j < ys.length - 1; j++) {
                // Each cell is split along the diagonal from (i,j) to (i+1,j+1); the two triangles
                // share that edge, so crossings on it match exactly.
                triangle(segments, z,
                        xs[i], ys[j], g[i][j],
                        xs[i + 1], ys[j], g[i + 1][j],
                        xs[i + 1], ys[j + 1], g[i + 1][j + 1]);
                triangle(segments, z,
                        xs[i], ys[j], g[i][j],
                        xs[i + 1], ys[j + 1], g[i + 1][j + 1],
                        xs[i], ys[j + 1], g[i][j + 1]);
            }
        }
        return stitch(segments);
    }

    private static double[] axis(double lo, double hi, double step) {
        // The last sample is clamped to hi; for example, 0 to 1.2 with step 0.5 gives 0, 0.5, 1.0,
        // 1.2, and a zero span still gives two nodes.
        int n = Math.max(1, (int) Math.ceil((hi - lo) / step));
        double[] a = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            a[i] = Math.min(hi, lo + i * step);
        }
        return a;
    }

    private static double[][] sample(HeightSampler field, double[] xs, double[] ys) {
        double[][] g = new double[xs.length][ys.length];
        for (int i = 0; i < xs.length; i++) {
            for (int j = 0; j < ys.length; j++) {
                double h = field.heightAt(xs[i], ys[j]);
                // Uncovered nodes get a very low height, so the plane crosses between them and
                // covered nodes, and model regions close at the coverage edge.
                g[i][j] = Double.isNaN(h) ? UNCOVERED : h;
            }
        }
        return g;
    }

    /** Emit the sub-segment of this triangle where the field crosses {@code z}. */
    private static void triangle(List<double[]> out, double z,
                                 double ax, double ay, double av,
                                 double bx, double by, double bv,
                                 double cx, double cy, double cv) {
        double[] down = null;
        double[] up = null;
        double[][] edges = {
            {ax, ay, av, bx, by, bv},
            {bx, by, bv, cx, cy, cv},
            {cx, cy, cv, ax, ay, av}
        };
        for (double[] e : edges) {
            // Using >= z puts a node exactly on the plane on the above side, so every edge is
            // classed one way and no crossing is counted twice.
            boolean startAbove = e[2] >= z;
            boolean endAbove = e[5] >= z;
            if (startAbove == endAbove) {
                continue;
            }
            // The crossing is interpolated from the lower-ordered end, so an edge shared by two
            // triangles gives the same point whichever way round it is walked.
            int s = (e[0] < e[3] || (e[0] == e[3] && e[1] < e[4])) ? 0 : 3;
            int f = 3 - s;
            double t = (z - e[s + 2]) / (e[f + 2] - e[s + 2]);
            // The clamp keeps the interpolated crossing within the edge when rounding would push t
            // outside 0..1.
            t = Math.max(0, Math.min(1, t));
            double[] p = {e[s] + t * (e[f] - e[s]), e[s + 1] + t * (e[f + 1] - e[s + 1])};
            if (startAbove) {
                down = p;
            } else {
                up = p;
            }
        }
        // The segment runs from the downward crossing to the upward crossing.
        if (down != null && up != null) {
            out.add(new double[] {down[0], down[1], up[0], up[1]});
        }
    }

    /**
     * Stitches segments into closed rings by point-key matching within
     * {@link #MATCH_EPS}. An unclosed chain is discarded — it cannot bound
     * a region.
     */
    private static List<Path> stitch(List<double[]> segs) {
        Map<Long, List<Integer>> byStart = new HashMap<>();
        for (int i = 0; i < segs.size(); i++) {
            // Segment starts are indexed by a rounded key; nextFrom still checks the exact
            // distance, so two keys colliding cannot join far-apart points.
            byStart.computeIfAbsent(key(segs.get(i)[0], segs.get(i)[1]), k -> new ArrayList<>()).add(i);
        }
        boolean[] used = new boolean[segs.size()];
        List<Path> rings = new ArrayList<>();
        for (int i = 0; i < segs.size(); i++) {
            if (used[i]) {
                continue;
            }
            List<double[]> ring = walk(segs, byStart, used, i);
            // A ring needs at least three points to enclose any area; an unclosed walk returns an
            // empty list and falls out here as well.
            if (ring.size() >= 3) {
                rings.add(toPath(ring));
            }
        }
        return rings;
    }

    private static List<double[]> walk(List<double[]> segs, Map<Long, List<Integer>> byStart,
                                       boolean[] used, int seed) {
        List<double[]> pts = new ArrayList<>();
        double startX = segs.get(seed)[0];
        double startY = segs.get(seed)[1];
        int cur = seed;
        // The walk stops on a dead end (-1) or a segment already used; either case leaves the
        // chain unclosed.
        while (cur >= 0 && !used[cur]) {
            used[cur] = true;
            double[] s = segs.get(cur);
            pts.add(new double[] {s[0], s[1]});
            // A ring closes when the current segment's end comes back to where the seed segment
            // started.
            if (near(s[2], s[3], startX, startY)) {
                return pts;
            }
            cur = nextFrom(segs, byStart, used, s[2], s[3]);
        }
        return List.of(); // unclosed chain: not a boundary
    }

    private static int nextFrom(List<double[]> segs, Map<Long, List<Integer>> byStart,
                                boolean[] used, double x, double y) {
        List<Integer> candidates = byStart.get(key(x, y));
        if (candidates == null) {
            return -1;
        }
        for (int idx : candidates) {
            if (!used[idx] && near(segs.get(idx)[0], segs.get(idx)[1], x, y)) {
                return idx;
            }
        }
        return -1;
    }

    private static Path toPath(List<double[]> pts) {
        List<PathSegment> segments = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            double[] a = pts.get(i);
            double[] b = pts.get((i + 1) % pts.size());
            segments.add(new LineSegment(new Point3D(a[0], a[1]), new Point3D(b[0], b[1])));
        }
        return new BasePath("slice", segments, true);
    }

    /** Shoelace signed area (positive = counter-clockwise). */
    private static double signedArea(Path ring) {
        double area = 0;
        for (PathSegment seg : ring.getSegments()) {
            Point3D a = seg.start();
            Point3D b = seg.end();
            area += a.x() * b.y() - b.x() * a.y();
        }
        return area / 2;
    }

    private static boolean near(double x0, double y0, double x1, double y1) {
        return Math.abs(x0 - x1) < MATCH_EPS && Math.abs(y0 - y1) < MATCH_EPS;
    }

    private static long key(double x, double y) {
        // A crossing shared by two triangles is computed identically in triangle, so both copies
        // round to the same key.
        long rx = Math.round(x / MATCH_EPS);
        long ry = Math.round(y / MATCH_EPS);
        // The x and y rounded indices are mixed into one long key with a prime multiplier.
        return rx * 1_000_003L + ry;
    }
}
