package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Internal grid-bucketed spatial index over a flat list of {@link LineSegment}s.
 * The cell size is supplied by the caller; nearest-neighbour queries scan
 * rings of cells around the query point and fall back to brute force when
 * no unconsumed segment is found.
 *
 * <p>A segment is indexed by its midpoint only. For very long segments
 * crossing many cells the midpoint-only approach may fall back to brute
 * force, which is still correct, just slow.
 */
class SegmentSpatialIndex {

    public record NearestResult(LineSegment segment, int index, double distanceSquared) {

    }

    public record OrderedSegment(int index, boolean reversed) {

    }

    private final List<LineSegment> segments;
    private final Map<Long, List<Integer>> grid;
    private final double cellSize;
    private final double minX, minY;
    private final int gridWidth;
    private final boolean[] consumed;

    SegmentSpatialIndex(List<LineSegment> segments, double cellSize) {
        this.segments = segments;
        this.cellSize = cellSize;
        this.grid = new HashMap<>();
        this.consumed = new boolean[segments.size()];

        double bMinX = Double.MAX_VALUE, bMinY = Double.MAX_VALUE;
        double bMaxX = -Double.MAX_VALUE, bMaxY = -Double.MAX_VALUE;
        for (LineSegment seg : segments) {
            double mx = (seg.start().x() + seg.end().x()) * 0.5;
            double my = (seg.start().y() + seg.end().y()) * 0.5;
            if (mx < bMinX) bMinX = mx;
            if (my < bMinY) bMinY = my;
            if (mx > bMaxX) bMaxX = mx;
            if (my > bMaxY) bMaxY = my;
        }
        this.minX = bMinX;
        this.minY = bMinY;
        // The extra column keeps the maximum midpoint, whose cell index equals the ceiling, inside
        // a row; keys then stay distinct for in-range cells.
        this.gridWidth = Math.max(1, (int) Math.ceil((bMaxX - bMinX) / cellSize) + 1);

        for (int i = 0; i < segments.size(); i++) {
            LineSegment seg = segments.get(i);
            double mx = (seg.start().x() + seg.end().x()) * 0.5;
            double my = (seg.start().y() + seg.end().y()) * 0.5;
            long key = cellKey(mx, my);
            grid.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
    }

    private long cellKey(double x, double y) {
        int cx = (int) Math.floor((x - minX) / cellSize);
        int cy = (int) Math.floor((y - minY) / cellSize);
        // Row-major key; cells outside the x range wrap into a neighbouring row, which only
        // affects which cells are scanned, never the distance used.
        return (long) cy * gridWidth + cx;
    }

    @Nullable
    NearestResult findNearest(Point3D point) {
        if (segments.isEmpty()) return null;

        double px = point.x(), py = point.y();
        int cx = (int) Math.floor((px - minX) / cellSize);
        int cy = (int) Math.floor((py - minY) / cellSize);

        Best best = new Best();
        // The cap of gridWidth + 1 rings bounds the search; anything not found by then is picked
        // up by the brute-force pass.
        for (int ring = 0; ring <= gridWidth + 1; ring++) {
            if (ring > 0) {
                // Any segment first seen in this ring has its midpoint at least (ring - 1) cells
                // away, so once that squared distance exceeds the best found, outer rings cannot
                // be considered closer by this measure.
                double ringDist = (ring - 1) * cellSize;
                if (ringDist * ringDist > best.distSq) break;
            }
            scanRing(px, py, cx, cy, ring, best);
            // One ring beyond the first hit is scanned because an endpoint in a neighbouring cell
            // can be nearer than one in the query cell; results are approximate for long segments
            // indexed only by midpoint.
            if (best.index >= 0 && ring >= 1) break;
        }

        // Reached when every segment in the scanned cells is consumed or the point lies far
        // outside the grid.
        if (best.index < 0) {
            bruteForceNearest(px, py, best);
        }

        if (best.index < 0) return null;
        return new NearestResult(segments.get(best.index), best.index, best.distSq);
    }

    private static final class Best {
        double distSq = Double.MAX_VALUE;
        int index = -1;
    }

    private void scanRing(double px, double py, int cx, int cy, int ring, Best best) {
        for (int dy = -ring; dy <= ring; dy++) {
            for (int dx = -ring; dx <= ring; dx++) {
                // Only the border of the square is visited; inner cells were covered by smaller
                // rings.
                if (ring > 0 && Math.abs(dx) < ring && Math.abs(dy) < ring) continue;
                long key = (long) (cy + dy) * gridWidth + (cx + dx);
                scanCell(px, py, key, best);
            }
        }
    }

    private void scanCell(double px, double py, long key, Best best) {
        List<Integer> cell = grid.get(key);
        if (cell == null) return;
        for (int idx : cell) {
            if (consumed[idx]) continue;
            double dSq = SegmentGeometry.minEndpointDistSq(px, py, segments.get(idx));
            if (dSq < best.distSq) {
                best.distSq = dSq;
                best.index = idx;
            }
        }
    }

    private void bruteForceNearest(double px, double py, Best best) {
        for (int i = 0; i < segments.size(); i++) {
            if (consumed[i]) continue;
            double dSq = SegmentGeometry.minEndpointDistSq(px, py, segments.get(i));
            if (dSq < best.distSq) {
                best.distSq = dSq;
                best.index = i;
            }
        }
    }

    /**
     * Greedy nearest-neighbour chain order — every segment appears exactly
     * once. Each entry records whether the segment should be walked
     * reversed to enter at its near end.
     */
    List<OrderedSegment> orderFrom(Point3D start) {
        List<OrderedSegment> order = new ArrayList<>(segments.size());
        double cx = start.x(), cy = start.y();
        for (int step = 0; step < segments.size(); step++) {
            // The chain runs in 2D; depth is zero because only x and y feed the distance.
            NearestResult nr = findNearest(new Point3D(cx, cy, 0.0));
            if (nr == null) break;

            // Marked before the next search so a segment is never returned twice; the loop runs at
            // most segments.size() times.
            consumed[nr.index()] = true;
            LineSegment seg = nr.segment();
            double dStart = SegmentGeometry.distSq(cx, cy, seg.start().x(), seg.start().y());
            double dEnd = SegmentGeometry.distSq(cx, cy, seg.end().x(), seg.end().y());
            // Ties keep the stored direction; the exit is the opposite endpoint, which becomes the
            // next query point.
            boolean reversed = dEnd < dStart;
            Point3D exit = reversed ? seg.start() : seg.end();
            cx = exit.x();
            cy = exit.y();
            order.add(new OrderedSegment(nr.index(), reversed));
        }
        return order;
    }

    // ----- static helpers -----

    /**
     * Greedy nearest-neighbour order over {@code segments}, starting from
     * {@code start}, using a spatial index with an estimated cell size.
     */
    static java.util.List<SegmentSpatialIndex.OrderedSegment> orderByNearestNeighbor(
            Point3D start, java.util.List<LineSegment> segments) {

        // Null and empty both yield an immutable empty list rather than building an index.
        if (segments == null || segments.isEmpty()) {
            return java.util.List.of();
        }
        var index = new SegmentSpatialIndex(segments, SegmentGeometry.estimateCellSize(segments));
        return index.orderFrom(start);
    }

    /**
     * Nearest segment by squared endpoint distance. For lists of at most
     * 16 segments a brute-force scan is used; otherwise builds a transient
     * index with an estimated cell size.
     */
    @Nullable
    static SegmentSpatialIndex.NearestResult findNearestSegment(Point3D point,
                                                                java.util.List<LineSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return null;
        }

        // For 16 or fewer segments building the grid costs more than a linear scan.
        if (segments.size() <= 16) {
            double bestDistSq = Double.MAX_VALUE;
            int bestIndex = -1;
            for (int i = 0; i < segments.size(); i++) {
                double dSq = SegmentGeometry.minEndpointDistSq(point.x(), point.y(), segments.get(i));
                if (dSq < bestDistSq) {
                    bestDistSq = dSq;
                    bestIndex = i;
                }
            }
            // Only reachable if every distance is NaN or infinite.
            if (bestIndex < 0) return null;
            return new SegmentSpatialIndex.NearestResult(segments.get(bestIndex), bestIndex, bestDistSq);
        }

        var index = new SegmentSpatialIndex(segments, SegmentGeometry.estimateCellSize(segments));
        return index.findNearest(point);
    }
}
