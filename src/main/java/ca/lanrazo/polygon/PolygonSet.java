package ca.lanrazo.polygon;

import ca.lanrazo.polygon.clip.PolygonClipper;
import ca.lanrazo.polygon.offset.BufferOptions;
import ca.lanrazo.polygon.offset.JoinStyle;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.polygon.offset.OpenPathOffsetter;
import ca.lanrazo.polygon.offset.PolygonOffsetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An immutable set of simple polygons — rings and islands.
 * <p>
 * Vertex order determines hole vs. outer boundary via signed area.
 * <ul>
 *   <li>Positive area = outer boundary</li>
 *   <li>Negative area = hole</li>
 * </ul>
 * The bounding box is computed once at construction.
 */
public final class PolygonSet {

    private final List<Polygon> polygons;
    private final BoundingBox bounds;

    /**
     * Create a polygon set from a list of polygons.
     * Defensively copies the list.
     *
     * @param polygons the polygons. Must not be null, nor contain null entries
     * @throws NullPointerException if the list or any entry is null
     */
    public PolygonSet(List<Polygon> polygons) {
        Objects.requireNonNull(polygons, "polygons must not be null");
        for (int i = 0; i < polygons.size(); i++) {
            final int idx = i;
            // The index is reported lazily through a supplier, so no message string is built
            // unless an entry is actually null.
            Objects.requireNonNull(polygons.get(i), () -> "polygons[" + idx + "] must not be null");
        }
        // The copy is taken only after every entry has been checked, so a failed check leaves
        // nothing half-built; later changes to the caller's list do not reach this set.
        this.polygons = List.copyOf(polygons);
        // Bounds are computed once here from the copied list; every later bounds() call and every
        // isInside bounding-box test reuse this value.
        this.bounds = PolygonSetMetrics.bounds(this.polygons);
    }

    /**
     * Create a polygon set from a varargs list of polygons.
     *
     * @param polygons the polygons
     * @throws NullPointerException if polygons is null or contains null entries
     */
    public PolygonSet(Polygon... polygons) {
        // List.of rejects a null array and null elements itself, so this path throws
        // NullPointerException before the main constructor's checks run.
        this(List.of(polygons));
    }

    /**
     * Holder idiom: the shared empty set is built on the first call to empty(), and class
     * initialisation makes that build thread-safe.
     */
    private static final class EmptyHolder {
        /**
         * An empty list gives zero-sized bounds at the origin, so this set's bounding box contains
         * the point (0, 0).
         */
        static final PolygonSet INSTANCE = new PolygonSet(List.of());
    }

    /**
     * Return a shared empty polygon set.
     *
     * @return an empty {@code PolygonSet} (zero polygons)
     */
    public static PolygonSet empty() {
        return EmptyHolder.INSTANCE;
    }

    /**
     * Return the polygons in this set.
     * The returned list is immutable.
     *
     * @return the polygons (never null)
     */
    public List<Polygon> polygons() {
        return polygons;
    }

    /**
     * Return the number of polygons in this set.
     *
     * @return the count of polygons (rings + islands + holes)
     */
    public int size() {
        return polygons.size();
    }

    /**
     * Whether this set contains zero polygons.
     * Equivalent to {@code size() == 0}.
     *
     * @return {@code true} if this set is empty
     */
    public boolean isEmpty() {
        return polygons.isEmpty();
    }

    /**
     * Get a polygon by index.
     *
     * @param index the zero-based position
     * @return the polygon at the given index
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public Polygon polygon(int index) {
        // The check is made here so the exception message carries both the index and the set size.
        if (index < 0 || index >= polygons.size()) {
            throw new IndexOutOfBoundsException(
                "polygon index " + index + " out of range for set with "
                + polygons.size() + " polygons");
        }
        return polygons.get(index);
    }

    /**
     * Signed area: sum of each polygon's signed area.
     * Positive areas (outer boundaries) add; negative areas (holes) subtract.
     * For a simple set of non-overlapping rings and islands, this equals
     * outer-area-sum minus hole-area-sum.
     *
     * @return the signed area
     */
    public double area() {
        // Holes cancel against outers only if their vertices run the opposite way; two outers with
        // the same orientation simply add. For example, 100 + (-20) = 80.
        return PolygonSetMetrics.signedArea(polygons);
    }

