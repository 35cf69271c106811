package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Essential interface for anything that has a list of paths
 * Pure CAM concept - no JavaFX
 */
public interface Part {
    /** Stable id of this part. */
    UUID getId();

    String getName();

    /**
     * Returns the <em>resolved</em> path list at the current modifier stack.
     * Concrete sources return their own paths verbatim; modifiers override to
     * recompute their output from their base.
     */
    SortedSet<Path> getPaths();

    /**
     * Returns the per-path source the user authored or imported, NOT the
     * resolved output. For a leaf part this equals {@link #getPaths()};
     * for a modifier, it's the paths fed into the modifier (typically
     * the resolved output of the upstream chain, since modifiers compose).
     *
     * The find* helpers in this interface operate on this list.
     */
    SortedSet<Path> getSourcePaths();

    Optional<Path> getPath(UUID id);

    /**
     * Returns the paths available for selection. This may be fewer than getPaths()
     * as some paths may be consumed/hidden by modifiers in derived classes.
     */
    Collection<Path> getSelectablePaths();

    /**
     * Introspection accessor for the part's {@link PathGroup} grouping.
     * Default returns an empty list for parts that don't categorise their
     * paths.
     */
    default List<PathGroup> getPathGroups() {
        return List.of();
    }

    /** Group-mutation hook. Default no-op for parts that don't track groups. */
    default void addPathGroup(PathGroup group) { /* no-op */ }

    /** Group-mutation hook. Default no-op for parts that don't track groups. */
    default void removePathGroup(UUID groupId) { /* no-op */ }

    /**
     * Search source paths by attributes.
     *
     * @param requiredAttributes map of `key=value` pairs; a path matches if
     *                           it has every key with an exactly matching
     *                           value. Pass an empty map / null to mean
     *                           "match every path".
     * @return source paths whose attributes satisfy `requiredAttributes`.
     */
    default List<Path> findPathsByAttributes(@Nullable Map<String, String> requiredAttributes) {
        // Reads the source paths, not the resolved output, so a modifier's hidden or consumed
        // paths are never matched by attributes.
        SortedSet<Path> source = getSourcePaths();
        if (requiredAttributes == null || requiredAttributes.isEmpty()) {
            // A fresh mutable copy is returned even when every path matches, so callers may edit
            // the list without touching the part's set.
            return new ArrayList<>(source);
        }
        List<Path> matches = new ArrayList<>();
        for (Path path : source) {
            Map<String, String> attrs = path.getAttributes();
            boolean match = true;
            for (var entry : requiredAttributes.entrySet()) {
                // A missing key and a key mapped to null both read as null here, so either one
                // fails the match the same way.
                String value = attrs.get(entry.getKey());
                if (value == null || !value.equals(entry.getValue())) {
                    match = false;
                    break;
                }
            }
            if (match) matches.add(path);
        }
        return matches;
    }

    /**
     * Find paths whose axis-aligned bounding box *overlaps* the given box.
     * The overlap predicate is inclusive rather than strict containment.
     *
     * @param bb the bounding box; if null, an empty list is returned.
     * @return paths whose contour bbox intersects `bb`.
     */
    default List<Path> findPathsByBoundingBox(BoundingBox bb) {
        // A null box gives an empty list rather than an exception, matching the documented
        // contract.
        if (bb == null) return new ArrayList<>();
        List<Path> matches = new ArrayList<>();
        for (Path path : getSourcePaths()) {
            var pathBb = pathBoundingBox(path);
            // Paths with no segments have no box and can never match, whatever box is passed.
            if (pathBb == null) continue;
            // Overlap test: the two boxes overlap iff each axis ranges
            // intersect. Inclusive endpoints — boxes that touch edge-to-edge
            // count as overlapping.
            if (pathBb.maxX() >= bb.minX() && bb.maxX() >= pathBb.minX()
                    && pathBb.maxY() >= bb.minY() && bb.maxY() >= pathBb.minY()) {
                matches.add(path);
            }
        }
        return matches;
    }

    /**
     * Number of evenly-distributed sample points used when asking "is this path
     * contained by another?". Sampling along the whole perimeter (via
     * {@link Path#distributePoints}) is robust against complex shapes — a path
     * that bulges outside its containing boundary somewhere along its perimeter
     * is correctly classified as crossing, even when its endpoints all sit
     * inside.
     */
    int CONTAINMENT_SAMPLE_COUNT = 16;

