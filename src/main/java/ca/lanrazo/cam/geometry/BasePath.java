/*
 * Holds an immutable list of path segments with an id, a mutable name, a closed flag and string
 * attributes. Length, winding, point lookup, closest point, reordering and offsets are handed off
 * to PathGeometry and PathReorderer; this class keeps the data and builds new paths from it.
 * Equality, hashing and ordering use only the id, so a path keeps its identity in sorted sets when
 * withSegments gives it new geometry.
 */
package ca.lanrazo.cam.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Concrete implementation of Path interface
 */
public class BasePath implements Path {

    /**
     * Sole key for equals, hashCode and compareTo.
     */
    private final UUID id;
    /**
     * Not final, and not part of equality, so renaming never moves the path within a sorted set.
     */
    private String name;
    private final List<PathSegment> segments;
    private final boolean closed;
    private final Map<String, String> attributes;

    public BasePath(UUID id, @Nullable String name, List<PathSegment> segments, boolean closed,
                    @Nullable Map<String, String> attributes) {
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }
        this.id = id;
        this.name = name;
        // List.copyOf and Map.copyOf give immutable lists and maps and reject null elements, keys
        // or values with a NullPointerException.
        this.segments = segments != null ? List.copyOf(segments) : List.of();
        this.closed = closed;
        this.attributes = attributes != null ? Map.copyOf(attributes) : Map.of();
    }

    public BasePath(UUID id, @Nullable String name, List<PathSegment> segments, boolean closed) {
        this(id, name, segments, closed, null);
    }

    /**
     * These constructors create a fresh random id, so the result never equals an existing path.
     */
    public BasePath(@Nullable String name, List<PathSegment> segments, boolean closed) {
        this(UUID.randomUUID(), name, segments, closed, null);
    }

    public BasePath(@Nullable String name, List<PathSegment> segments, boolean closed, @Nullable Map<String, String> attributes) {
        this(UUID.randomUUID(), name, segments, closed, attributes);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<PathSegment> getSegments() {
        return segments;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public WindingDirection getDirection() {
        return PathGeometry.direction(segments);
    }

    @Override
    public Path reverse() {
        List<PathSegment> reversedSegments = new ArrayList<>();

        // Reverse order and flip each segment
        for (int i = segments.size() - 1; i >= 0; i--) {
            PathSegment seg = segments.get(i);
            if (seg instanceof ArcSegment arc) {
                // Swapping the endpoints of an arc also needs the opposite direction to trace the
                // same curve.
                reversedSegments.add(new ArcSegment(arc.end(), arc.start(),
                        arc.getCenter(), !arc.isClockwise()));
            } else {
                // Line (and any other segment) reverses to a plain line.
                reversedSegments.add(new LineSegment(seg.end(), seg.start()));
            }
        }

        // The reversed path gets a new random id, so it is distinct from the original in sets; a
        // null name gives the name "null_reversed".
        return new BasePath(name + "_reversed", reversedSegments, closed, attributes);
    }

    @Override
    public double getLength() {
        // Sums each segment's getLength, not getLength3D.
        if (segments.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (PathSegment seg : segments) {
            total += seg.getLength();
        }
        return total;
    }

    @Override
    public PathPoint getPointAtDistance(double distance) {
        return PathGeometry.pointAtDistance(this, distance);
    }

    @Override
    public PathPoint getPointAtParameter(double t) {
        double pathLength = getLength();
        // t is scaled by the total length, so t=0.5 on a 20-unit path asks for distance 10; t is
        // not clamped here.
        double distance = t * pathLength;
        return getPointAtDistance(distance);
    }

    @Override
    public PathPoint closestPointTo(Point3D point) {
        return PathGeometry.closestPointTo(this, point);
    }

    @Override
    public List<PathPoint> distributePoints(int n) {
        return PathGeometry.distributePoints(this, n);
    }

    @Override
    public Path reorderFrom(PathPoint startPoint) {
        return PathReorderer.reorder(this, startPoint);
    }

    @Nullable
    @Override
    public Path offset(double distance) {
        // With no join style given, ROUND is used.
        return offset(distance, JoinStyle.ROUND);
    }

    @Nullable
    @Override
    public Path offset(double distance, JoinStyle joinStyle) {
        return PathGeometry.largestOffset(this, distance, joinStyle);
    }

    @Override
    public List<Path> offsetToMultiple(double distance, JoinStyle joinStyle) {
        return PathGeometry.offsetToMultiple(this, distance, joinStyle);
    }

    @Override
    public Path copy() {
        // New random id, same geometry, name and attributes.
        return new BasePath(UUID.randomUUID(), name, segments, closed, attributes);
    }

    /**
     * Returns a copy with different segments (same id, name, attributes).
     */
    public BasePath withSegments(List<PathSegment> newSegments) {
        // Keeps the id, so the result equals the original and can take its place through
        // BasePart.replacePath.
        return new BasePath(id, name, newSegments, closed, attributes);
    }

    @Override
    public int compareTo(Path other) {
        // A null argument sorts before this path.
        if (other == null) return 1;
        return id.compareTo(other.getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BasePath that = (BasePath) obj;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "BasePath[id=" + id + ", name=" + name + ", segments=" + segments.size() +
               ", closed=" + closed + "]";
    }
}