    /**
     * Unsigned area: the absolute value of the summed signed area
     * ({@link #area()}).
     *
     * @return the unsigned area
     */
    public double absArea() {
        // This is the absolute value of the sum, not the sum of absolute values. A set that is one
        // hole, area -20, gives 20, while outer 100 plus hole -20 gives 80.
        return Math.abs(area());
    }

    /**
     * Return the bounding box enclosing all polygons in this set.
     * Cached at construction.
     *
     * @return the bounding box
     */
    public BoundingBox bounds() {
        return bounds;
    }

    /**
     * Outer boundaries — polygons with positive area.
     *
     * @return the outer boundaries (never null)
     */
    public List<Polygon> outerBoundaries() {
        // Polygons whose area is exactly zero appear in neither outerBoundaries() nor holes().
        return PolygonSetMetrics.outerBoundaries(polygons);
    }

    /**
     * Holes — polygons with negative area.
     *
     * @return the holes (never null)
     */
    public List<Polygon> holes() {
        return PolygonSetMetrics.holes(polygons);
    }

    /**
     * Split the set into independently operable components.
     * Outer boundaries seed separate components, and each hole is assigned to
     * the smallest outer boundary that contains or touches its first vertex.
     * A set with at most one outer boundary is returned as a single component.
     *
     * @return connected outer-boundary/hole components
     */
    public List<PolygonSet> connectedComponents() {
        return PolygonSetContainment.connectedComponents(this);
    }

    /**
     * Test whether a point lies inside this set under the default EVEN_ODD rule.
     *
     * @param p the query point
     * @return ON_EDGE if p touches any boundary edge, INSIDE if the winding
     *         number is odd, otherwise OUTSIDE
     */
    public PointLocation contains(Point p) {
        return contains(p, FillRule.EVEN_ODD);
    }

    /**
     * Test whether a point lies inside this set under the given fill rule.
     * Sums winding contributions across all polygons in the set.
     *
     * @param p the query point
     * @param fillRule the rule to classify the summed winding number against
     * @return the point location
     */
    public PointLocation contains(Point p, FillRule fillRule) {
        return PolygonSetContainment.location(polygons, p, fillRule);
    }

    /**
     * Compute the summed winding number of a point across all polygons in
     * this set.
     *
     * @param p the query point
     * @return the aggregated winding number
     */
    public int windingNumber(Point p) {
        return PolygonSetContainment.windingNumber(polygons, p);
    }

    /**
     * Convenience: test whether the summed winding number places the point
     * inside the set under the given fill rule. Points outside the bounding
     * box return {@code false}.
     *
     * @param p the query point
     * @param fillRule the rule to classify the summed winding number against
     * @return {@code true} if the set fills p
     */
    public boolean isInside(Point p, FillRule fillRule) {
        // This is cheaper than contains(): it skips the on-edge scan and rejects points outside
        // the cached bounds at once.
        return PolygonSetContainment.isInside(this, p, fillRule);
    }

    /**
     * Convenience: equivalent to {@code isInside(p, FillRule.EVEN_ODD)}.
     *
     * @param p the query point
     * @return {@code true} if the set fills p
     */
    public boolean isInside(Point p) {
        return isInside(p, FillRule.EVEN_ODD);
    }

    /**
     * Return a new set with a polygon appended.
     *
     * @param polygon the polygon to append
     * @return a new PolygonSet
     */
    public PolygonSet with(Polygon polygon) {
        List<Polygon> newList = new ArrayList<>(this.polygons);
        // A null polygon is not checked here; the constructor rejects it with
        // NullPointerException.
        newList.add(polygon);
        return new PolygonSet(newList);
    }

