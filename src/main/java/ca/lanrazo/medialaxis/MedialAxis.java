package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.medialaxis.voronoi.VoronoiBuilder;
import ca.lanrazo.medialaxis.voronoi.VoronoiCell;
import ca.lanrazo.medialaxis.voronoi.VoronoiDiagram;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;
import ca.lanrazo.medialaxis.voronoi.VoronoiVertex;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Computes the medial axis transform of a polygonal area with optional holes.
 *
 * <p>The boundary segments feed a segment Voronoi diagram; its interior edges are
 * classified, angle-filtered and converted to medial axis segments carrying the
 * inscribed radius.
 *
 * <p>Arc-based boundaries use {@link ca.lanrazo.polygon} types: the linearized geometry
 * (straight-line segments) is used for Voronoi construction, while the original arcs
 * ({@link ca.lanrazo.polygon.Arc}) are kept for radius computation.
 *
 * <p>Edges caused by the linearization of arcs (between consecutive linearized segments
 * of the same original arc) are filtered out.
 */
public final class MedialAxis {

    /** Default convexity filtering angle in radians (135 degrees). */
    public static final double DEFAULT_FILTERING_ANGLE = Math.PI * 3 / 4;

    /**
     * These colors must match the values EdgeClassifier writes onto diagram edges. The
     * unclassified value is kept distinct from the other four.
     */
    static final int COLOR_UNCLASSIFIED = 11;
    static final int COLOR_SECONDARY = 1;
    static final int COLOR_OUTER_PRIMARY = 2;
    static final int COLOR_INNER_PRIMARY = 3;
    static final int COLOR_HOLE_PRIMARY = 4;

    /** Default discretization threshold for curved parabolic edges. */
    public static final double DEFAULT_DISCRETIZE_THRESHOLD = 0.1;

    /** Scale factor used to quantize coordinates (four decimal places). */
    static final double QUANTIZE_SCALE = 10000.0;

    private final List<Point> points = new ArrayList<>();
    private final List<SegmentData> segments = new ArrayList<>();

    /** Segments belonging to the outer boundary (used for primary/secondary classification). */
    private final List<SegmentData> outerBoundarySegments = new ArrayList<>();

    /** Segments per hole, preserving ring structure for point-in-polygon classification. */
    private final List<List<SegmentData>> holeSegmentLists = new ArrayList<>();

    /** Original arcs collected in boundary insertion order (for radius computation). */
    private final List<ca.lanrazo.polygon.Arc> originalArcs = new ArrayList<>();

    /**
     * Maps each segment index to a unique group ID for its originating arc.
     * All segments linearized from the same arc share the same group ID.
     * Segments from plain polylines are not in this map.
     */
    private final Map<Integer, Integer> segmentArcGroup = new HashMap<>();

    /**
     * Vertices in the linearized segment list that are arc-linearization artifacts
     * (not corners of the original polygon). Edges incident to these vertices may be
     * spurious; see {@link ArcArtifactFilter}.
     */
    private final Set<Point> linearizationVertices = new HashSet<>();

    /** Counter for generating unique arc group IDs. */
    private int nextArcGroupId;

    /** Cached axis-aligned bounding box of all input boundary points. */
    private BoundingBox bounds;

    // Optional executor for parallel edge classification and edge processing.
    private java.util.concurrent.Executor executor;

    // Whether linear medial edges are subdivided based on the inscribed radius.
    private boolean radiusSubdivisionEnabled = true;

    // Toggle parabolic edges to be generated as an exact arc segment.
    private boolean exactCurvesEnabled;

    private void updateBoundingBox(double x, double y) {
        if (bounds == null) {
            // The first point starts a zero-size box, and each later point widens it through
            // merge.
            bounds = new BoundingBox(x, y, x, y);
        } else {
            bounds = bounds.merge(new BoundingBox(x, y, x, y));
        }
    }

    /** Clears all boundary data, allowing reuse of this instance. */
    public void clear() {
        points.clear();
        segments.clear();
        outerBoundarySegments.clear();
        holeSegmentLists.clear();
        originalArcs.clear();
        segmentArcGroup.clear();
        linearizationVertices.clear();
        nextArcGroupId = 0;
        bounds = null;
    }

    /**
     * Enables or disables subdivision of linear medial axis edges based on the inscribed radius.
     *
     * @param enabled {@code true} to enable radius subdivision, {@code false} to disable it
     */
    public void setRadiusSubdivision(final boolean enabled) {
        radiusSubdivisionEnabled = enabled;
    }

    /** Gets a flag indicating if this medial axis instance is subdividing medial edge lines. */
    public boolean isRadiusSubdivisionEnabled() {
        return radiusSubdivisionEnabled;
    }

    /**
     * Enables or disables exact output of parabolic curved edges.
     *
     * <p>When enabled, parabolic edges are emitted as circular arc segments. If the arc center
     * cannot be determined, the edge falls back to linear segments.
     *
     * @param enabled {@code true} to enable exact curve, {@code false} to disable it
     */
    public void setExactCurves(final boolean enabled) {
        exactCurvesEnabled = enabled;
    }

    /** Gets a flag indicating if this medial axis instance will create exact representations of parabolic edges. */
    public boolean isExactCurvesEnabled() {
        return exactCurvesEnabled;
    }

    /**
     * Sets an executor used for parallel edge classification and edge processing,
     * or {@code null} for serial execution.
     */
    public void setExecutor(java.util.concurrent.Executor executor) {
        this.executor = executor;
    }

    /** Gets the current asynchronous executor, if any. */
    public java.util.concurrent.Executor getExecutor() {
        return executor;
    }

    /**
     * Adds the outer boundary polygon as a list of points.
     * The polygon is closed automatically if the first and last points differ.
     *
     * @param boundary list of ordered points defining the polygon
     * @throws NullPointerException if {@code boundary} is {@code null}
     * @throws IllegalArgumentException if the boundary has fewer than 3 points, or any
     *                                  point is {@code null}
     * @throws IllegalStateException if an outer boundary has already been added (call {@link #clear()} first)
     */
    public void addBoundary(final List<Point> boundary) {
        Objects.requireNonNull(boundary, "boundary must not be null");
        // Only one outer ring is allowed per computation, because primary/secondary classification
        // and orientation use outerBoundarySegments as a single ring.
        if (!outerBoundarySegments.isEmpty()) {
            throw new IllegalStateException("boundary has already been added; call clear() first");
        }
        if (boundary.size() < 3) {
            throw new IllegalArgumentException(
                    "boundary must have at least 3 points, got " + boundary.size());
        }
        for (int i = 0; i < boundary.size(); i++) {
            if (boundary.get(i) == null) {
                throw new IllegalArgumentException("boundary point at index " + i + " is null");
            }
        }
        this.addBoundaryInternal(boundary, true);
    }

