/*
 * Turns a pocket shape into zig-zag cutting lines. LineGenerator supplies parallel segments and
 * their sweep direction, and the segments are ordered. A greedy walk then chains them by jumping
 * each time to the uncut endpoint that the grid-based SpatialIndex returns for the current tool
 * position. The walk and the index share a set of uncut segment indices, so endpoints of segments
 * already cut are skipped. A segment is cut in reverse whenever the chosen endpoint is its end.
 */
package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class ZigZagClearingStrategy implements ClearingStrategy {

    private double angle = 0;
    private ExecutionStrategy strategy = ExecutionStrategy.serial();

    /**
     * Returns this so calls can be chained; the value is passed unchanged to LineGenerator on each
     * generateClearing call.
     */
    public ZigZagClearingStrategy setAngle(double angle) {
        this.angle = angle;
        return this;
    }

    @Override
    public void setExecutionStrategy(ExecutionStrategy strategy) {
        // A null strategy falls back to serial, so generateClearing never passes null to
        // LineGenerator.
        this.strategy = strategy != null ? strategy : ExecutionStrategy.serial();
    }

    @Override
    public String getName() {
        return "ZigZag";
    }

    @Override
    public List<CuttingPath> generateClearing(PolygonSet shape, double toolWidth, double stepover) {
        // Null or empty shapes give an empty list before any line generation or index building
        // happens.
        if (shape == null || shape.isEmpty()) {
            return List.of();
        }

        // Generate all lines first
        LineGenerator.GeneratedLines generatedLines = LineGenerator.generateLines(shape, stepover, angle, strategy);
        // The greedy walk below indexes segments by position, so the list replaced by the ordering
        // call is the one both the index and the walk must use.
        List<LineSegment> segments = generatedLines.segments();

        if (segments.isEmpty()) {
            return List.of();
        }

        // Order segments for efficient machining
        segments = LineGenerator.orderSegmentsForMachining(segments, generatedLines.directionX(),
            generatedLines.directionY());

        // Build spatial index for nearest neighbor lookups
        SpatialIndex spatialIndex = new SpatialIndex(segments);

        // Track which segments are uncut
        Set<Integer> uncut = new HashSet<>();
        // Every index starts uncut; the loop ends once this set is empty or no endpoint can be
        // found.
        for (int i = 0; i < segments.size(); i++) {
            uncut.add(i);
        }

        List<CuttingPath> result = new ArrayList<>();

        // Start with the first segment
        int firstIdx = 0;
        // The first ordered segment is cut as-is, forward, without a nearest lookup, and its end
        // becomes the starting tool position.
        uncut.remove(firstIdx);
        LineSegment firstSeg = segments.get(firstIdx);
        result.add(segmentToCuttingLine(firstSeg, false));

        Point3D currentPos = firstSeg.end();

        // Greedy nearest-neighbor for remaining
        while (!uncut.isEmpty()) {
            NearestSegment nearest = spatialIndex.findNearest(currentPos.x(), currentPos.y(), uncut);
            // findNearest returns null only when uncut is empty or no uncut endpoint lies within
            // maxRadius rings; breaking here keeps the loop from spinning forever, leaving any
            // remaining segments out of the result.
            if (nearest == null) {
                break;
            }

            LineSegment seg = segments.get(nearest.index());
            // startFromEnd is true when the nearest endpoint was the segment's end, so the cut
            // runs end to start and the tool finishes at the segment's start.
            boolean reverse = nearest.startFromEnd();

            result.add(segmentToCuttingLine(seg, reverse));
            currentPos = reverse ? seg.start() : seg.end();
            uncut.remove(nearest.index());
        }

        return result;
    }

    private static CuttingLine segmentToCuttingLine(LineSegment seg, boolean reverse) {
        Point3D start = reverse ? seg.end() : seg.start();
        Point3D end = reverse ? seg.start() : seg.end();
        // Both points are flattened to Z = 0, so every emitted line lies in one plane regardless
        // of the segment's own Z values.
        return new CuttingLine(List.of(
            start.withZ(0),
            end.withZ(0)
        ));
    }

    /**
     * Spatial index using a grid for nearest neighbor lookups of segment endpoints.
     */
    static class SpatialIndex {
        /**
         * Maps a packed cell key to the endpoints falling in that cell; each segment contributes
         * two entries, one per endpoint.
         */
        private final Map<Long, List<EndpointRef>> grid;
        private final double cellSize;
        private final double minX;
        private final double minY;
        private final int maxRadius;

        private record EndpointRef(int segmentIndex, boolean isEnd, double x, double y) {}

        SpatialIndex(List<LineSegment> segments) {
            this.grid = new HashMap<>();

            if (segments.isEmpty()) {
                // Fallback values for an empty list: with maxRadius 0 and an empty grid, any
                // lookup scans one cell and returns null.
                this.cellSize = 1;
                this.minX = 0;
                this.minY = 0;
                this.maxRadius = 0;
                return;
            }

            // Find bounds
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            // Negative MAX_VALUE, not MIN_VALUE, because MIN_VALUE is the smallest positive
            // double.
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (LineSegment seg : segments) {
                double sx = seg.start().x(), sy = seg.start().y();
                double ex = seg.end().x(), ey = seg.end().y();
                minX = Math.min(minX, Math.min(sx, ex));
                minY = Math.min(minY, Math.min(sy, ey));
                maxX = Math.max(maxX, Math.max(sx, ex));
                maxY = Math.max(maxY, Math.max(sy, ey));
            }
            this.minX = minX;
            this.minY = minY;

            // Cell size from the bounding area spread over roughly one cell per ten segments
            double width = maxX - minX + 1;
            // The +1 padding keeps the area non-zero when all endpoints share a row or column.
            // Example: 40 segments spanning 9 by 9 give width and height 10, targetCells 4, and
            // cellSize sqrt(100 / 4) = 5.
            double height = maxY - minY + 1;
            int targetCells = Math.max(1, segments.size() / 10);
            this.cellSize = Math.max(0.001, Math.sqrt(width * height / targetCells));

            // Calculate maxRadius to cover entire grid
            double diagonal = Math.sqrt(width * width + height * height);
            // Continuing the example, the diagonal is about 14.14, so 14.14 / 5 = 2.83, rounded up
            // to 3, plus one gives 4 rings, enough to reach any cell from any cell in the grid.
            this.maxRadius = (int) Math.ceil(diagonal / cellSize) + 1;

            // Populate grid with segment endpoints
            for (int i = 0; i < segments.size(); i++) {
                LineSegment seg = segments.get(i);
                addEndpoint(i, false, seg.start());
                addEndpoint(i, true, seg.end());
            }
        }

        private void addEndpoint(int segmentIndex, boolean isEnd, Point3D p) {
            double x = p.x();
            double y = p.y();
            long cellKey = cellKey(x, y);
            grid.computeIfAbsent(cellKey, k -> new ArrayList<>())
                .add(new EndpointRef(segmentIndex, isEnd, x, y));
        }

        private long cellKey(double x, double y) {
            long cellX = (long) ((x - minX) / cellSize);
            long cellY = (long) ((y - minY) / cellSize);
            // Packs cellX into the high 32 bits and cellY into the low 32; masking cellY stops a
            // negative value from sign-extending over the cellX half.
            return (cellX << 32) | (cellY & 0xFFFFFFFFL);
        }

        @Nullable
        NearestSegment findNearest(double cx, double cy, Set<Integer> uncut) {
            if (uncut.isEmpty()) {
                return null;
            }

            // Same mapping as cellKey; a query point outside the bounds gives negative cell
            // indices, which still pack into distinct keys.
            long cellX = (long) ((cx - minX) / cellSize);
            long cellY = (long) ((cy - minY) / cellSize);

            Search s = new Search();

            for (int radius = 0; radius <= maxRadius; radius++) {
                s.foundInRing = false;
                scanRing(cellX, cellY, radius, cx, cy, uncut, s);

                // Stops at the first ring, after a hit, that holds no uncut endpoint at all.
                if (s.best != null && !s.foundInRing) {
                    break;
                }

                // Otherwise stops once the distance bound for the next ring exceeds the best hit;
                // rings are scanned up to maxRadius at most.
                if (s.best != null && cannotBeatBest(radius, s.bestDistSq)) {
                    break;
                }
            }

            return s.best;
        }

        /** Walk the ring at the given Chebyshev radius, scanning each populated cell. */
        private void scanRing(long cellX, long cellY, int radius,
                              double cx, double cy, Set<Integer> uncut, Search s) {
            for (long dy = -radius; dy <= radius; dy++) {
                for (long dx = -radius; dx <= radius; dx++) {
                    // For radius above zero only cells on the square's border are visited, 8 ×
                    // radius cells, since inner cells were scanned at smaller radii.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dy) != radius) {
                        continue;
                    }
                    long key = ((cellX + dx) << 32) | ((cellY + dy) & 0xFFFFFFFFL);
                    List<EndpointRef> cell = grid.get(key);
                    if (cell != null) {
                        scanCell(cell, cx, cy, uncut, s);
                    }
                }
            }
        }

        private static void scanCell(List<EndpointRef> cell, double cx, double cy,
                                     Set<Integer> uncut, Search s) {
            for (EndpointRef ref : cell) {
                if (!uncut.contains(ref.segmentIndex)) {
                    continue;
                }
                // Set for any uncut endpoint, even one that does not beat the best, so findNearest
                // can tell an empty ring from a ring with only farther hits.
                s.foundInRing = true;
                double distSq = (ref.x - cx) * (ref.x - cx) + (ref.y - cy) * (ref.y - cy);
                // Strict comparison keeps the first endpoint found when two are equally distant.
                if (distSq < s.bestDistSq) {
                    s.bestDistSq = distSq;
                    s.best = new NearestSegment(ref.segmentIndex, ref.isEnd, distSq);
                }
            }
        }

        /** Whether the next ring's minimum distance already exceeds the best hit so far. */
        private boolean cannotBeatBest(int radius, double bestDistSq) {
            double minPossibleDist = (radius + 1) * cellSize;
            // Example: cellSize 5 and bestDistSq 30 give 25 > 30, false, at radius 0, so the
            // search continues; at radius 1, 100 > 30 ends it.
            return minPossibleDist * minPossibleDist > bestDistSq;
        }

        /** Mutable search state for {@link #findNearest}. */
        private static final class Search {
            @Nullable NearestSegment best;
            /**
             * Starts at MAX_VALUE so the first uncut endpoint always becomes best.
             */
            double bestDistSq = Double.MAX_VALUE;
            boolean foundInRing;
        }
    }

    record NearestSegment(int index, boolean startFromEnd, double distanceSquared) {}

    public double getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        return "ZigZagClearingStrategy[angle=" + angle + "]";
    }
}