    /**
     * Return a new set concatenating another set's polygons after ours.
     *
     * @param other the set to concatenate
     * @return a new PolygonSet
     */
    public PolygonSet with(PolygonSet other) {
        // The capacity is sized for both lists up front. A null other throws NullPointerException
        // on this line.
        List<Polygon> newList = new ArrayList<>(this.polygons.size() + other.polygons.size());
        newList.addAll(this.polygons);
        newList.addAll(other.polygons);
        return new PolygonSet(newList);
    }

    /**
     * Return the boolean union.
     * See {@link PolygonClipper} for the {@code FillRule} variants and a
     * custom-tolerance overload.
     *
     * @param other the other set
     * @return a new PolygonSet with the union result
     */
    public PolygonSet union(PolygonSet other) {
        return PolygonClipper.union(this, other);
    }

    /**
     * See {@link PolygonClipper#union(PolygonSet, PolygonSet, FillRule)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @return a new PolygonSet with the union result
     */
    public PolygonSet union(PolygonSet other, FillRule fillRule) {
        return PolygonClipper.union(this, other, fillRule);
    }

    /**
     * See {@link PolygonClipper#union(PolygonSet, PolygonSet, FillRule, double)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @param epsilon the coincidence tolerance (project units)
     * @return a new PolygonSet with the union result
     */
    public PolygonSet union(PolygonSet other, FillRule fillRule, double epsilon) {
        return PolygonClipper.union(this, other, fillRule, epsilon);
    }

    /**
     * Return the boolean difference (this minus other).
     * See {@link PolygonClipper} for the {@code FillRule} variants.
     *
     * @param other the set to subtract from this set
     * @return a new PolygonSet with the difference result
     */
    public PolygonSet difference(PolygonSet other) {
        return PolygonClipper.difference(this, other);
    }

    /**
     * See {@link PolygonClipper#difference(PolygonSet, PolygonSet, FillRule)}.
     *
     * @param other the set to subtract
     * @param fillRule the rule to classify winding counts
     * @return a new PolygonSet with the difference result
     */
    public PolygonSet difference(PolygonSet other, FillRule fillRule) {
        return PolygonClipper.difference(this, other, fillRule);
    }

    /**
     * See {@link PolygonClipper#difference(PolygonSet, PolygonSet, FillRule, double)}.
     *
     * @param other the set to subtract
     * @param fillRule the rule to classify winding counts
     * @param epsilon the coincidence tolerance (project units)
     * @return a new PolygonSet with the difference result
     */
    public PolygonSet difference(PolygonSet other, FillRule fillRule, double epsilon) {
        return PolygonClipper.difference(this, other, fillRule, epsilon);
    }

    /**
     * Return the boolean intersection.
     * See {@link PolygonClipper} for the {@code FillRule} variants.
     *
     * @param other the other set
     * @return a new PolygonSet with the intersection result
     */
    public PolygonSet intersection(PolygonSet other) {
        return PolygonClipper.intersection(this, other);
    }

    /**
     * See {@link PolygonClipper#intersection(PolygonSet, PolygonSet, FillRule)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @return a new PolygonSet with the intersection result
     */
    public PolygonSet intersection(PolygonSet other, FillRule fillRule) {
        return PolygonClipper.intersection(this, other, fillRule);
    }

    /**
     * See {@link PolygonClipper#intersection(PolygonSet, PolygonSet, FillRule, double)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @param epsilon the coincidence tolerance (project units)
     * @return a new PolygonSet with the intersection result
     */
    public PolygonSet intersection(PolygonSet other, FillRule fillRule, double epsilon) {
        return PolygonClipper.intersection(this, other, fillRule, epsilon);
    }

    /**
     * Return the symmetric difference (XOR).
     * See {@link PolygonClipper} for full coverage.
     *
     * @param other the other set
     * @return a new PolygonSet with the XOR result
     */
    public PolygonSet xor(PolygonSet other) {
        return PolygonClipper.xor(this, other);
    }