    /**
     * Adds an arc-based boundary polygon (outer boundary).
     *
     * <p>Arc edges are linearized at the given {@code maxChordLength} precision for
     * Voronoi construction, but original arc geometry is preserved for
     * radius computation.
     *
     * @param polygon the polygon, possibly containing arc edges
     * @param maxChordLength maximum chord length for arc linearization
     * @throws NullPointerException if {@code polygon} is {@code null}
     */
    public void addBoundary(final Polygon polygon, final double maxChordLength) {
        Objects.requireNonNull(polygon, "polygon must not be null");
        // Arcs are collected before linearization, from the original polygon, so the radius
        // calculator sees true arc geometry and not chords.
        this.collectArcs(polygon);
        final Polygon linearized = polygon.hasArcs()
                ? polygon.linearized(maxChordLength)
                : polygon;
        // The index is captured before the vertices are added, so arc groups map to the global
        // indices of this polygon's new segments.
        final int baseSegmentIndex = this.segments.size();
        this.addBoundary(linearized.vertices());
        if (polygon.hasArcs()) {
            this.trackArcProvenance(linearized, baseSegmentIndex);
        }
    }

    /**
     * Adds an arc-based hole polygon.
     *
     * <p>Arc edges are linearized at the given {@code maxChordLength} precision for
     * Voronoi construction, but original arc geometry is preserved for
     * radius computation.
     *
     * @param polygon the polygon, possibly containing arc edges
     * @param maxChordLength maximum chord length for arc linearization
     * @throws NullPointerException if {@code polygon} is {@code null}
     */
    public void addHole(final Polygon polygon, final double maxChordLength) {
        Objects.requireNonNull(polygon, "polygon must not be null");
        this.collectArcs(polygon);
        final Polygon linearized = polygon.hasArcs()
                ? polygon.linearized(maxChordLength)
                : polygon;
        final int baseSegmentIndex = this.segments.size();
        this.addHole(linearized.vertices());
        if (polygon.hasArcs()) {
            this.trackArcProvenance(linearized, baseSegmentIndex);
        }
    }

    /**
     * Collects the original {@link ca.lanrazo.polygon.Arc} objects of a polygon's arc edges
     * for radius computation.
     *
     * @param polygon source polygon (may have arcs)
     */
    private void collectArcs(final Polygon polygon) {
        if (!polygon.hasArcs()) {
            return;
        }
        for (int i = 0; i < polygon.size(); i++) {
            final ca.lanrazo.polygon.Arc arc = polygon.edgeToArc(i);
            if (arc != null) {
                this.originalArcs.add(arc);
            }
        }
    }

    /**
     * After adding a linearized polygon's vertices, checks which edges are arc edges
     * and records their arc group for provenance tracking (see {@link #segmentArcGroup}).
     *
     * <p>After base assignment, merges the group between the last and first segments if
     * both are linearized from the same arc, since an arc spanning the wrap-around vertex
     * (last→first) would otherwise be split into two groups.
     *
     * @param linearized the linearized polygon that was just added
     * @param baseSegmentIndex the starting segment index where vertices begin
     */
    private void trackArcProvenance(Polygon linearized, int baseSegmentIndex) {
        final int n = linearized.size();
        int currentGroup = -1;
        Point prevCenter = null;

        for (int j = 0; j < n; j++) {
            EdgeArc ea = linearized.edgeArc(j);
            boolean isLinearizedArc = ea != null && ea.linearized();

            if (isLinearizedArc) {
                // Start a new group when center changes (new arc begins)
                if (prevCenter == null || !ea.center().equals(prevCenter)) {
                    currentGroup = this.nextArcGroupId++;
                    prevCenter = ea.center();
                }
                this.segmentArcGroup.put(baseSegmentIndex + j, currentGroup);
            } else {
                // A plain edge ends the current arc run, so the next arc segment always opens a
                // new group, even if it has the same center as the previous arc.
                prevCenter = null;
            }
        }

        // Merge wrap-around: if last and first segments belong to the same arc,
        // unify their group IDs so the consecutive-pairs loop below catches the pair.
        if (n > 1) {
            this.mergeWrapAroundArcGroup(linearized, baseSegmentIndex, n);
        }

        // Mark vertices between consecutive segments in the same arc group as linearization artifacts
        for (int j = 0; j < n; j++) {
            // The modulo also checks the wrap-around pair (last, first). That only marks vertex 0
            // after mergeWrapAroundArcGroup has unified their group IDs.
            int nextJ = (j + 1) % n;
            Integer group1 = this.segmentArcGroup.get(baseSegmentIndex + j);
            Integer group2 = this.segmentArcGroup.get(baseSegmentIndex + nextJ);
            if (group1 != null && group1.equals(group2)) {
                // The shared vertex (the vertex at index nextJ) is a linearization artifact
                this.linearizationVertices.add(linearized.vertex(nextJ));
            }
        }
    }

