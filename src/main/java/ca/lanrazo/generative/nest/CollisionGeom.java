package ca.lanrazo.generative.nest;

/**
 * Hot-path collision geometry: fast reject, then exact polygon-polygon test.
 * Pure math over the polygon data callers pass in.
 */
public final class CollisionGeom {

    private CollisionGeom() {}

    /**
     * Edge buckets for the broad phase: the polygon's edges grouped by the
     * horizontal band of y they span, so {@link #overlapAt} only tests the
     * edges in the rows a point or edge touches.
     */
    public record Idx(double minY, double invRowH, int rows, int[][] rowEdges) {
        private static final int[] NONE = new int[0];

        /** Indices of the edges spanning the row containing {@code y}, or NONE outside the rows. */
        int[] edgesAt(double y) {
            // Guarded separately because a cast of a negative value truncates toward zero, so a y
            // just below minY would land in row 0.
            if (y < minY) {
                return NONE;
            }
            // With invRowH 0 (a flat outline) every y maps to row 0.
            int r = (int) ((y - minY) * invRowH);
            // Points above the last row get NONE: no edge spans there, so they cannot be inside.
            return r < 0 || r >= rows ? NONE : rowEdges[r];
        }

        /** Clamped row for {@code y} (out-of-band ys saturate to the edge rows). */
        int clampRow(double y) {
            int r = (int) ((y - minY) * invRowH);
            // Unlike edgesAt, out-of-band ys map to the first or last row, so edge sweeps still
            // visit the end rows.
            return r < 0 ? 0 : Math.min(r, rows - 1);
        }
    }

    public static boolean overlap(double[][] a, double[][] b) {
        // Nothing in here mutates the vertex arrays passed in.
        for (double[] p : a) {
            // Vertex containment catches one shape lying wholly inside the other, which no edge
            // crossing would reveal.
            if (inside(p, b)) return true;
        }
        for (double[] p : b) {
            if (inside(p, a)) return true;
        }
        // Edge crossings catch overlaps where neither shape has a vertex inside the other.
        for (int i = 0; i < a.length; i++) {
            double[] a1 = a[i];
            double[] a2 = a[(i + 1) % a.length];
            for (int j = 0; j < b.length; j++) {
                if (segments(a1, a2, b[j], b[(j + 1) % b.length])) return true;
            }
        }
        return false;
    }

