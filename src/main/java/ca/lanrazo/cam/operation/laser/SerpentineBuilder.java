package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.ArcInfo;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Stitching of burn rows into a single serpentine {@link CuttingLine}
 * with overscan lead-in / lead-out, optional even/odd-row reversal and
 * zero-power turnarounds between rows.
 *
 * <p>Each {@link Row} carries the row's perpendicular coordinate ({@code q})
 * plus a list of boundaries along the cut direction, and one power per
 * interval between consecutive boundaries. Burn and skip (power 0)
 * intervals are emitted as one open vertex stream.
 */
final class SerpentineBuilder {

    private SerpentineBuilder() {
    }

    /**
     * One row of the cutspace.
     * <ul>
     *   <li>{@code q} — perpendicular coordinate.</li>
     *   <li>{@code sweeps} — sorted boundaries along the cut direction;
     *       {@code sweeps.length >= 2}.</li>
     *   <li>{@code powers} — power for each interval between consecutive
     *       boundaries, length {@code sweeps.length - 1}.</li>
     * </ul>
     */
    record Row(double q, double[] sweeps, int[] powers) {

        Row {
            // The two lengths together guarantee exactly one power per interval, which
            // appendRowSweep relies on when indexing powers.
            if (sweeps.length < 2
                    || powers.length != sweeps.length - 1) {
                throw new IllegalArgumentException(
                        "Row needs \u22652 sweeps and powers.length == sweeps.length - 1");
            }
        }

        double low() {
            return sweeps[0];
        }

        double high() {
            return sweeps[sweeps.length - 1];
        }
    }

    /**
     * Builds a serpentine {@link CuttingLine} from a vector clip: rows
     * are derived by grouping consecutive segments by perpendicular
     * coordinate, then stitched bidirectionally via {@link #stitch}.
     * Rows follow the segment iteration order.
     */
    @Nullable
    static CuttingLine build(List<LineSegment> segments, double dirX, double dirY,
                             double stepover, double overscan,
                             int burnPower, double depth,
                             double compensation) {
        // Rotates the cut direction by +90 degrees; with a unit dir this gives an orthonormal
        // basis for fromSweepPerp.
        double perpX = -dirY;
        double perpY = dirX;

        List<Row> rows = collectRows(segments, dirX, dirY, perpX, perpY,
                stepover, burnPower);
        // Always bidirectional here, so odd rows run high to low.
        return stitch(rows, dirX, dirY, overscan, /* bidirectional */ true,
                depth, compensation);
    }

    /**
     * Stitches a list of pre-built rows into a serpentine
     * {@link CuttingLine}. Each row emits:
     * <pre>
     *   turnaround(prev_leadOut → leadIn)   ← zero-power bridge
     *   lead-in   (zero-power)
     *   row sweep (per-interval power, single open vertex stream)
     *   lead-out  (zero-power)
     * </pre>
     *
     * <p>Rows are processed in index order. The {@code bidirectional} flag
     * toggles even/odd row reversal.
     */
    @Nullable
    static CuttingLine stitch(List<Row> rows, double dirX, double dirY,
                              double overscan, boolean bidirectional,
                              double depth, double compensation) {
        // Returns null for no rows, so callers must handle the absent line.
        if (rows.isEmpty()) return null;

        // Global sweep extent across all rows — every row's leads sit on
        // the same line outside the design rather than a per-row staircase.
        double globalLow = Double.POSITIVE_INFINITY;
        double globalHigh = Double.NEGATIVE_INFINITY;
        for (Row row : rows) {
            globalLow = Math.min(globalLow, row.low());
            globalHigh = Math.max(globalHigh, row.high());
        }

        double perpX = -dirY;
        double perpY = dirX;

        List<Point3D> verts = new ArrayList<>();
        List<Integer> powers = new ArrayList<>();
        List<ArcInfo> arcs = new ArrayList<>();
        double prevSweepUx = 0.0;
        double prevSweepUy = 0.0;

        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            var o = orient(r, bidirectional);
            double[] leads = resolveLeads(o.forward(), globalLow, globalHigh, overscan);
            // Leads use the global extent, e.g. a global range 2 to 40 with overscan 3 puts every
            // lead-in and lead-out at 1 sweep coordinate of -1 or 43.
            Point3D leadIn = fromSweepPerp(leads[0], row.q(), depth, dirX, dirY, perpX, perpY);
            Point3D leadOut = fromSweepPerp(leads[1], row.q(), depth, dirX, dirY, perpX, perpY);

            appendTurnaround(verts, powers, arcs, leadIn,
                    bidirectional, prevSweepUx, prevSweepUy);
            // The compensation is applied with the row's direction sign, so it shifts boundaries
            // one way on forward rows and the other on reversed rows.
            double burnShift = o.sign() * compensation;
            appendRowSweep(verts, powers, arcs, row,
                    o.forward(), leadOut, depth, dirX, dirY, perpX, perpY, burnShift);

            // The sweep direction of this row is carried into the next turnaround so the connector
            // arc can leave tangent to it.
            prevSweepUx = o.sign() * dirX;
            prevSweepUy = o.sign() * dirY;
        }