    /**
     * Merges wrap-around arc group IDs for a closed polygon.
     *
     * <p>When the last and first linearized segments belong to the same arc
     * (same center), unify their group IDs so that the consecutive-pair check in
     * {@link #trackArcProvenance(Polygon, int)} marks the wrap-around
     * vertex (index 0) as a linearization artifact.
     *
     * @param linearized the linearized polygon
     * @param baseSegmentIndex starting segment index in the global segment list
     * @param n number of vertices in the linearized polygon
     */
    private void mergeWrapAroundArcGroup(Polygon linearized, int baseSegmentIndex, int n) {
        EdgeArc firstEa = linearized.edgeArc(0);
        EdgeArc lastEa  = linearized.edgeArc(n - 1);

        // Only merge if both are linearized arc segments from the same arc (same center)
        if (firstEa != null && firstEa.linearized()
                && lastEa != null && lastEa.linearized()
                && firstEa.center().equals(lastEa.center())) {
            Integer lastGroup  = this.segmentArcGroup.get(baseSegmentIndex + n - 1);
            Integer firstGroup = this.segmentArcGroup.get(baseSegmentIndex);

            if (lastGroup != null && firstGroup != null && !lastGroup.equals(firstGroup)) {
                // Merge: replace all occurrences of lastGroup with firstGroup
                final int mergeFrom = lastGroup;
                final int mergeInto = firstGroup;
                // This scans the whole map, not just this polygon's entries. That is correct only
                // because group IDs come from the instance-wide counter and so are never reused
                // across polygons.
                for (Map.Entry<Integer, Integer> entry : this.segmentArcGroup.entrySet()) {
                    // Auto-unboxing compares int values here. Comparing two Integer objects with
                    // == would test identity and miss equal values outside the small-integer
                    // cache.
                    if (entry.getValue() == mergeFrom) {
                        entry.setValue(mergeInto);
                    }
                }
            }
        }
    }

    private void addBoundaryInternal(List<Point> boundary, boolean isOuterBoundary) {
        if (boundary.isEmpty()) {
            return;
        }
        // Null for the outer ring. Every dereference below is guarded by isOuterBoundary.
        List<SegmentData> currentHoleSegments = isOuterBoundary ? null : new ArrayList<>();
        Point prevPt = boundary.get(0);
        Point firstPt = prevPt;
        this.updateBoundingBox(prevPt.x(), prevPt.y());
        for (int i = 1; i < boundary.size(); i++) {
            Point currentPt = boundary.get(i);
            this.updateBoundingBox(currentPt.x(), currentPt.y());
            SegmentData segment = new SegmentData(prevPt, currentPt);
            this.segments.add(segment);
            if (isOuterBoundary) {
                this.outerBoundarySegments.add(segment);
            } else {
                currentHoleSegments.add(segment);
            }
            prevPt = currentPt;
        }

        // Automatically close the polygon if it wasn't closed
        final Point lastPt = boundary.get(boundary.size() - 1);
        // Uses the relative tolerance comparison, so a ring whose last point is within about 1e-10
        // relative of its first is treated as already closed. Otherwise it would gain an extra
        // near-zero-length closing segment.
        if (!this.equals(boundary.get(0).x(), lastPt.x()) || !this.equals(boundary.get(0).y(), lastPt.y())) {
            SegmentData closingSegment = new SegmentData(prevPt, firstPt);
            this.segments.add(closingSegment);
            if (isOuterBoundary) {
                this.outerBoundarySegments.add(closingSegment);
            } else {
                currentHoleSegments.add(closingSegment);
            }
        }
        if (!isOuterBoundary) {
            this.holeSegmentLists.add(currentHoleSegments);
        }
    }

    /**
     * Adds a hole as a list of points.
     * The polygon is closed automatically if the first and last points differ.
     *
     * @param hole list of ordered points defining the hole
     * @throws NullPointerException if {@code hole} is {@code null}
     * @throws IllegalArgumentException if the hole has fewer than 3 points, or any
     *                                  point is {@code null}
     */
    public void addHole(final List<Point> hole) {
        Objects.requireNonNull(hole, "hole must not be null");
        if (hole.size() < 3) {
            throw new IllegalArgumentException(
                    "hole must have at least 3 points, got " + hole.size());
        }
        for (int i = 0; i < hole.size(); i++) {
            if (hole.get(i) == null) {
                throw new IllegalArgumentException("hole point at index " + i + " is null");
            }
        }
        this.addBoundaryInternal(hole, false);
    }

    /**
     * Identifies convex vertices in the outer boundary for angle filtering.
     *
     * <p>Only the outer boundary determines the overall orientation.
     * Convex vertices are those turning in the same direction as the boundary orientation.
     * Excludes arc linearization vertices which are smooth transitions
     * on curved boundaries, not true corners.
     */
    private Set<Point> computeConvexVertices() {
        Set<Point> convex = new HashSet<>();
        collectConvexVertices(outerBoundarySegments, convex);
        // Exclude arc linearization vertices from convex set
        // (these are artifacts of arc linearization, not true corners)
        convex.removeAll(this.linearizationVertices);
        return convex;
    }

    /**
     * Collects convex vertices from a single boundary's segments.
     *
     * <p>Computes signed area to determine orientation, then checks each shared
     * vertex for convexity.
     *
     * @param boundary the segments belonging to a single boundary (one ring)
     * @param convex set to collect convex vertices into (not cleared)
     */
    private static void collectConvexVertices(List<SegmentData> boundary, Set<Point> convex) {
        if (boundary.size() < 3) {
            return;
        }

        // Calculate signed area to determine orientation
        double signedArea2 = 0;
        for (var seg : boundary) {
            // Shoelace sum of twice the signed area. It is positive for counter-clockwise rings
            // and negative for clockwise ones. It relies on the segments being stored head-to-tail
            // in ring order.
            signedArea2 += seg.low().x() * seg.high().y() - seg.high().x() * seg.low().y();
        }

        for (int i = 0; i < boundary.size(); i++) {
            var s1 = boundary.get(i);
            // The modulo pairs the last segment with the first, so the ring's starting vertex is
            // tested too. This assumes the stored ring is closed, which addBoundaryInternal
            // guarantees.
            var s2 = boundary.get((i + 1) % boundary.size());

            // The shared vertex
            final var vertex = s1.high();

            // Calculate cross product
            final double d1x = vertex.x() - s1.low().x();
            final double d1y = vertex.y() - s1.low().y();
            final double d2x = s2.high().x() - vertex.x();
            final double d2y = s2.high().y() - vertex.y();
            final double cross = d1x * d2y - d1y * d2x;

            // A vertex is convex when its turn has the same sign as the ring's signed area, so
            // this test works for both clockwise and counter-clockwise input. A zero cross product
            // (a collinear vertex) or a zero area is never counted as convex.
            if (cross * signedArea2 > 0) {
                convex.add(vertex);
            }
        }
    }

    /**
     * Computes the medial axis transform with default filtering angle and discretization threshold.
     *
     * @return list of medial axis segments with radius
     */
    public List<MedialSegment> compute() {
        return this.compute(DEFAULT_FILTERING_ANGLE, DEFAULT_DISCRETIZE_THRESHOLD);
    }