    /**
     * See {@link PolygonClipper#xor(PolygonSet, PolygonSet, FillRule)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @return a new PolygonSet with the XOR result
     */
    public PolygonSet xor(PolygonSet other, FillRule fillRule) {
        return PolygonClipper.xor(this, other, fillRule);
    }

    /**
     * See {@link PolygonClipper#xor(PolygonSet, PolygonSet, FillRule, double)}.
     *
     * @param other the other set
     * @param fillRule the rule to classify winding counts
     * @param epsilon the coincidence tolerance (project units)
     * @return a new PolygonSet with the XOR result
     */
    public PolygonSet xor(PolygonSet other, FillRule fillRule, double epsilon) {
        return PolygonClipper.xor(this, other, fillRule, epsilon);
    }

    /**
     * Return the union of N polygon sets. See {@link PolygonClipper}.
     *
     * @param sets the sets to union
     * @return the cumulative union
     */
    public static PolygonSet unionAll(List<PolygonSet> sets) {
        return PolygonClipper.unionAll(sets);
    }

    /**
     * See {@link PolygonClipper#unionAll(List, FillRule)}.
     *
     * @param sets the sets to union
     * @param fillRule the rule to classify winding counts
     * @return the cumulative union
     */
    public static PolygonSet unionAll(List<PolygonSet> sets, FillRule fillRule) {
        return PolygonClipper.unionAll(sets, fillRule);
    }

    /**
     * See {@link PolygonClipper#unionAll(List, FillRule, double, ExecutionStrategy)}.
     *
     * @param sets the sets to union
     * @param fillRule the rule to classify winding counts
     * @param epsilon the coincidence tolerance (project units)
     * @param strategy the execution strategy, e.g. {@link ExecutionStrategy#serial()}
     * @return the cumulative union
     */
    public static PolygonSet unionAll(List<PolygonSet> sets, FillRule fillRule, double epsilon, ExecutionStrategy strategy) {
        return PolygonClipper.unionAll(sets, fillRule, epsilon, strategy);
    }

    /**
     * Offset this set by {@code distance} using the default options.
     * See {@link ca.lanrazo.polygon.offset.PolygonOffsetter} for full
     * coverage including join styles.
     *
     * @param distance the offset distance
     * @return a new PolygonSet with the offset result
     */
    public PolygonSet offset(double distance) {
        return PolygonOffsetter.offset(this, distance);
    }

    /**
     * Offset with an explicit join style.
     *
     * @param distance the offset distance
     * @param joinStyle the join style to apply at corners
     * @return a new PolygonSet with the offset result
     */
    public PolygonSet offset(double distance, JoinStyle joinStyle) {
        return PolygonOffsetter.offset(this, distance, joinStyle);
    }

    /**
     * Offset with a fully-configured {@link ca.lanrazo.polygon.offset.OffsetOptions}.
     *
     * @param distance the offset distance
     * @param options the offset options
     * @return a new PolygonSet with the offset result
     */
    public PolygonSet offset(double distance, OffsetOptions options) {
        return PolygonOffsetter.offset(this, distance, options);
    }

    /**
     * Inflate an open polyline into a region around it.
     *
     * @param path the open polyline
     * @param distance the half-width of the buffered region
     * @return the buffered region
     */
    public static PolygonSet bufferPath(List<Point> path, double distance) {
        return OpenPathOffsetter.offset(path, distance);
    }

    /**
     * {@code BufferOptions} variant.
     *
     * @param path the open polyline
     * @param distance the half-width of the buffered region
     * @param options the buffer options
     * @return the buffered region
     */
    public static PolygonSet bufferPath(List<Point> path, double distance, BufferOptions options) {
        return OpenPathOffsetter.offset(path, distance, options);
    }

    /**
     * Polygon-input variant.
     *
     * @param path the path
     * @param distance the half-width of the buffered region
     * @return the buffered region
     */
    public static PolygonSet bufferPath(Polygon path, double distance) {
        return OpenPathOffsetter.offset(path, distance);
    }

