package ca.lanrazo.polygon;

import ca.lanrazo.polygon.clip.PolygonClipper;
import ca.lanrazo.polygon.offset.JoinStyle;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.polygon.offset.PolygonOffsetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An immutable closed polygon region represented as an ordered list of vertices.
 *
 * <p>Consecutive vertices are connected by edges, each either a straight
 * line or an arc described by optional {@link EdgeArc} metadata, with an
 * implicit closing edge from the last vertex back to the first.
 *
 * <p>Polygons with fewer than 2 vertices are invalid. Self-intersecting
 * polygons are not rejected at construction; {@link #isSimple()} checks
 * for them on demand.
 *
 * <p>The edge defined by {@code edgeArcs[i]} connects {@code vertex[i]} to
 * {@code vertex[(i+1) % n]} — the last edge wraps around to close the boundary.
 */
public final class Polygon {

    private final List<Point> vertices;
    private final List<EdgeArc> edgeArcs;
    private final boolean hasActiveArcs;
    private final boolean hasLinearizedArcTags;
    private final BoundingBox bounds;
    private final double area;

    /** Pure line-segment polygon. */
    public Polygon(List<Point> vertices) {
        // The cast picks the list overload; a bare null would match both constructors.
        this(vertices, (List<EdgeArc>) null);
    }

    /** Pure line-segment polygon. */
    public Polygon(Point... vertices) {
        this(Arrays.asList(vertices), null);
    }

    /**
     * Polygon with optional per-edge {@link EdgeArc} metadata.
     *
     * @param vertices the ordered list of polygon vertices (at least 2)
     * @param edgeArcs per-edge arc metadata, one entry per vertex (each edge
     *                 {@code i} connects vertex {@code i} to {@code (i+1) % n}).
     *                 May be null for a pure line-segment polygon.
     */
    public Polygon(List<Point> vertices, List<EdgeArc> edgeArcs) {
        Objects.requireNonNull(vertices, "vertices must not be null");

        for (int i = 0; i < vertices.size(); i++) {
            final int idx = i;
            // The index is copied into an effectively final local so the lambda can capture it;
            // the message is only built if a vertex is null.
            Objects.requireNonNull(vertices.get(i), () -> "vertices[" + idx + "] must not be null");
        }

        if (vertices.size() < 2) {
            throw new IllegalArgumentException("Polygon requires at least 2 vertices, got " + vertices.size());
        }

        if (edgeArcs != null && edgeArcs.size() != vertices.size()) {
            throw new IllegalArgumentException(
                    "edgeArcs size (" + edgeArcs.size() + ") must match vertices size (" + vertices.size() + ")");
        }

        // Vertices and arcs are copied before the derived fields are computed, and bounds and area
        // read through this object's accessors, so this order must be kept.
        this.vertices = List.copyOf(vertices);
        this.edgeArcs = copyEdgeArcs(edgeArcs);
        this.hasActiveArcs = ArcGeometry.anyActiveArcs(this.edgeArcs);
        this.hasLinearizedArcTags = ArcGeometry.anyLinearizedArcs(this.edgeArcs);
        this.bounds = PolygonMetrics.bounds(this);
        this.area = PolygonMetrics.signedArea(this);
    }

    // ---- Accessors ----

    public List<Point> vertices() {
        return vertices;
    }

    public int size() {
        return vertices.size();
    }

    /** Returns the vertex at the given index. */
    public Point vertex(int index) {
        if (index < 0 || index >= vertices.size()) {
            throw new IndexOutOfBoundsException(
                    "vertex index " + index + " out of range for polygon with " + vertices.size() + " vertices");
        }
        return vertices.get(index);
    }

    /** True if any edge carries an active arc tag. */
    public boolean hasArcs() {
        return hasActiveArcs;
    }

    /**
     * True if any edge carries an arc tag that has been linearized.
     * Distinct from {@link #hasArcs()}.
     */
    public boolean hasLinearizedArcs() {
        return hasLinearizedArcTags;
    }

    /**
     * Returns the arc tag at edge {@code i}, or null if not tagged.
     * Edge {@code i} connects {@code vertices[i]} to {@code vertices[(i+1) % n]}.
     */
    public EdgeArc edgeArc(int i) {
        // An all-null or missing arc list is stored as empty, so every edge reads as untagged
        // without an index lookup.
        return edgeArcs.isEmpty() ? null : edgeArcs.get(i);
    }

    /**
     * Returns the runtime {@link Arc} geometry for edge {@code i}, or null
     * if the edge has no active arc or the arc's center coincides with the
     * edge's start vertex.
     *
     * <p>The returned Arc's start/end are the polygon's vertices for that
     * edge.
     */
    public Arc edgeToArc(int i) {
        EdgeArc ea = ArcGeometry.activeArc(edgeArc(i));
        if (ea == null) return null;
        Point start = vertices.get(i);
        Point end = vertices.get((i + 1) % vertices.size());
        // A centre within 1e-9 of the start vertex gives no usable radius, so the edge is treated
        // as straight.
        if (ea.center().distanceSquaredTo(start) <= 1e-18) return null;
        return ArcGeometry.buildArc(ea, start, end);
    }

    /**
     * Returns a Polygon with all arc edges converted to line segments.
     * Delegates to {@link #linearized(double)} with the default
     * max-chord-length of 0.1.
     */
    public Polygon linearized() {
        return linearized(0.1);
    }

    /**
     * Returns a Polygon with each arc edge replaced by line segments whose
     * chord length is bounded by {@code maxChordLength}. Returns
     * {@code this} when there are no active arcs.
     *
     * @param maxChordLength upper bound on the distance between
     *                       adjacent sample points on every arc edge
     */
    public Polygon linearized(double maxChordLength) {
        // Only active arcs are linearized, so a polygon holding just linearized tags comes back as
        // the same instance.
        if (!hasArcs()) return this;
        return ArcGeometry.linearize(this, maxChordLength);
    }

    /**
     * Splits edge {@code edgeIndex} at parameter {@code t}. See
     * {@link PolygonTransforms#splitEdge(Polygon, int, double)}.
     */
    public Polygon splitEdge(int edgeIndex, double t) {
        return PolygonTransforms.splitEdge(this, edgeIndex, t);
    }

    // ---- Core derived values ----

    /**
     * Returns the signed area. Positive means counter-clockwise
     * orientation, negative means clockwise.
     *
     * <p>Arc edges contribute their segment area through
     * {@link #edgeToArc(int)}.
     */
    public double area() {
        return area;
    }

    /**
     * Computes the absolute area of the polygon.
     */
    public double absArea() {
        return Math.abs(area());
    }

    /**
     * Returns true if this polygon's vertices are wound clockwise
     * (negative signed area).
     */
    public boolean isClockwise() {
        return area() < 0;
    }

    /**
     * Returns true if this polygon's vertices are wound counter-clockwise
     * (positive signed area).
     */
    public boolean isCounterClockwise() {
        return area() > 0;
    }

    // ---- Transforms ----

    /**
     * Returns a new polygon with reversed vertex order.
     * <p>Reversing flips the winding direction.
     * A polygon that was CW becomes CCW (and vice versa).
     */
    public Polygon reversed() {
        return PolygonTransforms.reversed(this);
    }

    /**
     * Returns the polygon in counter-clockwise order.
     * If already CCW, returns {@code this}. If CW, returns a reversed copy.
     * For zero-area polygons, returns {@code this} unchanged.
     */
    public Polygon ensureCCW() {
        // A zero-area polygon is neither clockwise nor counter-clockwise, so both ensure methods
        // leave it unchanged.
        return isClockwise() ? reversed() : this;
    }

    /**
     * Returns the polygon in clockwise order.
     * If already CW, returns {@code this}. If CCW, returns a reversed copy.
     * For zero-area polygons, returns {@code this} unchanged.
     */
    public Polygon ensureCW() {
        return isCounterClockwise() ? reversed() : this;
    }

    // ---- Derived metrics ----

    /**
     * Returns the axis-aligned bounding box of the polygon.
     *
     * <p>Arc edges contribute their own
     * {@link ca.lanrazo.polygon.Arc#boundingBox()}.
     */
    public BoundingBox bounds() {
        return bounds;
    }

    /**
     * Computes the perimeter of the polygon. Picks up arc lengths through
     * {@link #edgeToArc(int)}.
     */
    public double perimeter() {
        return PolygonMetrics.perimeter(this);
    }

    /**
     * Computes the centroid (center of mass) of the polygon from its
     * vertices, arc edges' circular segments included.
     *
     * <p>Throws for a zero-area polygon, where the centre of mass is
     * undefined.
     *
     * @throws IllegalStateException if the polygon's area is indistinguishable
     *                               from zero
     */
    public Point centroid() {
        return PolygonMetrics.centroid(this);
    }

    // ---- Simplicity and normalisation ----

    /**
     * Checks whether this polygon's boundary is free of self-intersections.
     *
     * @return {@code true} if the boundary does not cross itself
     */
    public boolean isSimple() {
        return PathIntersector.isSimple(this);
    }

    /**
     * Returns a simple polygon set derived from this boundary using the
     * even-odd fill rule.
     * <p>
     * If the boundary is already simple, the returned set preserves that
     * geometry. If it is self-intersecting, the result is the even-odd union
     * interior represented as one or more disjoint simple polygons.
     */
    public PolygonSet simplified() {
        // A union with an empty set under even-odd rebuilds the boundary as disjoint simple
        // pieces.
        return PolygonClipper.union(new PolygonSet(this), PolygonSet.empty(), FillRule.EVEN_ODD);
    }

    // ---- Point containment ----

    /**
     * Tests whether a point is inside, outside, or on the boundary of this polygon.
     *
     * <p>Uses the winding-number algorithm with {@link FillRule#EVEN_ODD}:
     * a point strictly inside has odd winding parity, a point
     * strictly outside has even parity, and a point on an edge returns
     * {@link PointLocation#ON_EDGE}.
     *
     * <p>Unlike {@link #isInside(Point)}, this variant detects boundary
     * contact.
     *
     * @param p the point to test
     * @return {@link PointLocation#INSIDE}, {@link PointLocation#OUTSIDE},
     *         or {@link PointLocation#ON_EDGE}
     */
    public PointLocation contains(Point p) {
        return contains(p, FillRule.EVEN_ODD);
    }

    public PointLocation contains(Point p, FillRule fillRule) {
        return PointInPolygon.location(this, p, fillRule);
    }

    /**
     * Returns the signed winding number of the polygon around the point.
     *
     * <p>The magnitude counts how many times the polygon's boundary
     * wraps around the point; the sign indicates orientation. Useful for
     * building alternative fill rules (non-zero, positive-only,
     * negative-only).
     *
     * @param p the point to test
     * @return the signed winding number
     */
    public int windingNumber(Point p) {
        return PointInPolygon.windingNumber(this, p);
    }

    /**
     * Tests whether the point is inside the polygon using the given fill
     * rule. Boundary points are not classified separately — see
     * {@link #contains(Point, FillRule)} for that.
     *
     * @param p        the point to test
     * @param fillRule the fill rule used to convert winding number to inside/outside
     * @return true if the point is inside the polygon boundary
     */
    public boolean isInside(Point p, FillRule fillRule) {
        return PointInPolygon.isInside(this, p, fillRule);
    }

    /**
     * Tests whether the point is inside the polygon using the default
     * even-odd fill rule.
     *
     * @param p the point to test
     * @return true if the point is inside the polygon boundary
     */
    public boolean isInside(Point p) {
        return isInside(p, FillRule.EVEN_ODD);
    }

    // ---- Factory methods ----

    /**
     * Creates a circle approximated by a regular polygon.
     */
    public static Polygon circle(Point center, double radius) {
        return PolygonFactory.circle(center, radius);
    }

    /**
     * Creates a circle approximated by a regular polygon with the given
     * number of segments.
     */
    public static Polygon circle(Point center, double radius, int segments) {
        return PolygonFactory.circle(center, radius, segments);
    }

    /**
     * Creates an axis-aligned rectangle with the given width and height,
     * with corner at (x, y).
     */
    public static Polygon rectangle(double x, double y, double width, double height) {
        return PolygonFactory.rectangle(x, y, width, height);
    }

    // ---- Offset ----

    /**
     * Parallel-offset this polygon by a signed distance.
     *
     * @param distance the signed offset distance
     */
    public PolygonSet offset(double distance) {
        return PolygonOffsetter.offset(new PolygonSet(this), distance);
    }

    /**
     * Parallel-offset with an explicit {@link JoinStyle} for corners.
     */
    public PolygonSet offset(double distance, JoinStyle joinStyle) {
        return PolygonOffsetter.offset(new PolygonSet(this), distance, joinStyle);
    }

    /**
     * Parallel-offset using the join style, miter limit and strategy
     * from {@code options}.
     */
    public PolygonSet offset(double distance, OffsetOptions options) {
        return PolygonOffsetter.offset(new PolygonSet(this), distance,
                options.joinStyle(), options.miterLimit(), options.strategy());
    }

    // ---- Line intersection ----

    /**
     * Tests whether a line segment intersects this polygon.
     * See {@link #findIntersections} for the intersection list.
     * Delegates to {@link LineIntersector}.
     */
    public boolean intersectsSegment(Point start, Point end) {
        return LineIntersector.segmentIntersectsPolygon(start, end, this);
    }

    public boolean intersectsSegment(Segment segment) {
        return LineIntersector.segmentIntersectsPolygon(segment.start(), segment.end(), this);
    }

    /**
     * Finds the intersections of a line segment with this polygon.
     * See {@link #intersectsSegment(Point, Point)}.
     */
    public List<LinePolygonIntersection> findIntersections(Point start, Point end) {
        return LineIntersector.findSegmentIntersections(start, end, this);
    }

    public List<LinePolygonIntersection> findIntersections(Segment segment) {
        return LineIntersector.findSegmentIntersections(segment.start(), segment.end(), this);
    }

    /**
     * Clips a line segment to the polygon's interior. Inside runs are
     * emitted using the default {@link FillRule#EVEN_ODD} interior test.
     */
    public List<Segment> clipSegment(Point start, Point end) {
        return LineIntersector.clipSegmentToPolygon(start, end, this, FillRule.EVEN_ODD);
    }

    public List<Segment> clipSegment(Segment segment) {
        return LineIntersector.clipSegmentToPolygon(segment.start(), segment.end(), this, FillRule.EVEN_ODD);
    }

    public List<Segment> clipSegment(Point start, Point end, FillRule fillRule) {
        return LineIntersector.clipSegmentToPolygon(start, end, this, fillRule);
    }

    public List<Segment> clipSegment(Segment segment, FillRule fillRule) {
        return LineIntersector.clipSegmentToPolygon(segment.start(), segment.end(), this, fillRule);
    }

    /**
     * Returns a list of metadata errors for arc-tagged edges.
     *
     * <p>Returns an empty list if no active arcs are present.
     */
    public List<String> arcMetadataErrors() {
        if (!hasActiveArcs) return List.of();
        return ArcGeometry.validateArcMetadata(vertices, this);
    }

    // ---- Object methods ----

    @Override
    public String toString() {
        if (hasArcs()) {
            // Counts tagged edges, linearized ones included, even though this branch is only taken
            // when some arc is active.
            long arcCount = edgeArcs.stream().filter(Objects::nonNull).count();
            return "Polygon[" + vertices.size() + " vertices, " + arcCount + " arc edges, area=" + area() + "]";
        }
        return "Polygon[" + vertices.size() + " vertices, area=" + area() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Polygon other) {
            // Equality compares the stored arc lists, so a null list and an all-null list compare
            // equal after the collapse to empty.
            return vertices.equals(other.vertices) && Objects.equals(edgeArcs, other.edgeArcs);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(vertices, edgeArcs);
    }

    // ---- Internal helpers ----

    /**
     * Copies the edge arc list, collapsing to an empty list when no edge is tagged.
     */
    private static List<EdgeArc> copyEdgeArcs(List<EdgeArc> arcs) {
        if (arcs == null) return Collections.emptyList();
        boolean any = false;
        for (EdgeArc ea : arcs) {
            if (ea != null) { any = true; break; }
        }
        // An untagged list collapses to the same empty list as a null argument, which keeps equals
        // and hashCode consistent between the two.
        if (!any) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(arcs));
    }
}
