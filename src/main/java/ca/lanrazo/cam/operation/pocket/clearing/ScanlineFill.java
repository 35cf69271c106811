package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Packed-coordinate sweep-line filler for polygon-with-holes shapes.
 *
 * <p>A pocket shape arrives as a flat {@code {x0,y0, x1,y1, ...}} ring per
 * boundary (holes included), in world space. The fill does not offset the
 * polygon — it sweeps parallel lines across a grid and emits the parts of
 * each line that lie inside the material ("inside" determined by even-odd
 * parity over every ring, so holes punch through naturally).
 *
 * <h3>line angle</h3>
 *
 * <p>The {@code angleDegrees} parameter rotates the whole grid: the sweep
 * direction is {@code (cos a, sin a)} and the perpendicular is
 * {@code cos(a + 90°), sin(a + 90°)} = {@code (-sin a, cos a)}.
 * Segment endpoints are emitted back in world space.
 *
 * <p>The scratch list of crossings is reused across rows.
 */
public final class ScanlineFill {

    /** Minimum span worth emitting (mm) — ignores razor-thin slivers. */
    private static final double MIN_RUN_MM = 1.0e-6;
    /** Crossings closer than this are treated as one vertex seen from two edges. */
    private static final double COINCIDENT_MM = 1.0e-6;
    /** Hard row cap; above it nothing is generated. */
    private static final int MAX_ROWS = 1_000_000;

    private ScanlineFill() {
    }

    /** Filled runs plus the sweep direction the rows carry. */
    public record Runs(List<LineSegment> segments, double directionX, double directionY) {}