        // Rows always add at least leadIn, boundaries and leadOut, so this only guards a
        // degenerate stream.
        if (verts.size() < 2) return null;
        boolean hasArc = arcs.stream().anyMatch(Objects::nonNull);
        // Arcs are passed only if some turnaround produced one; powers and arcs each hold one
        // entry per vertex after the first.
        return new CuttingLine(verts, hasArc ? arcs : null, powers);
    }

    // ----- helpers -----

    private record RowOrientation(boolean forward, double sign) {

        // boolean forward = burn sweeps from low to high; sign = +1 forward, -1 reverse.
    }

    private static RowOrientation orient(int r, boolean bidirectional) {
        // Unidirectional stitching keeps every row forward; otherwise even indices go forward and
        // odd ones reverse.
        boolean forward = !bidirectional || (r % 2 == 0);
        return new RowOrientation(forward, forward ? 1.0 : -1.0);
    }

    /**
     * Appends a row's leadIn to the polyline. When a previous row exists,
     * the hop from its lead-out to this leadIn gets zero power and, for
     * bidirectional stitching, a connector arc from
     * {@link ScanlineTurnaround#connectorArc}.
     */
    private static void appendTurnaround(List<Point3D> verts, List<Integer> powers,
                                         List<ArcInfo> arcs, Point3D leadIn,
                                         boolean bidirectional,
                                         double prevSweepUx, double prevSweepUy) {
        verts.add(leadIn);
        // The very first vertex has no incoming segment, so it gets no power or arc entry; this
        // keeps powers one shorter than verts.
        if (powers.isEmpty()) return;

        // The previous row's lead-out is the last vertex before the leadIn just added.
        Point3D prevLeadOut = verts.get(verts.size() - 2);
        powers.add(0);
        arcs.add(bidirectional
                ? ScanlineTurnaround.connectorArc(prevLeadOut, leadIn, prevSweepUx, prevSweepUy)
                : null);
    }

    private static double[] resolveLeads(boolean forward, double globalLow,
                                         double globalHigh, double overscan) {
        double lo = globalLow - overscan;
        double hi = globalHigh + overscan;
        return forward ? new double[]{lo, hi} : new double[]{hi, lo};
    }

    /**
     * Appends a row's boundary vertices and its leadOut to the polyline,
     * in the row's traversal direction. The hop from leadIn to the first
     * boundary and from the last boundary to leadOut are zero-power; each
     * interval between boundaries takes its power from the row.
     *
     * <p>{@code burnShift} is a sweep-direction offset added to every
     * boundary vertex in this row. Lead-in / lead-out vertices stay at the
     * un-shifted coordinates that {@link #resolveLeads} produced.
     */
    private static void appendRowSweep(List<Point3D> verts, List<Integer> powers,
                                       List<ArcInfo> arcs, Row row,
                                       boolean forward, Point3D leadOut,
                                       double depth,
                                       double dirX, double dirY,
                                       double perpX, double perpY,
                                       double burnShift) {
        int n = row.powers().length;

        // First boundary in traversal order, reached from leadIn at zero power.
        verts.add(orientedVertex(row, forward, 0, depth, dirX, dirY, perpX, perpY, burnShift));
        powers.add(0);
        arcs.add(null);

        // Remaining boundaries; in reverse the interval powers are read back to front.
        for (int k = 0; k < n; k++) {
            // A reversed row walks the intervals from the last to the first, matching
            // orientedVertex walking sweeps back to front.
            int idx = forward ? k : (n - 1 - k);
            verts.add(orientedVertex(row, forward, k + 1, depth, dirX, dirY, perpX, perpY, burnShift));
            powers.add(row.powers()[idx]);
            arcs.add(null);
        }

        verts.add(leadOut);
        powers.add(0);
        arcs.add(null);
    }

    private static Point3D orientedVertex(Row row, boolean forward, int i,
                                          double depth, double dirX, double dirY,
                                          double perpX, double perpY,
                                          double burnShift) {
        // i counts boundaries in traversal order; the underlying index
        // walks the array in the row's traversal direction.
        int idx = forward ? i : (row.sweeps().length - 1 - i);
        return fromSweepPerp(row.sweeps()[idx] + burnShift, row.q(),
                depth, dirX, dirY, perpX, perpY);
    }

    /**
     * Groups consecutive segments whose midpoint projects onto the
     * perpendicular axis within {@code stepover × 0.5} of the group's first
     * segment, then builds one {@link Row} per group.
     */
    private static List<Row> collectRows(List<LineSegment> segments,
                                         double dirX, double dirY,
                                         double perpX, double perpY,
                                         double stepover, int burnPower) {
        // Half a stepover lets rows a full stepover apart separate while tolerating small
        // perpendicular jitter.
        double rowTolerance = stepover * 0.5;
        List<Row> rows = new ArrayList<>();
        int n = segments.size();
        int i = 0;
        while (i < n) {
            // Grouping compares against the group's first segment only, so a slow drift across
            // many segments can still start a new row; segment order must already be row by row.
            double rowProj = projectOnto(midpoint(segments.get(i)), perpX, perpY);
            int j = i;
            List<LineSegment> group = new ArrayList<>();
            while (j < n) {
                double q = projectOnto(midpoint(segments.get(j)), perpX, perpY);
                if (Math.abs(q - rowProj) > rowTolerance) break;
                group.add(segments.get(j));
                j++;
            }
            // The inner loop always takes segment i itself, so j > i and the outer loop always
            // advances.
            i = j;

            Row row = buildRow(group, dirX, dirY, perpX, perpY, burnPower);
            // Groups made only of segments with no extent along the cut direction produce no row.
            if (row != null) rows.add(row);
        }
        return rows;
    }

    /**
     * Builds one {@link Row} from a group of segments. Each segment
     * contributes a (low, high) burn pair separated by zero-power gaps;
     * segments whose endpoints project to (almost) the same sweep
     * coordinate are dropped.
     */
    @Nullable
    private static Row buildRow(List<LineSegment> group,
                                double dirX, double dirY,
                                double perpX, double perpY,
                                int burnPower) {
        // Sort by sweep-projection of each segment's midpoint so the row
        // walks low-to-high regardless of input order.
        group.sort(Comparator.comparingDouble(s -> projectOnto(midpoint(s), dirX, dirY)));

        List<double[]> runs = new ArrayList<>();
        // q comes from the first kept segment's start, so segments that are not exactly
        // perpendicular-aligned take that one value.
        double q = Double.NaN;
        for (LineSegment seg : group) {
            double a = projectOnto(seg.start(), dirX, dirY);
            double b = projectOnto(seg.end(), dirX, dirY);
            double lo = Math.min(a, b);
            double hi = Math.max(a, b);
            // Segments shorter than 1e-9 along the sweep axis would make zero-length burn
            // intervals.
            if (hi - lo < 1e-9) continue;
            runs.add(new double[]{lo, hi});
            if (Double.isNaN(q)) {
                q = projectOnto(seg.start(), perpX, perpY);
            }
        }
        if (runs.isEmpty()) return null;

        // Two boundaries per run give 2k sweeps and 2k - 1 powers, e.g. 3 runs make 6 sweeps and
        // powers burn, 0, burn, 0, burn.
        double[] sweeps = new double[runs.size() * 2];
        int[] powers = new int[runs.size() * 2 - 1];
        for (int k = 0; k < runs.size(); k++) {
            sweeps[2 * k] = runs.get(k)[0];
            sweeps[2 * k + 1] = runs.get(k)[1];
            powers[2 * k] = burnPower;
            if (k < runs.size() - 1) {
                powers[2 * k + 1] = 0;
            }
        }
        return new Row(q, sweeps, powers);
    }

    private static Point3D fromSweepPerp(double sweep, double perp, double depth,
                                         double dirX, double dirY,
                                         double perpX, double perpY) {
        return new Point3D(sweep * dirX + perp * perpX,
                sweep * dirY + perp * perpY,
                depth);
    }

    private static double projectOnto(Point3D p, double dirX, double dirY) {
        return p.x() * dirX + p.y() * dirY;
    }

    private static Point3D midpoint(LineSegment seg) {
        return new Point3D(
                (seg.start().x() + seg.end().x()) / 2.0,
                (seg.start().y() + seg.end().y()) / 2.0,
                0.0);
    }
}