    /** Ray-cast point in polygon. */
    public static boolean inside(double[] p, double[][] poly) {
        boolean in = false;
        for (int i = 0; i < poly.length; i++) {
            int j = (i + poly.length - 1) % poly.length;
            double yi = poly[i][1];
            double yj = poly[j][1];
            // Half-open test on y: an edge whose endpoint is exactly at p's height counts once,
            // not twice, and horizontal edges never count.
            if (yi > p[1] != yj > p[1]
                    && p[0] < (poly[j][0] - poly[i][0]) * (p[1] - yi) / (yj - yi) + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    public static boolean segments(double[] p1, double[] p2, double[] p3, double[] p4) {
        double d1 = cross(p3, p4, p1);
        double d2 = cross(p3, p4, p2);
        double d3 = cross(p1, p2, p3);
        double d4 = cross(p1, p2, p4);
        // Strict signs only: touching or collinear segments do not count as a crossing.
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0);
    }

    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /** {@link #cross} with the query point unboxed to scalars (allocation-free). */
    private static double cross(double[] a, double[] b, double cx, double cy) {
        return (b[0] - a[0]) * (cy - a[1]) - (b[1] - a[1]) * (cx - a[0]);
    }

    /** {@link #cross} with all three points as scalars. */
    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /** Build the edge-bucket index for an outline; rows = n / 2, kept within 1..64. */
    public static Idx indexOf(double[][] v) {
        int n = v.length;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : v) {
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        // About one row per two vertices, capped at 64 rows; a 10-vertex outline gets 5.
        int rows = Math.max(1, Math.min(64, n / 2));
        double span = maxY - minY;
        // A zero-height outline puts every edge in a single row.
        double invRowH = span > 0 ? rows / span : 0;
        int[] counts = new int[rows];
        // First pass counts edges per row so each row array can be sized exactly.
        for (int e = 0; e < n; e++) {
            double y0 = v[e][1];
            double y1 = v[(e + 1) % n][1];
            int r0 = clamp((int) ((Math.min(y0, y1) - minY) * invRowH), rows);
            // An edge is listed in every row its y range spans, so an edge can appear in several
            // rows.
            int r1 = clamp((int) ((Math.max(y0, y1) - minY) * invRowH), rows);
            for (int r = r0; r <= r1; r++) {
                counts[r]++;
            }
        }
        int[][] rowEdges = new int[rows][];
        for (int r = 0; r < rows; r++) {
            rowEdges[r] = new int[counts[r]];
        }
        // Second pass fills the arrays in the order the counts were taken.
        int[] fill = new int[rows];
        for (int e = 0; e < n; e++) {
            double y0 = v[e][1];
            double y1 = v[(e + 1) % n][1];
            int r0 = clamp((int) ((Math.min(y0, y1) - minY) * invRowH), rows);
            int r1 = clamp((int) ((Math.max(y0, y1) - minY) * invRowH), rows);
            for (int r = r0; r <= r1; r++) {
                rowEdges[r][fill[r]++] = e;
            }
        }
        return new Idx(minY, invRowH, rows, rowEdges);
    }

    private static int clamp(int r, int rows) {
        return r < 0 ? 0 : Math.min(r, rows - 1);
    }

    /**
     * {@link #overlap} for polygon a translated by (dx, dy) — allocation-free:
     * each translated vertex of a is tested only against the bucket of b covering
     * it (and vice versa), and each translated edge of a only against the
     * buckets of b its y-span touches.
     */
    public static boolean overlapAt(double[][] a, Idx ai, double dx, double dy, double[][] b, Idx bi) {
        for (double[] va : a) {
            double px = va[0] + dx;
            double py = va[1] + dy;
            // Vertex of a moved into b's frame: b is at rest, so no offset and its own row for py.
            if (insideBucket(px, py, b, 0, 0, bi.edgesAt(py))) {
                return true;
            }
        }
        for (double[] vb : b) {
            // b's vertex is shifted by -dy to find a's unmoved row, while a's edges are moved by
            // (dx, dy) inside the test.
            if (insideBucket(vb[0], vb[1], a, dx, dy, ai.edgesAt(vb[1] - dy))) {
                return true;
            }
        }
        // Runs after both containment loops, matching overlap's order of tests.
        return anyEdgeCross(a, dx, dy, b, bi);
    }

    /** Does any translated edge of {@code a} properly cross any edge of {@code b}. */
    private static boolean anyEdgeCross(double[][] a, double dx, double dy, double[][] b, Idx bi) {
        int na = a.length;
        int nb = b.length;
        for (int e = 0; e < na; e++) {
            double a1x = a[e][0] + dx;
            double a1y = a[e][1] + dy;
            double a2x = a[(e + 1) % na][0] + dx;
            double a2y = a[(e + 1) % na][1] + dy;
            // Clamped rows: an edge reaching past b's band still checks b's end rows.
            int r0 = bi.clampRow(Math.min(a1y, a2y));
            int r1 = bi.clampRow(Math.max(a1y, a2y));
            for (int r = r0; r <= r1; r++) {
                // An edge of b spanning several rows can be tested more than once; that only
                // repeats work.
                for (int f : bi.rowEdges()[r]) {
                    if (segments(a1x, a1y, a2x, a2y, b[f], b[(f + 1) % nb])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Ray-cast point-in-polygon where polygon edges are restricted to {@code edges} (bucket superset of all crossings in p's row). */
    private static boolean insideBucket(double px, double py, double[][] poly, double ox, double oy, int[] edges) {
        boolean in = false;
        int n = poly.length;
        for (int e : edges) {
            double ax0 = poly[e][0] + ox;
            double ay0 = poly[e][1] + oy;
            int e1 = (e + 1) % n;
            double ax1 = poly[e1][0] + ox;
            double ay1 = poly[e1][1] + oy;
            // Same half-open crossing rule as inside(), with edges offset by (ox, oy).
            if (ay1 > py != ay0 > py && px < (ax0 - ax1) * (py - ay1) / (ay0 - ay1) + ax1) {
                in = !in;
            }
        }
        return in;
    }

    /** {@link #segments} with the query segment's points unboxed to scalars (allocation-free). */
    private static boolean segments(double p1x, double p1y, double p2x, double p2y, double[] p3, double[] p4) {
        double d1 = cross(p3, p4, p1x, p1y);
        double d2 = cross(p3, p4, p2x, p2y);
        double d3 = cross(p1x, p1y, p2x, p2y, p3[0], p3[1]);
        double d4 = cross(p1x, p1y, p2x, p2y, p4[0], p4[1]);
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0);
    }
}