    /**
     * Fill the region described by {@code loops} with sweep rows {@code stepover}
     * apart, rows rotated by {@code angleDegrees} about the origin. Every run
     * points along the sweep direction; the caller decides final ordering.
     */
    public static Runs generate(List<double[]> loops, double stepover, double angleDegrees) {
        double rad = Math.toRadians(angleDegrees);
        double dirX = Math.cos(rad);
        double dirY = Math.sin(rad);
        // Perpendicular = dir rotated +90°.
        double perpX = -Math.sin(rad);
        double perpY = Math.cos(rad);

        if (loops == null || loops.isEmpty() || stepover <= 0) {
            return new Runs(List.of(), dirX, dirY);
        }

        // Project every ring once into the rotated frame: sweep coordinate
        // `s` along the direction, perpendicular coordinate `q` across it.
        Transformed t = transformLoops(loops, dirX, dirY, perpX, perpY);
        // Nothing to fill when no ring survived or the shape has zero height across the sweep.
        if (t.sweeps().isEmpty() || t.qMax() <= t.qMin()) {
            return new Runs(List.of(), dirX, dirY);
        }

        // Rows are centred in bands of width stepover, so a height of 10 with stepover 3 gives
        // floor(3.33) = 3 rows at q offsets 1.5, 4.5 and 7.5; a leftover band narrower than one
        // stepover gets no row, but at least one row is always tried.
        int rowCount = Math.max(1, (int) Math.floor((t.qMax() - t.qMin()) / stepover));
        if (rowCount > MAX_ROWS) {
            // Too many rows: return nothing rather than allocate a huge row set.
            return new Runs(List.of(), dirX, dirY);
        }
        List<LineSegment> segments = new ArrayList<>();
        List<Double> crossings = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            double q = t.qMin() + (r + 0.5) * stepover;
            // Guards the last row against rounding that could put its centre past the top of the
            // shape; a single forced row on a shape thinner than half a stepover runs through its middle.
            if (q > t.qMax()) {
                if (r > 0) {
                    break;
                }
                q = 0.5 * (t.qMin() + t.qMax());
            }
            crossings.clear();
            collectCrossings(t.sweeps(), t.perps(), q, crossings);
            if (crossings.size() < 2) {
                continue;
            }
            emitRuns(crossings, q, dirX, dirY, perpX, perpY, segments);
        }
        return new Runs(segments, dirX, dirY);
    }

    /** Boundary rings projected into the rotated frame, parallel arrays per
     *  ring. */
    private record Transformed(List<double[]> sweeps, List<double[]> perps, double qMin, double qMax) {}

    private static Transformed transformLoops(List<double[]> loops, double dirX, double dirY,
                                              double perpX, double perpY) {
        List<double[]> sweeps = new ArrayList<>(loops.size());
        List<double[]> perps = new ArrayList<>(loops.size());
        double qMin = Double.POSITIVE_INFINITY;
        double qMax = Double.NEGATIVE_INFINITY;
        for (double[] loop : loops) {
            int n = loop.length / 2;
            // A ring with fewer than two points has no edge and is skipped; a trailing odd
            // coordinate is ignored.
            if (n < 2) {
                continue;
            }
            double[] s = new double[n];
            double[] q = new double[n];
            for (int i = 0; i < n; i++) {
                double x = loop[2 * i];
                double y = loop[2 * i + 1];
                s[i] = x * dirX + y * dirY;
                q[i] = x * perpX + y * perpY;
                qMin = Math.min(qMin, q[i]);
                qMax = Math.max(qMax, q[i]);
            }
            sweeps.add(s);
            perps.add(q);
        }
        return new Transformed(sweeps, perps, qMin, qMax);
    }

    /** Pair the row's crossings by parity and emit the inside spans back in
     *  world space. */
    private static void emitRuns(List<Double> crossings, double q, double dirX, double dirY,
                                 double perpX, double perpY, List<LineSegment> out) {
        // Natural ordering of the boxed doubles; the pairing and the collapse both need ascending
        // sweep positions.
        crossings.sort(null);
        int m = collapseCoincident(crossings);
        // Crossings are paired in order (0,1), (2,3) under even-odd parity; an odd last crossing
        // is dropped.
        for (int i = 0; i + 1 < m; i += 2) {
            double s0 = crossings.get(i);
            double s1 = crossings.get(i + 1);
            // Written as a negated >= so that a NaN width is skipped as well.
            if (!(s1 - s0 >= MIN_RUN_MM)) {
                continue;
            }
            out.add(new LineSegment(
                    point(s0, q, dirX, dirY, perpX, perpY),
                    point(s1, q, dirX, dirY, perpX, perpY)));
        }
    }

    /** Every ring edge that strictly straddles the row's perpendicular
     *  coordinate. Since each boundary ring is closed, a row crosses an even
     *  number of edges; parity pairing needs no orientation bookkeeping. */
    private static void collectCrossings(List<double[]> sweeps, List<double[]> perps, double q, List<Double> out) {
        for (int li = 0; li < sweeps.size(); li++) {
            double[] s = sweeps.get(li);
            double[] p = perps.get(li);
            int n = s.length;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                double pa = p[i];
                double pb = p[j];
                // Half-open test: a vertex lying exactly on the row counts for one adjacent edge
                // only, which keeps the crossing count even, and horizontal edges (pa == pb) never
                // pass, so the division below cannot divide by zero.
                if ((pa > q) == (pb > q)) {
                    continue;
                }
                double t = (q - pa) / (pb - pa);
                out.add(s[i] + t * (s[j] - s[i]));
            }
        }
    }

    /** Compress runs of near-identical crossings — one vertex shared by
     *  two edges — down to a single value in place, keeping only runs of odd
     *  length. This is the entire parity-preservation argument: a grazing
     *  tangential pass is an *even* run and collapses to nothing, while a real
     *  crossing is an *odd* run and collapses to one. Returns the surviving
     *  count (the prefix of {@code sorted} that was rewritten). */
    private static int collapseCoincident(List<Double> sorted) {
        int write = 0;
        int n = sorted.size();
        int i = 0;
        while (i < n) {
            double v = sorted.get(i);
            int j = i + 1;
            while (j < n && sorted.get(j) - v <= COINCIDENT_MM) {
                j++;
            }
            // An odd-length cluster survives as one crossing and an even-length one vanishes, so
            // the parity of the full list is kept; a cluster is every value within COINCIDENT_MM
            // of its first value, not chained pairs.
            if (((j - i) & 1) == 1) {
                sorted.set(write++, v);
            }
            i = j;
        }
        return write;
    }

    private static Point3D point(double s, double q, double dirX, double dirY, double perpX, double perpY) {
        // Inverse of the projection: dir and perp are orthonormal, so x = s*dirX + q*perpX
        // recovers world space, at z = 0.
        return new Point3D(s * dirX + q * perpX, s * dirY + q * perpY, 0);
    }
}