    /**
     * Computes the medial axis transform with custom filtering angle.
     *
     * @param filteringAngleRadians convexity filtering angle in radians
     * @return list of medial axis segments with radius
     */
    public List<MedialSegment> compute(final double filteringAngleRadians) {
        return this.compute(filteringAngleRadians, DEFAULT_DISCRETIZE_THRESHOLD);
    }

    /**
     * Computes the medial axis transform with custom filtering angle and discretization threshold.
     *
     * @param filteringAngleRadians convexity filtering angle in radians
     * @param discretizeThreshold sagitta threshold for curved edge discretization (0 to disable)
     * @return list of medial axis segments with radius
     */
    public List<MedialSegment> compute(
            final double filteringAngleRadians,
            final double discretizeThreshold) {

        // With no boundary there are no sites, so the result is empty, and bounds also stays null.
        if (this.segments.isEmpty()) {
            return Collections.emptyList();
        }

        // Build Voronoi diagram
        final VoronoiBuilder builder = new VoronoiBuilder();
        for (SegmentData segment : this.segments) {
            builder.insertSegment(segment.low().x(), segment.low().y(),
                                  segment.high().x(), segment.high().y());
        }
        final VoronoiDiagram vd = new VoronoiDiagram();
        builder.construct(vd);

        // Classify edges
        final EdgeClassifier classifier = new EdgeClassifier(this.outerBoundarySegments, this.holeSegmentLists, this.bounds);
        classifier.classify(vd, this.executor);
        // Collect all interior (primary) edges
        final List<VoronoiEdge> interiorEdges = new ArrayList<>();
        for (VoronoiEdge edge : vd.edges()) {
            // Only edges classified as inner primary continue. Secondary edges and those outside
            // the shape or inside holes are dropped before filtering.
            if (edge.color() == COLOR_INNER_PRIMARY) {
                interiorEdges.add(edge);
            }
        }
        // Apply angle filtering (always, for both simple and multi-boundary)
        final AngleFilter angleFilter = new AngleFilter(this.segments, this.computeConvexVertices());
        List<VoronoiEdge> filteredEdges = angleFilter.filter(interiorEdges, filteringAngleRadians);
        // Filter spurious edges from arc linearization
        if (!this.segmentArcGroup.isEmpty()) {
            final ArcArtifactFilter arcFilter = new ArcArtifactFilter(
                this.segmentArcGroup, this.linearizationVertices, this.segments);
            filteredEdges = arcFilter.filter(filteredEdges);
        }
        // Only with holes. Filtering can disconnect the axis around a hole, so some removed edges
        // are added back.
        if (!this.holeSegmentLists.isEmpty()) {
            // Holes present: reconnect components split apart by filtering
            filteredEdges = restoreConnectivity(filteredEdges, interiorEdges);
        }
        // Compute radius and build result
        final InscribedRadiusCalculator radiusCalc =
                new InscribedRadiusCalculator(this.points, this.segments, this.originalArcs);
        final LinearEdgeSubdivider subdivider = new LinearEdgeSubdivider(radiusCalc, this.radiusSubdivisionEnabled);
        // Build set of all boundary vertices for the subdivider
        final Set<Point> boundaryVertices = new LinkedHashSet<>();
        for (var seg : this.segments) {
            boundaryVertices.add(seg.low());
            boundaryVertices.add(seg.high());
        }
        return this.buildResult(filteredEdges, interiorEdges, angleFilter, radiusCalc, subdivider, discretizeThreshold, this.exactCurvesEnabled,
                                classifier, boundaryVertices, this.executor);
    }