    /**
     * Polygon-input + {@code BufferOptions} variant.
     *
     * @param path the path
     * @param distance the half-width
     * @param options the buffer options
     * @return the buffered region
     */
    public static PolygonSet bufferPath(Polygon path, double distance, BufferOptions options) {
        return OpenPathOffsetter.offset(path, distance, options);
    }

    // ───────────────────────────────────────────────────────────────
    // Segment vs polygon-set — delegation + clipping
    // ───────────────────────────────────────────────────────────────

    /**
     * Test whether the segment {@code [p1, p2]} touches any ring of this set.
     * See {@link LineIntersector#segmentIntersectsPolygonSet(Point, Point, PolygonSet)}.
     *
     * @param p1 segment start
     * @param p2 segment end
     * @return {@code true} if the segment touches any ring of this set
     */
    public boolean intersectsSegment(Point p1, Point p2) {
        return LineIntersector.segmentIntersectsPolygonSet(p1, p2, this);
    }

    /**@return true if the segment touches any ring of this set */
    public boolean intersectsSegment(Segment segment) {
        return LineIntersector.segmentIntersectsPolygonSet(segment.start(), segment.end(), this);
    }

    /**
     * Compute the boundary crossings of segment {@code [p1, p2]} with the
     * rings of this set.
     *
     * @param p1 segment start
     * @param p2 segment end
     * @return boundary crossings
     */
    public List<LinePolygonIntersection> findIntersections(Point p1, Point p2) {
        return LineIntersector.findSegmentIntersections(p1, p2, this);
    }

    /**@return boundary crossings */
    public List<LinePolygonIntersection> findIntersections(Segment segment) {
        return LineIntersector.findSegmentIntersections(segment.start(), segment.end(), this);
    }

    /**
     * Clip segment {@code [p1, p2]} to this set under
     * {@link FillRule#EVEN_ODD}.
     *
     * @param p1 segment start
     * @param p2 segment end
     * @return sub-segments inside the set
     */
    public List<Segment> clipSegment(Point p1, Point p2) {
        return LineIntersector.clipSegmentToPolygonSet(p1, p2, this, FillRule.EVEN_ODD);
    }

    /** @return sub-segments inside the set */
    public List<Segment> clipSegment(Segment segment) {
        return LineIntersector.clipSegmentToPolygonSet(segment.start(), segment.end(), this, FillRule.EVEN_ODD);
    }

    /**
     * Fill-rule-explicit variant.
     *
     * @param p1 segment start
     * @param p2 segment end
     * @param fillRule the fill rule used for classification
     * @return sub-segments inside the set
     */
    public List<Segment> clipSegment(Point p1, Point p2, FillRule fillRule) {
        return LineIntersector.clipSegmentToPolygonSet(p1, p2, this, fillRule);
    }

    /**
     * Fill-rule-explicit variant taking a {@link Segment}.
     *
     * @param segment the segment to clip
     * @param fillRule the fill rule used for classification
     * @return sub-segments inside the set
     */
    public List<Segment> clipSegment(Segment segment, FillRule fillRule) {
        return LineIntersector.clipSegmentToPolygonSet(segment.start(), segment.end(), this, fillRule);
    }

    /**
     * Batch entry — many segments clipped against this set under
     * {@link FillRule#EVEN_ODD}.
     *
     * @param segments the segments to clip
     * @return retained sub-segments per input segment
     */
    public List<List<Segment>> clipSegments(List<Segment> segments) {
        return clipSegments(segments, FillRule.EVEN_ODD);
    }

    /**
     * Batch entry under a chosen fill rule, run serially.
     *
     * @param segments the segments to clip
     * @param fillRule the fill rule used for classification
     * @return retained sub-segments per input segment
     */
    public List<List<Segment>> clipSegments(List<Segment> segments, FillRule fillRule) {
        return clipSegments(segments, fillRule, ExecutionStrategy.serial());
    }

