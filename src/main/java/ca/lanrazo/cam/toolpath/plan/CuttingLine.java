/*
 * Represents an open toolpath as an immutable, non-empty list of segments. It is built either from
 * segments directly or from vertices with optional per-segment arcs and powers via SegBuilder.
 * Vertex and geometry-path views are derived from the segments on first request and cached.
 * atDepth returns a new line rather than changing this one.
 */
package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Open toolpath line made of one or more segments.
 */
public final class CuttingLine implements CuttingPath {

    private final List<Seg> segments;
    /**
     * Lazily filled caches that stay valid for the object's lifetime because the segments never
     * change.
     */
    private List<Point3D> cachedVertices;
    private Path cachedGeometryPath;

    public static CuttingLine ofSegments(List<Seg> segments) {
        return new CuttingLine(segments, true);
    }

    /**
     * Rejects a null or empty segment list and keeps an unmodifiable copy, which lets start() and
     * end() index the first and last segment without further checks.
     */
    private CuttingLine(List<Seg> segments, boolean fromSegments) {
        if (segments == null || segments.isEmpty()) throw new IllegalArgumentException("CuttingLine requires at least one segment");
        this.segments = List.copyOf(segments);
    }

    public CuttingLine(List<Point3D> vertices, @Nullable List<ArcInfo> arcs, @Nullable List<Integer> segmentPowers) {
        this(SegBuilder.lineSegments(vertices, arcs, segmentPowers), true);
    }

    public CuttingLine(List<Point3D> vertices) {
        this(vertices, null, null);
    }

    public CuttingLine(List<Point3D> vertices, @Nullable List<ArcInfo> arcs) {
        this(vertices, arcs, null);
    }

    @Override public List<Seg> segments() { return segments; }
    @Override public List<Point3D> vertices() {
        if (cachedVertices == null) {
            cachedVertices = SegBuilder.lineVertices(segments);
        }
        return cachedVertices;
    }
    @Override public Path toGeometryPath() {
        if (cachedGeometryPath == null) {
            cachedGeometryPath = CuttingPathConverter.buildPath(segments, false);
        }
        return cachedGeometryPath;
    }

    public Point3D start() { return segments.get(0).start(); }
    public Point3D end() { return segments.get(segments.size() - 1).end(); }

    @Override public CuttingLine atDepth(double z) {
        // Maps each segment through SegBuilder.atDepth and rebuilds via ofSegments, so the new
        // line starts with empty caches.
        return ofSegments(segments.stream().map(s -> SegBuilder.atDepth(s, z)).toList());
    }

    /**
     * Equality and hash use only the segments, never the cached views.
     */
    @Override public boolean equals(Object o) {
        return o instanceof CuttingLine other && segments.equals(other.segments);
    }
    @Override public int hashCode() { return Objects.hash(segments); }
    @Override public String toString() { return "CuttingLine[segments=" + segments + "]"; }
}