    /**
     * Builds the final list of medial axis segments from filtered edges.
     * Two representations of the same geometric edge are stored in the diagram (twin
     * pairs); only one representative per pair should be processed to avoid duplicate
     * output.
     */
    private List<MedialSegment> buildResult(
            final List<VoronoiEdge> filteredEdges,
            final List<VoronoiEdge> interiorEdges,
            final AngleFilter angleFilter,
            final InscribedRadiusCalculator radiusCalc,
            final LinearEdgeSubdivider subdivider,
            final double discretizeThreshold,
            final boolean exactCurves,
            final EdgeClassifier classifier,
            final Set<Point> boundaryVertices,
            final java.util.concurrent.Executor executor) {

        // Deduplicate twin edges - store in linear list before iteration
        var allEdges = deduplicateTwinPairs(filteredEdges);

        // Remove infinite and zero-length edges
        allEdges.removeIf(edge -> !edge.isFinite() || this.isDegenerate(edge));

        // Process edges (parallel or serial)
        List<MedialSegment> result;
        if (executor != null && !allEdges.isEmpty()) {
            // Submit all edge processing jobs
            java.util.concurrent.CompletableFuture<List<MedialSegment>>[] futures = new java.util.concurrent.CompletableFuture[allEdges.size()];

            for (int i = 0; i < allEdges.size(); i++) {
                final VoronoiEdge edge = allEdges.get(i);
                futures[i] = java.util.concurrent.CompletableFuture.supplyAsync(() -> this.processEdge(edge, angleFilter, radiusCalc, subdivider,
                                                                              discretizeThreshold, exactCurves, boundaryVertices), executor);
            }

            // Join all results
            java.util.concurrent.CompletableFuture.allOf(futures).join();
            // Results are joined in submission order, so parallel output keeps the same order as
            // serial execution. A failure in any task surfaces from join() as a
            // CompletionException.
            result = new ArrayList<>();
            for (java.util.concurrent.CompletableFuture<List<MedialSegment>> f : futures) {
                result.addAll(f.join());
            }
        } else {
            // Serial execution
            result = new ArrayList<>();
            for (VoronoiEdge edge : allEdges) {
                result.addAll(this.processEdge(edge, angleFilter, radiusCalc, subdivider, discretizeThreshold, exactCurves, boundaryVertices));
            }
        }

        // Fallback: when no segment was produced but the interior edges share a common
        // vertex, emit a single point at that vertex with its inscribed radius.
        if (result.isEmpty() && !interiorEdges.isEmpty()) {
            // Used when every edge was degenerate or infinite, for example a shape whose interior
            // edges all meet at one center. A zero-length line then marks that point.
            VoronoiVertex centerVertex = classifier.findCommonInteriorVertex(interiorEdges);
            if (centerVertex != null) {
                VoronoiEdge sampleEdge = interiorEdges.get(0);
                double radius = radiusCalc.compute(centerVertex.x(), centerVertex.y(), sampleEdge);
                MedialVertex center = new MedialVertex(new Point(centerVertex.x(), centerVertex.y()), radius);
                result.add(new MedialSegment.Line(center, center));
            }
        }
        // Filter out segments where an endpoint radius exceeds the bounding box diagonal
        double diagonal = this.bounds != null ? Math.sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height()) : 0;
        if (this.bounds != null && !result.isEmpty()) {
            // A radius larger than the bounding box diagonal cannot be inscribed in the input, so
            // such segments are discarded.
            result.removeIf(seg -> seg.start().radius() > diagonal || seg.end().radius() > diagonal);
        }
        // Degeneracy check: when the result has more than one segment but every segment
        // is shorter than a tiny fraction of the bounding box diagonal, return a single
        // point at the average position and radius instead.
        if (result.size() > 1 && this.bounds != null) {
            // The threshold is 1e-4 of the diagonal. For example, a 100 by 100 box has a diagonal
            // of about 141.4, so segments shorter than about 0.0141 count as near-degenerate.
            double threshold = diagonal * 0.0001;
            boolean allNearDegenerate = true;
            double sumX = 0, sumY = 0, sumR = 0;
            int count = 0;
            for (MedialSegment seg : result) {
                double dx = seg.end().point().x() - seg.start().point().x();
                double dy = seg.end().point().y() - seg.start().point().y();
                double len = Math.sqrt(dx * dx + dy * dy);
                if (len > threshold) {
                    allNearDegenerate = false;
                    break;
                }
                // Accumulate for average computation
                sumX += seg.start().point().x() + seg.end().point().x();
                sumY += seg.start().point().y() + seg.end().point().y();
                sumR += seg.start().radius() + seg.end().radius();
                count += 2;
            }
            // The average uses both endpoints of every segment, hence count grows by 2 per
            // segment. It is applied only if every segment passed the length test, since the loop
            // stops at the first long segment.
            if (allNearDegenerate && count > 0) {
                MedialVertex center = new MedialVertex(
                    new Point(sumX / count, sumY / count),
                    sumR / count
                );
                result.clear();
                result.add(new MedialSegment.Line(center, center));
            }
        }
        return result;
    }

    /** Processes a single edge to a MedialSegment list. */
    private List<MedialSegment> processEdge(
            final VoronoiEdge edge,
            final AngleFilter angleFilter,
            final InscribedRadiusCalculator radiusCalc,
            final LinearEdgeSubdivider subdivider,
            final double discretizeThreshold,
            final boolean exactCurves,
            final Set<Point> boundaryVertices) {
        final VoronoiVertex v0 = edge.vertex0();
        final VoronoiVertex v1 = edge.vertex1();

        // For curved parabolic edges, sample actual geometry for accurate radius
        if (!edge.isLinear()) {
            if (exactCurves) {
                return this.createCurvedArc(edge, v0, v1, angleFilter, radiusCalc, subdivider, boundaryVertices);
            }
            if (discretizeThreshold > 0) {
                return this.discretizeCurvedEdge(edge, v0, v1, angleFilter, radiusCalc, subdivider,
                        discretizeThreshold, boundaryVertices);
            }
        }

        final double r0 = radiusCalc.compute(v0.x(), v0.y(), edge);
        final double r1 = radiusCalc.compute(v1.x(), v1.y(), edge);
        return subdivider.subdivide(v0.x(), v0.y(), r0, v1.x(), v1.y(), r1, boundaryVertices);
    }

    /** Checks if an edge is degenerate (zero length). */
    private boolean isDegenerate(final VoronoiEdge edge) {
        final VoronoiVertex v0 = edge.vertex0();
        final VoronoiVertex v1 = edge.vertex1();
        // A null vertex means the edge is not degenerate. Such edges are removed by the isFinite
        // check instead.
        return v0 != null && v1 != null &&
               this.equals(v0.x(), v1.x()) && this.equals(v0.y(), v1.y());
    }

    /**
     * Discretizes a curved parabolic edge into line segments that follow the true parabolic geometry.
     * For parabolic edges between a point site and segment site, the true Voronoi edge is a
     * parabolic arc. This method samples this parabola to produce accurate radius values.
     *
     * @param edge the VoronoiEdge to discretize
     * @param v0   start vertex of the edge
     * @param v1   end vertex of the edge
     * @param radiusCalc the inscribed radius calculator
     * @param subdivider the linear edge subdivider
     * @param threshold the maximum sagitta deviation
     * @return list of MedialSegments approximating the parabolic arc
     */
    private List<MedialSegment> discretizeCurvedEdge(
            final VoronoiEdge edge,
            final VoronoiVertex v0,
            final VoronoiVertex v1,
            final AngleFilter angleFilter,
            final InscribedRadiusCalculator radiusCalc,
            final LinearEdgeSubdivider subdivider,
            final double threshold,
            final Set<Point> boundaryVertices) {

        // Reconstruct the point site and segment site from the cells on both sides of the edge.
        final VoronoiCell cell1 = edge.cell();
        // Each cell may be the point side or the segment side of the parabola, so both orders are
        // tried.
        final VoronoiCell cell2 = edge.twin().cell();

        final Point pointSite;
        final SegmentData segmentSite;

        if (cell1.containsPoint() && cell2.containsSegment()) {
            pointSite = angleFilter.retrievePoint(cell1);
            int segmentIdx = cell2.sourceIndex();
            // The segment index is bounded by this instance's segment list before lookup. Any site
            // pair that cannot be resolved falls back to a straight line.
            if (pointSite == null || segmentIdx >= this.segments.size()) {
                return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
            }
            segmentSite = this.segments.get(segmentIdx);
        } else if (cell2.containsPoint() && cell1.containsSegment()) {
            pointSite = angleFilter.retrievePoint(cell2);
            int segmentIdx = cell1.sourceIndex();
            if (pointSite == null || segmentIdx >= this.segments.size()) {
                return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
            }
            segmentSite = this.segments.get(segmentIdx);
        } else {
            // Cannot determine site pair — fall back to linear approximation
            return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
        }

        final double[] start = {v0.x(), v0.y()};
        final double[] end = {v1.x(), v1.y()};

        final List<double[]> discretizedPoints =
                ParabolicArcDiscretizer.discretize(pointSite, segmentSite, start, end, threshold);

        // Build MedialSegments from consecutive discretized points
        final List<MedialSegment> result = new ArrayList<>();
        // Consecutive discretized points give n-1 lines, so fewer than two points produce no
        // output.
        for (int i = 0; i < discretizedPoints.size() - 1; i++) {
            final double[] from = discretizedPoints.get(i);
            final double[] to = discretizedPoints.get(i + 1);

            // Compute accurate radius at each discretized point
            final double radius0 = radiusCalc.compute(from[0], from[1]);
            final double radius1 = radiusCalc.compute(to[0], to[1]);

            result.add(new MedialSegment.Line(
                    new MedialVertex(new Point(from[0], from[1]), radius0),
                    new MedialVertex(new Point(to[0], to[1]), radius1)
            ));
        }

        return result;
    }

    /**
     * Determines whether a point is inside the polygon.
     *
     * @param x the x-coordinate of the point
     * @param y the y-coordinate of the point
     * @return {@code true} if the point is inside the polygon, {@code false} otherwise
     */
    boolean isPointInsidePolygon(double x, double y) {
        final EdgeClassifier classifier = new EdgeClassifier(this.outerBoundarySegments, this.holeSegmentLists, this.bounds);
        return classifier.isPointInsidePolygon(x, y);
    }

    /**
     * Creates a circular arc segment approximating a parabolic edge.
     */
    private List<MedialSegment> createCurvedArc(
            final VoronoiEdge edge,
            final VoronoiVertex v0,
            final VoronoiVertex v1,
            final AngleFilter angleFilter,
            final InscribedRadiusCalculator radiusCalc,
            final LinearEdgeSubdivider subdivider,
            final Set<Point> boundaryVertices) {

        final VoronoiCell cell1 = edge.cell();
        final VoronoiCell cell2 = edge.twin().cell();

        final Point pointSite;
        final SegmentData segmentSite;

        if (cell1.containsPoint() && cell2.containsSegment()) {
            pointSite = angleFilter.retrievePoint(cell1);
            int segmentIdx = cell2.sourceIndex();
            if (pointSite == null || segmentIdx >= this.segments.size()) {
                return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
            }
            segmentSite = this.segments.get(segmentIdx);
        } else if (cell2.containsPoint() && cell1.containsSegment()) {
            pointSite = angleFilter.retrievePoint(cell2);
            int segmentIdx = cell1.sourceIndex();
            if (pointSite == null || segmentIdx >= this.segments.size()) {
                return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
            }
            segmentSite = this.segments.get(segmentIdx);
        } else {
            // Cannot determine site pair — fall back to linear approximation
            return this.createLinearSegment(edge, v0, v1, radiusCalc, subdivider, boundaryVertices);
        }

        // 1. Sample the parabola between the endpoints to get a third point on the curve.
        final Point midpoint = sampleParabolaMidpoint(v0, v1, pointSite, segmentSite);

        // 2. Compute inscribed radii at the endpoints
        final double r0 = radiusCalc.compute(v0.x(), v0.y());
        final double r1 = radiusCalc.compute(v1.x(), v1.y());

        // 3. Compute the center of the circle through v0, midpoint, and v1.
        final Point arcCenter = circumcenter(v0.x(), v0.y(), midpoint.x(), midpoint.y(), v1.x(), v1.y());

        if (arcCenter == null) {
            // Points are collinear: fall back to linear approximation.
            return subdivider.subdivide(v0.x(), v0.y(), r0, v1.x(), v1.y(), r1, boundaryVertices);
        }

        // 4. Create the Arc.
        return List.of(new MedialSegment.Arc(
            new MedialVertex(new Point(v0.x(), v0.y()), r0),
            new MedialVertex(new Point(v1.x(), v1.y()), r1),
            arcCenter));
    }

    /**
     * Rotates the parabola so its directrix lies along the x-axis, evaluates it at the mean
     * projection of the endpoints, and projects the resulting local coordinates back to global space.
     */
    private static Point sampleParabolaMidpoint(VoronoiVertex v0, VoronoiVertex v1, Point pointSite, SegmentData segmentSite) {
        final double segVecX = segmentSite.high().x() - segmentSite.low().x();
        final double segVecY = segmentSite.high().y() - segmentSite.low().y();
        final double sqrSegLen = segVecX * segVecX + segVecY * segVecY;

        // A zero-length segment has no direction to rotate into, so the chord midpoint is used
        // instead of sampling the parabola.
        if (sqrSegLen < 1e-20) {
            return new Point((v0.x() + v1.x()) / 2.0, (v0.y() + v1.y()) / 2.0);
        }

        final double focDx = pointSite.x() - segmentSite.low().x();
        final double focDy = pointSite.y() - segmentSite.low().y();
        // Cross product of the segment direction and the focus offset, which is the focus height
        // above the wall times the segment length. Zero means the point site lies on the segment's
        // line, so no parabola exists and the chord midpoint is used.
        final double rotY = segVecX * focDy - segVecY * focDx;

        if (Math.abs(rotY) < 1e-20) {
            return new Point((v0.x() + v1.x()) / 2.0, (v0.y() + v1.y()) / 2.0);
        }

        final double s0dx = v0.x() - segmentSite.low().x();
        final double s0dy = v0.y() - segmentSite.low().y();
        final double projStart = segVecX * s0dx + segVecY * s0dy;

        final double s1dx = v1.x() - segmentSite.low().x();
        final double s1dy = v1.y() - segmentSite.low().y();
        final double projEnd = segVecX * s1dx + segVecY * s1dy;

        final double rotX = segVecX * focDx + segVecY * focDy;

        // Parabolic Midpoint Math:
        // x = average of endpoint projections along the wall
        final double x = (projStart + projEnd) / 2.0;
        // y = (x - focus_x)^2 / (2 * focus_y) + (focus_y / 2)
        final double dx = x - rotX;
        // In the frame where the segment runs along the x-axis from its low end, the focus sits at
        // (rotX, rotY) and the directrix is the x-axis, so points equidistant from both satisfy y
        // = ((x - rotX)^2 + rotY^2) / (2 * rotY). rotX and rotY are both scaled by the segment
        // length, which the division by sqrSegLen when mapping back removes.
        final double y = (dx * dx + rotY * rotY) / (2.0 * rotY);

        // Project from rotated space back to global Cartesian coordinates
        final double gx = (segVecX * x - segVecY * y) / sqrSegLen + segmentSite.low().x();
        final double gy = (segVecX * y + segVecY * x) / sqrSegLen + segmentSite.low().y();

        return new Point(gx, gy);
    }

    /**
     * Calculates the circumcenter of a triangle defined by three points.
     * This represents the exact geometric center of the circular arc
     * passing through all three coordinates.
     *
     * @return the center Point, or {@code null} if the points are perfectly collinear.
     */
    private static Point circumcenter(double ax, double ay, double bx, double by, double cx, double cy) {
        // Twice the signed area of triangle ABC. It becomes zero exactly when the three points are
        // collinear, and it is the denominator of the circumcenter formula below.
        double d = 2.0 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));

        // Scale-aware degeneracy check. A near-zero absolute threshold breaks for geometries
        // with large coordinates.
        double maxCoord = Math.max(Math.max(Math.abs(ax), Math.abs(ay)),
                          Math.max(Math.max(Math.abs(bx), Math.abs(by)),
                                   Math.max(Math.abs(cx), Math.abs(cy))));
        // The determinant grows with the square of the coordinates, so the collinearity threshold
        // is scaled by maxCoord squared. With a fixed epsilon, points near (1e6, 1e6) would almost
        // never test as collinear while tiny geometries always would.
        if (Math.abs(d) < maxCoord * maxCoord * 1.0e-10) {
            return null; // Points A, B, and C are collinear
        }

        double ax2 = ax * ax + ay * ay;
        double bx2 = bx * bx + by * by;
        double cx2 = cx * cx + cy * cy;

        double ux = (ax2 * (by - cy) + bx2 * (cy - ay) + cx2 * (ay - by)) / d;
        double uy = (ax2 * (cx - bx) + bx2 * (ax - cx) + cx2 * (bx - ax)) / d;

        return new Point(ux, uy);
    }

    /**
     * Creates linear medial segments for an edge, subdivided as needed.
     */
    private List<MedialSegment> createLinearSegment(
            final VoronoiEdge edge,
            final VoronoiVertex v0,
            final VoronoiVertex v1,
            final InscribedRadiusCalculator radiusCalc,
            final LinearEdgeSubdivider subdivider,
            final Set<Point> boundaryVertices) {
        // Standard radius computation for linear edges
        final double radius0 = radiusCalc.compute(v0.x(), v0.y(), edge);
        final double radius1 = radiusCalc.compute(v1.x(), v1.y(), edge);
        // Subdivide if needed for accuracy
        return subdivider.subdivide(v0.x(), v0.y(), radius0,
                                     v1.x(), v1.y(), radius1,
                                     boundaryVertices);
    }

    /**
     * Removes duplicate twin edges from the list, keeping the first edge of each twin pair.
     */
    static List<VoronoiEdge> deduplicateTwinPairs(List<VoronoiEdge> edges) {
        Set<VoronoiEdge> seen = new HashSet<>(edges.size());
        List<VoronoiEdge> result = new ArrayList<>(edges.size() / 2 + 1);
        for (var edge : edges) {
            // Twins are found by reference to edges already seen, so an edge whose twin comes
            // later in the list is kept and that twin is then skipped.
            if (edge.twin() != null && seen.contains(edge.twin())) {
                continue;
            }
            result.add(edge);
            seen.add(edge);
        }
        return result;
    }

    /**
     * For multi-boundary input, restores connectivity by adding removed edges
     * that keep components connected. Uses union-find to track which nodes are connected.
     *
     * <p>For each removed edge (processed in order of increasing length), if it connects
     * two currently disconnected components, it is added back to the result.
     *
     * @param filtered edges already passing the angle filter
     * @param allInterior all interior edges (including filtered-out ones)
     * @return list of edges with connectivity restored
     */
    private static List<VoronoiEdge> restoreConnectivity(
            final List<VoronoiEdge> filtered, final List<VoronoiEdge> allInterior) {
        // Use union-find to track connectivity, keyed by vertex identity
        IdentityHashMap<VoronoiVertex, VoronoiVertex> parent = new IdentityHashMap<>();

        // Initialize each node in the filtered edges
        for (var edge : filtered) {
            VoronoiVertex v0 = edge.vertex0();
            VoronoiVertex v1 = edge.vertex1();
            if (v0 != null && v1 != null) {
                parent.putIfAbsent(v0, v0);
                parent.putIfAbsent(v1, v1);
                union(parent, v0, v1);
            }
        }

        // Find connected components
        Set<VoronoiVertex> roots = new HashSet<>();
        for (var v : parent.keySet()) {
            roots.add(find(parent, v));
        }
        // A single root (or none, when no filtered edge is finite) means nothing is disconnected,
        // and the list is returned unchanged.
        if (roots.size() <= 1) {
            // Already fully connected
            return filtered;
        }

        // Get removed edges (those in allInterior but not in filtered), deduplicated
        Set<VoronoiEdge> filteredSet = Collections.newSetFromMap(new IdentityHashMap<>());
        filteredSet.addAll(filtered);
        List<VoronoiEdge> removed = new ArrayList<>();
        for (var edge : allInterior) {
            if (!filteredSet.contains(edge)) {
                removed.add(edge);
            }
        }
        removed = deduplicateTwinPairs(removed);
        // Sort by edge length in increasing order to prefer shorter connecting edges
        removed.sort((a, b) -> {
            double lenA = edgeLength(a);
            double lenB = edgeLength(b);
            return Double.compare(lenA, lenB);
        });
        // Add removed edges that connect disconnected components
        List<VoronoiEdge> result = new ArrayList<>(filtered);
        for (var edge : removed) {
            if (!edge.isFinite()) {
                continue;
            }
            VoronoiVertex v0 = edge.vertex0();
            VoronoiVertex v1 = edge.vertex1();
            if (v0 == null || v1 == null) {
                continue;
            }
            // Ensure nodes are in the tree
            parent.putIfAbsent(v0, v0);
            parent.putIfAbsent(v1, v1);
            VoronoiVertex r0 = find(parent, v0);
            VoronoiVertex r1 = find(parent, v1);
            if (r0 != r1) {
                // Two nodes not connected yet: keep this edge
                result.add(edge);
                // Also keep its twin
                if (edge.twin() != null) {
                    // The twin is added as well, so the result keeps both halves like the filtered
                    // list does. buildResult later removes one of them.
                    result.add(edge.twin());
                }
                // Update union-find
                union(parent, v0, v1);
                // Recompute roots
                roots.clear();
                // All roots are recomputed after every union, which is quadratic in the worst
                // case. It stops as soon as only one component remains.
                for (var v : parent.keySet()) {
                    roots.add(find(parent, v));
                }
                if (roots.size() <= 1) {
                    // Fully connected now
                    break;
                }
            }
        }
        return result;
    }

    /** Helper: compute edge length for sorting. */
    private static double edgeLength(VoronoiEdge edge) {
        VoronoiVertex v0 = edge.vertex0();
        VoronoiVertex v1 = edge.vertex1();
        if (v0 != null && v1 != null) {
            double dx = v1.x() - v0.x();
            double dy = v1.y() - v0.y();
            return Math.sqrt(dx * dx + dy * dy);
        }
        return Double.MAX_VALUE;
    }

    /** Union-find: find operation with path compression. */
    private static VoronoiVertex find(IdentityHashMap<VoronoiVertex, VoronoiVertex> parent, VoronoiVertex v) {
        VoronoiVertex root = v;
        // A vertex is its own parent at the root. Every key is inserted with itself as its parent,
        // so the walk always ends.
        while (parent.get(root) != root) {
            root = parent.get(root);
        }
        // Path compression
        VoronoiVertex curr = v;
        while (curr != root) {
            VoronoiVertex next = parent.get(curr);
            parent.put(curr, root);
            curr = next;
        }
        return root;
    }

    /** Union-find: union operation. */
    private static void union(IdentityHashMap<VoronoiVertex, VoronoiVertex> parent, VoronoiVertex a, VoronoiVertex b) {
        VoronoiVertex ra = find(parent, a);
        VoronoiVertex rb = find(parent, b);
        if (ra != rb) {
            // Union is unranked, so trees can grow deep. Path compression in find keeps later
            // lookups short.
            parent.put(ra, rb);
        }
    }

    /** Package-private accessor for tests: returns the segment-to-arc-group mapping. */
    Map<Integer, Integer> getSegmentArcGroupForTesting() {
        return Collections.unmodifiableMap(this.segmentArcGroup);
    }

    /** Package-private accessor for tests: returns the set of arc-linearization vertices. */
    Set<Point> getLinearizationVerticesForTesting() {
        return Collections.unmodifiableSet(this.linearizationVertices);
    }

    private boolean equals(double a, double b) {
        double charScale = Math.max(Math.abs(a), Math.abs(b));
        // The tolerance is relative, 1e-10 of the larger magnitude, with a floor of 1e-30 so that
        // two zeros still compare equal. For example, 1000 and 1000.00000005 compare as equal.
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);
        return Math.abs(a - b) < eps;
    }

    // ========== Nested Types ==========

    /** Represents a point on the medial axis with its radius. */
    public record MedialVertex(Point point, double radius) {
        @Override
        public String toString() {
            return "(" + point.x() + ", " + point.y() + ", r=" + radius + ")";
        }
    }

    /** Represents a segment of the medial axis with radius interpolation. */
    public sealed interface MedialSegment permits MedialSegment.Line, MedialSegment.Arc {
        MedialVertex start();
        MedialVertex end();
        Point pointAt(double t);
        double radiusAt(double t);

        /** Linear interpolation between two medial vertices. */
        record Line(MedialVertex start, MedialVertex end) implements MedialSegment {
            @Override
            public Point pointAt(double t) {
                return new Point(
                    start.point().x() + t * (end.point().x() - start.point().x()),
                    start.point().y() + t * (end.point().y() - start.point().y())
                );
            }

            @Override
            public double radiusAt(double t) {
                // The radius varies linearly with t, even on an arc where the true inscribed
                // radius does not.
                return start.radius() + t * (end.radius() - start.radius());
            }

            @Override
            public String toString() {
                return start + " -> " + end;
            }
        }

        /** Exact geometric arc between two medial vertices around a known circumcenter. */
        record Arc(MedialVertex start, MedialVertex end, Point center) implements MedialSegment {
            @Override
            public Point pointAt(double t) {
                // Vector from center to start
                double ax = start.point().x() - center.x();
                double ay = start.point().y() - center.y();
                // Vector from center to end
                double bx = end.point().x() - center.x();
                double by = end.point().y() - center.y();

                // Calculate the actual arc radius rather than assuming the average of endpoints
                double arcRadius = Math.sqrt(ax * ax + ay * ay);
                // If the start point coincides with the center, the angle is undefined and every t
                // collapses onto that one point.
                if (arcRadius < 1e-12) {
                    return start.point();
                }

                double startAngle = Math.atan2(ay, ax);
                double endAngle = Math.atan2(by, bx);

                // Path the arc along the shortest angular distance.
                double diff = endAngle - startAngle;
                // atan2 returns angles in (-pi, pi], so the raw difference can reach nearly 2*pi.
                // Wrapping it into [-pi, pi] keeps the interpolation on the shorter side. For
                // example, going from 170 degrees to -170 degrees sweeps 20 degrees instead of
                // 340.
                if (diff >  Math.PI) diff -= 2.0 * Math.PI;
                if (diff < -Math.PI) diff += 2.0 * Math.PI;

                double angle = startAngle + t * diff;
                return new Point(
                    center.x() + arcRadius * Math.cos(angle),
                    center.y() + arcRadius * Math.sin(angle)
                );
            }

            @Override
            public double radiusAt(double t) {
                return start.radius() + t * (end.radius() - start.radius());
            }

            @Override
            public String toString() {
                return start + " ~> " + end + " [arc, center=" + center + "]";
            }
        }
    }
}
