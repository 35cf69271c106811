/*
 * Represents a closed toolpath as an immutable, non-empty list of segments. Its vertex and
 * geometry-path views are derived on first use and cached, and the geometry is built as a closed
 * path. closestVertexIndex and rotateFrom work together: the first picks the segment whose start
 * lies nearest a point in XY, and the second reorders the loop to begin there, leaving the closed
 * shape the same.
 */
package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Closed toolpath loop made of one or more segments.
 */
public final class CuttingLoop implements CuttingPath {

    private final List<Seg> segments;
    private List<Point3D> cachedVertices;
    private Path cachedGeometryPath;

    public static CuttingLoop ofSegments(List<Seg> segments) {
        return new CuttingLoop(segments, true);
    }

    /**
     * Rejects null or empty input and stores an unmodifiable copy of the segments.
     */
    private CuttingLoop(List<Seg> segments, boolean fromSegments) {
        if (segments == null || segments.isEmpty()) throw new IllegalArgumentException("CuttingLoop requires at least one segment");
        this.segments = List.copyOf(segments);
    }

    public CuttingLoop(List<Point3D> vertices, @Nullable List<ArcInfo> arcs) {
        this(SegBuilder.loopSegments(vertices, arcs), true);
    }

    public CuttingLoop(List<Point3D> vertices) {
        this(vertices, null);
    }

    @Override public List<Seg> segments() { return segments; }
    @Override public List<Point3D> vertices() {
        if (cachedVertices == null) {
            cachedVertices = SegBuilder.loopVertices(segments);
        }
        return cachedVertices;
    }
    @Override public Path toGeometryPath() {
        if (cachedGeometryPath == null) {
            cachedGeometryPath = CuttingPathConverter.buildPath(segments, true);
        }
        return cachedGeometryPath;
    }

    /** Returns a loop that starts at the segment at {@code startIndex}. */
    public CuttingLoop rotateFrom(int startIndex) {
        if (startIndex < 0 || startIndex >= segments.size())
            throw new IndexOutOfBoundsException("startIndex " + startIndex + " out of range [0, " + segments.size() + ")");
        // Index 0 is already the start, so the same instance is returned along with its caches.
        if (startIndex == 0) return this;
        int n = segments.size();
        List<Seg> rotated = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Modulo wraps past the end: with 4 segments and startIndex 2 the order becomes 2, 3,
            // 0, 1.
            rotated.add(segments.get((startIndex + i) % n));
        }
        return ofSegments(rotated);
    }

    /**
     * Compares the squared XY distance to each segment's start point, ignoring Z and skipping the
     * square root since only the ordering matters. On a tie the lower index wins, because only a
     * strictly smaller distance replaces the best.
     */
    public int closestVertexIndex(Point3D point) {
        int bestIndex = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < segments.size(); i++) {
            var v = segments.get(i).start();
            double dx = v.x() - point.x();
            double dy = v.y() - point.y();
            double dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    @Override public CuttingLoop atDepth(double z) {
        return ofSegments(segments.stream().map(s -> SegBuilder.atDepth(s, z)).toList());
    }

    @Override public boolean equals(Object o) {
        return o instanceof CuttingLoop other && segments.equals(other.segments);
    }
    @Override public int hashCode() { return Objects.hash(segments); }
    @Override public String toString() { return "CuttingLoop[segments=" + segments + "]"; }
}