    /**
     * Batch entry under a chosen fill rule and execution strategy.
     *
     * @param segments the segments to clip
     * @param fillRule the fill rule used for classification
     * @param strategy the execution strategy
     * @return retained sub-segments per input segment
     */
    public List<List<Segment>> clipSegments(List<Segment> segments, FillRule fillRule,
                                                      ExecutionStrategy strategy) {
        return LineIntersector.clipSegmentsToPolygonSet(segments, this, fillRule, strategy);
    }

    /**
     * Builder for polygon sets.
     * Accumulates polygons and constructs an immutable set.
     */
    public static final class Builder {
        /**
         * Builder is not thread-safe, and build() copies the list, so the builder can keep being
         * used after build().
         */
        private final List<Polygon> polygons = new ArrayList<>();

        /**
         * Append a polygon to the builder.
         *
         * @param polygon the polygon to append
         * @return this builder, for chaining
         * @throws NullPointerException if polygon is null
         */
        public Builder add(Polygon polygon) {
            Objects.requireNonNull(polygon, "polygon must not be null");
            this.polygons.add(polygon);
            return this;
        }

        /**
         * Append several polygons to the builder.
         *
         * @param polygons the polygons to append
         * @return this builder, for chaining
         * @throws NullPointerException if the list or any entry is null
         */
        public Builder addAll(List<Polygon> polygons) {
            Objects.requireNonNull(polygons, "polygons must not be null");
            for (int i = 0; i < polygons.size(); i++) {
                final int idx = i;
                Objects.requireNonNull(polygons.get(i), () -> "polygons[" + idx + "] must not be null");
            }
            // Every entry is checked before anything is added, so a null entry leaves the builder
            // unchanged.
            this.polygons.addAll(polygons);
            return this;
        }

        /**
         * Append every polygon from another {@link PolygonSet}.
         *
         * @throws NullPointerException if set is null
         * @return this builder, for chaining
         */
        public Builder addAll(PolygonSet set) {
            Objects.requireNonNull(set, "set must not be null");
            this.polygons.addAll(set.polygons());
            return this;
        }

        /**
         * Build the polygon set.
         *
         * @return a new PolygonSet containing all added polygons
         */
        public PolygonSet build() {
            // The constructor copies this list, so later add calls do not change a set that has
            // already been built.
            return new PolygonSet(this.polygons);
        }
    }

    /**
     * Create a new builder for constructing a polygon set.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Validate every polygon's arc metadata. Returns the errors reported by
     * each polygon, each prefixed with the polygon index.
     *
     * @return the list of error messages (empty if no errors)
     */
    public List<String> arcMetadataErrors() {
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < polygons.size(); i++) {
            for (String err : polygons.get(i).arcMetadataErrors()) {
                // The polygon index is prefixed so that an error can be traced to its polygon in
                // the flattened list.
                errors.add("polygon " + i + ": " + err);
            }
        }
        return errors;
    }

    /**
     * Return a concise string representation for debugging.
     * Includes the polygon count and combined area.
     *
     * @return a string describing this polygon set
     */
    @Override
    public String toString() {
        // area() is recomputed on every call, so toString costs a full pass over the polygons.
        return "PolygonSet[" + polygons.size() + " polygons, area=" + area() + "]";
    }

    /**
     * Compare this polygon set with another for equality.
     * Two sets are equal when their polygon lists are equal (same ring order,
     * equal polygons).
     *
     * @param obj the object to compare with
     * @return {@code true} if both are PolygonSets with equal polygon lists
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PolygonSet other) {
            // Equality depends on order: the same polygons in a different order make the sets
            // unequal, and the cached bounds are not compared.
            return this.polygons.equals(other.polygons);
        }
        return false;
    }

    /**
     * Return the hash code. Consistent with equals.
     *
     * @return a hash code based on the polygon list
     */
    @Override
    public int hashCode() {
        return polygons.hashCode();
    }

}