    /**
     * Paths in this part that are contained within {@code container}.
     * Each candidate is sampled at {@link #CONTAINMENT_SAMPLE_COUNT}
     * evenly-spaced points along its perimeter via {@link Path#distributePoints},
     * and must have <em>every</em> sampled point lie inside (or on the edge of)
     * the polygon that {@code container} encloses. Any sample landing outside
     * marks the candidate as a crosser and it's rejected.
     *
     * Compared to an endpoints-only check, this catches shapes that bulge out
     * between two inside endpoints — a crescent moon whose ends sit within a
     * square but whose middle sticks out is correctly excluded.
     *
     * The container itself is excluded from the result. Returns empty if
     * {@code container} is null, open, or empty.
     */
    default List<Path> findPathsContainedIn(Path container) {
        // Open containers enclose no area, so nothing can be inside them; returning early also
        // skips the polygon conversion.
        if (container == null || !container.isClosed()) return new ArrayList<>();
        PolygonSet containerPoly = PolygonConverter.toPolygonSet(container, List.of());
        // Conversion can yield nothing for degenerate loops; without this check every candidate
        // would be tested against an empty polygon.
        if (containerPoly == null || containerPoly.isEmpty()) return new ArrayList<>();
        UUID containerId = container.getId();
        List<Path> matches = new ArrayList<>();
        for (Path candidate : getSourcePaths()) {
            // The container is skipped by id, not by reference, so an equal-id copy of it is also
            // left out.
            if (candidate.getId().equals(containerId)) continue;
            if (allSampledPointsInside(candidate, containerPoly)) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * True iff the candidate has segments and every sample along its
     * perimeter is inside-or-on {@code containerPoly}. See
     * {@link #findPathsContainedIn}.
     */
    private static boolean allSampledPointsInside(Path candidate, PolygonSet containerPoly) {
        // A path with no segments has no samples, so without this check the loop would pass
        // nothing and report it as contained.
        if (candidate.getSegments().isEmpty()) return false;
        for (PathPoint pp : candidate.distributePoints(CONTAINMENT_SAMPLE_COUNT)) {
            Point3D p3 = pp.getPoint(candidate);
            // Only x and y are tested; z is dropped, so containment is a plan-view test.
            PointLocation loc = containerPoly.contains(new Point(p3.x(), p3.y()));
            // Edge points count as inside, so a path lying exactly on the container's boundary is
            // reported as contained.
            if (loc != PointLocation.INSIDE && loc != PointLocation.ON_EDGE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Paths in this part that contain {@code inner} — the
     * dual of {@link #findPathsContainedIn(Path)}. Uses the same
     * per-sample containment rule: a closed candidate "contains"
     * {@code inner} iff every one of inner's perimeter samples lies
     * inside-or-on that candidate's polygon. The inner itself is
     * excluded from the result.
     *
     * Returns empty for a null {@code inner}; open candidates are skipped.
     */
    default List<Path> findContainingPaths(Path inner) {
        if (inner == null) return new ArrayList<>();
        UUID innerId = inner.getId();
        List<Path> matches = new ArrayList<>();
        for (Path candidate : getSourcePaths()) {
            // Open candidates are skipped because they enclose no polygon to test against.
            if (!candidate.isClosed() || candidate.getId().equals(innerId)) continue;
            // Each closed candidate is converted on every call; cost grows with the number of
            // source paths.
            PolygonSet candidatePoly = PolygonConverter.toPolygonSet(candidate, java.util.List.of());
            if (candidatePoly == null || candidatePoly.isEmpty()) continue;
            if (allSampledPointsInside(inner, candidatePoly)) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * Axis-aligned bounds of a single path's segment endpoints and arc extents,
     * or null if the path has no segments.
     */
    @Nullable
    private static BoundingBox pathBoundingBox(Path path) {
        List<PathSegment> segments = path.getSegments();
        if (segments.isEmpty()) return null;
        // Infinities are safe starting values because a non-empty path always replaces them on the
        // first segment.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (PathSegment segment : segments) {
            Point3D s = segment.start();
            Point3D e = segment.end();
            minX = Math.min(minX, Math.min(s.x(), e.x()));
            maxX = Math.max(maxX, Math.max(s.x(), e.x()));
            minY = Math.min(minY, Math.min(s.y(), e.y()));
            maxY = Math.max(maxY, Math.max(s.y(), e.y()));
            // Endpoints alone miss an arc's bulge: a half circle from (1,0) to (-1,0) around the
            // origin reaches y=1, which only the arc's own box records.
            if (segment instanceof ArcSegment arc) {
                ca.lanrazo.polygon.BoundingBox arcBb = arc.boundingBox();
                minX = Math.min(minX, arcBb.minX());
                minY = Math.min(minY, arcBb.minY());
                maxX = Math.max(maxX, arcBb.maxX());
                maxY = Math.max(maxY, arcBb.maxY());
            }
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }

    /**
     * Returns a combined bounding box encompassing all current paths.
     */
    BoundingBox getBoundingBox();

    double getWidth();

    double getHeight();

    /**
     * Axis-aligned bounding box for a part.
     */
    record BoundingBox(double minX, double minY, double maxX, double maxY) {
        public double width() {
            // Not clamped: a box built with min greater than max gives a negative width.
            return maxX - minX;
        }

        public double height() {
            return maxY - minY;
        }
    }

    /**
     * Registers a callback that's run whenever this part's geometry or
     * state changes.
     *
     * <p>Default is a no-op so simple sources can ignore it. Composers that
     * cache transformed output — {@link PartModifier#getPaths()} is the
     * canonical case — override to receive the signal and clear their cache.
     *
     * <p>Single-listener model: each instance holds at most one listener.
     * Calling it twice replaces the listener.
     */
    default void setChangeListener(Runnable listener) {}
}
