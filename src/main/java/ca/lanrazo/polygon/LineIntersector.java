package ca.lanrazo.polygon;

import ca.lanrazo.polygon.internal.ParallelExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Static utility class for computing intersections between line segments and polygons.
 * Supports both straight and arc-based polygon edges via the edgeArcs feature on {@link Polygon}.
 *
 */
public final class LineIntersector {

  private static final double EPSILON = 1e-9;

  private LineIntersector() {
    // Prevent instantiation
  }

  private static void requireNonNull(Point point, String name) {
    Objects.requireNonNull(point, name + " must not be null");
  }

  /**
   * Checks if a line segment intersects the boundary of a polygon.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygon      the polygon to test against (must not be null)
   * @return {@code true} if the segment intersects the polygon boundary, {@code false} otherwise
   * @throws NullPointerException if any parameter is {@code null}
   */
  public static boolean segmentIntersectsPolygon(Point segmentStart, Point segmentEnd, Polygon polygon) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygon, "polygon must not be null");

    Segment seg = new Segment(segmentStart, segmentEnd);
    BoundingBox segBounds = seg.bounds();

    if (!segBounds.overlaps(polygon.bounds())) {
      return false;
    }

    List<Point> vertices = polygon.vertices();
    int n = vertices.size();
    for (int i = 0; i < n; i++) {
      Point a = vertices.get(i);
      // The modulo wraps the last vertex back to the first, closing the polygon.
      Point b = vertices.get((i + 1) % n);
      // Only an edge with an active arc is tested as an arc; every other edge is treated as the
      // straight chord from a to b.
      EdgeArc ea = ArcGeometry.activeArc(polygon.edgeArc(i));
      Arc arc = ea != null ? ArcGeometry.buildArc(ea, a, b) : null;

      if (arc != null) {
        var hits = ArcIntersections.arcSegmentIntersections(arc, segmentStart, segmentEnd);
        if (!hits.isEmpty()) {
          return true;
        }
      } else {
        if (segmentsIntersect(segmentStart, segmentEnd, a, b)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks if a line segment intersects any polygon in the polygon set.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygonSet   the polygon set to test against (must not be null)
   * @return {@code true} if the segment intersects any polygon, {@code false} otherwise
   * @throws NullPointerException if any parameter is {@code null}
   */
  public static boolean segmentIntersectsPolygonSet(Point segmentStart, Point segmentEnd, PolygonSet polygonSet) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygonSet, "polygonSet must not be null");

    Segment seg = new Segment(segmentStart, segmentEnd);
    BoundingBox segBounds = seg.bounds();

    if (!segBounds.overlaps(polygonSet.bounds())) {
      return false;
    }

    for (Polygon polygon : polygonSet.polygons()) {
      if (segmentIntersectsPolygon(segmentStart, segmentEnd, polygon)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds all intersections between a line segment and polygon boundary.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygon      the polygon to test against (must not be null)
   * @return an unmodifiable list of intersections, sorted by distance from segment start
   * @throws NullPointerException if any parameter is {@code null}
   */
  public static List<LinePolygonIntersection> findSegmentIntersections(Point segmentStart, Point segmentEnd,
      Polygon polygon) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygon, "polygon must not be null");

    // A segment of near-zero length has no direction to parametrize, so it yields no
    // intersections.
    if (segmentStart.approximatelyEquals(segmentEnd)) {
      return Collections.emptyList();
    }

    Segment seg = new Segment(segmentStart, segmentEnd);
    BoundingBox segBounds = seg.bounds();

    // The box is widened by EPSILON so that a segment lying exactly on a polygon side still passes
    // the tolerant tests further down.
    if (!segBounds.overlaps(polygon.bounds().expand(EPSILON))) {
      return Collections.emptyList();
    }

    List<LinePolygonIntersection> intersections = new ArrayList<>();
    List<Point> vertices = polygon.vertices();
    int n = vertices.size();

    double segDx = segmentEnd.x() - segmentStart.x();
    double segDy = segmentEnd.y() - segmentStart.y();
    double segLenSq = segDx * segDx + segDy * segDy;

    for (int i = 0; i < n; i++) {
      Point a = vertices.get(i);
      Point b = vertices.get((i + 1) % n);
      EdgeArc ea = ArcGeometry.activeArc(polygon.edgeArc(i));
      Arc arc = ea != null ? ArcGeometry.buildArc(ea, a, b) : null;

      if (arc != null) {
        addArcEdgeIntersections(arc, i, segmentStart, segmentEnd, segDx, segDy, segLenSq, polygon, intersections);
      } else {
        addStraightEdgeIntersections(a, b, i, segmentStart, segmentEnd, segDx, segDy, polygon, intersections);
      }
    }

    // Sorting comes before removeDuplicates, because removeDuplicates compares only neighbouring
    // entries.
    intersections.sort(Comparator.comparingDouble(LinePolygonIntersection::lineParameter));
    intersections = removeDuplicates(intersections);

    return Collections.unmodifiableList(intersections);
  }

  private static void addArcEdgeIntersections(Arc arc, int i, Point segmentStart, Point segmentEnd,
      double segDx, double segDy, double segLenSq, Polygon polygon,
      List<LinePolygonIntersection> intersections) {
    var hits = ArcIntersections.arcSegmentIntersections(arc, segmentStart, segmentEnd);
    for (Point hit : hits) {
      // The hit's t comes from projecting it onto the segment, clamped to [0,1].
      double t = projectOntoSegment(hit, segmentStart, segDx, segDy, segLenSq);
      double u = parameterOnArc(hit, arc);
      IntersectionType type = classifyIntersection(segmentStart, segmentEnd, polygon, i, u);
      intersections.add(new LinePolygonIntersection(hit, i, t, u, type));
    }
  }

  private static void addStraightEdgeIntersections(Point a, Point b, int i, Point segmentStart, Point segmentEnd,
      double segDx, double segDy, Polygon polygon, List<LinePolygonIntersection> intersections) {
    double edgeDx = b.x() - a.x();
    double edgeDy = b.y() - a.y();

    // Cross product of the segment and edge directions; near zero means the two lines are parallel
    // or collinear, so t and u cannot be solved for.
    double denom = segDx * edgeDy - segDy * edgeDx;
    double dx = a.x() - segmentStart.x();
    double dy = a.y() - segmentStart.y();

    if (Math.abs(denom) < EPSILON) {
      handleParallelCase(segmentStart, segmentEnd, a, b, i, intersections);
      return;
    }

    // t is the position along the query segment and u the position along the edge, both 0 at the
    // start and 1 at the end. Example: segment (0,0)-(2,0) against edge (1,-1)-(1,1) gives t = 0.5
    // and u = 0.5.
    double t = (dx * edgeDy - dy * edgeDx) / denom;
    double u = (dx * segDy - dy * segDx) / denom;

    // The EPSILON slack keeps hits that land exactly on an endpoint from being dropped by
    // rounding; the clamping below then pulls such values back into [0, 1].
    if (t >= -EPSILON && t <= 1.0 + EPSILON && u >= -EPSILON && u <= 1.0 + EPSILON) {
      double tc = Math.max(0.0, Math.min(1.0, t));
      double uc = Math.max(0.0, Math.min(1.0, u));

      Point intersection = new Point(
          segmentStart.x() + tc * segDx,
          segmentStart.y() + tc * segDy
      );

      IntersectionType type = classifyIntersection(segmentStart, segmentEnd, polygon, i, uc);
      intersections.add(new LinePolygonIntersection(intersection, i, tc, uc, type));
    }
  }

  /**
   * Finds all intersections between a line segment and any polygon in the set.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygonSet   the polygon set to test against (must not be null)
   * @return an unmodifiable list of intersections from all polygons, sorted by distance from segment start
   * @throws NullPointerException if any parameter is {@code null}
   */
  public static List<LinePolygonIntersection> findSegmentIntersections(
      Point segmentStart,
      Point segmentEnd,
      PolygonSet polygonSet) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygonSet, "polygonSet must not be null");

    Segment seg = new Segment(segmentStart, segmentEnd);
    BoundingBox segBounds = seg.bounds();

    if (!segBounds.overlaps(polygonSet.bounds())) {
      return Collections.emptyList();
    }

    List<LinePolygonIntersection> allIntersections = new ArrayList<>();

    for (Polygon polygon : polygonSet.polygons()) {
      allIntersections.addAll(findSegmentIntersections(segmentStart, segmentEnd, polygon));
    }

    allIntersections.sort(Comparator.comparingDouble(LinePolygonIntersection::lineParameter));
    allIntersections = removeDuplicates(allIntersections);

    return Collections.unmodifiableList(allIntersections);
  }

  /**
   * Clips a line segment against a polygon using the specified fill rule.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygon      the polygon to clip against (must not be null)
   * @param fillRule     the fill rule that determines inside/outside
   * @return an unmodifiable list of clipped sub-segments
   * @throws NullPointerException if segmentStart, segmentEnd or polygon is {@code null}
   */
  public static List<Segment> clipSegmentToPolygon(Point segmentStart, Point segmentEnd, Polygon polygon,
      FillRule fillRule) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygon, "polygon must not be null");
    return clipSegmentToPolygonSet(segmentStart, segmentEnd, new PolygonSet(polygon), fillRule);
  }

  /**
   * Clips a line segment against a polygon set using the specified fill rule.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segmentStart the segment start point (must not be null)
   * @param segmentEnd   the segment end point (must not be null)
   * @param polygonSet   the polygon set to clip against (must not be null)
   * @param fillRule     the fill rule that determines inside/outside
   * @return an unmodifiable list of clipped sub-segments
   * @throws NullPointerException if segmentStart, segmentEnd or polygonSet is {@code null}
   */
  public static List<Segment> clipSegmentToPolygonSet(
      Point segmentStart,
      Point segmentEnd,
      PolygonSet polygonSet,
      FillRule fillRule) {
    requireNonNull(segmentStart, "segmentStart");
    requireNonNull(segmentEnd, "segmentEnd");
    Objects.requireNonNull(polygonSet, "polygonSet must not be null");

    if (segmentStart.approximatelyEquals(segmentEnd)) {
      return Collections.emptyList();
    }

    Segment seg = new Segment(segmentStart, segmentEnd);
    BoundingBox segBounds = seg.bounds();

    if (!segBounds.overlaps(polygonSet.bounds())) {
      return Collections.emptyList();
    }

    List<LinePolygonIntersection> intersections = findSegmentIntersections(segmentStart, segmentEnd, polygonSet);

    // Splits [0,1] at every hit. Each piece between two consecutive cuts lies wholly inside or
    // wholly outside, so testing its midpoint is enough.
    List<Double> params = new ArrayList<>();
    params.add(0.0);
    for (LinePolygonIntersection ix : intersections) {
      params.add(ix.lineParameter());
    }
    params.add(1.0);

    params = params.stream().distinct().sorted().toList();

    List<Segment> result = new ArrayList<>();
    Segment fullSegment = new Segment(segmentStart, segmentEnd);

    for (int i = 0; i < params.size() - 1; i++) {
      double t0 = params.get(i);
      double t1 = params.get(i + 1);

      // Skips pieces too short to test reliably, such as those left by hits that differ from each
      // other or from the ends only by rounding.
      if (t1 - t0 < EPSILON) {
        continue;
      }

      double mid = (t0 + t1) / 2.0;
      Point midpoint = fullSegment.pointAt(mid);

      PointLocation location = polygonSet.contains(midpoint, fillRule);

      // ON_EDGE midpoints are kept, so a piece that runs along the boundary counts as clipped in.
      if (location == PointLocation.INSIDE || location == PointLocation.ON_EDGE) {
        Point clipStart = fullSegment.pointAt(t0);
        Point clipEnd = fullSegment.pointAt(t1);
        result.add(new Segment(clipStart, clipEnd));
      }
    }

    // Neighbouring pieces that were both inside at an interior cut, for example one made by a
    // TOUCH_VERTEX hit, are joined back into one segment.
    result = mergeAdjacentSegments(result);

    return Collections.unmodifiableList(result);
  }

  /**
   * Clips multiple segments against a polygon set.
   * Each segment is clipped independently; parallelizable.
   * Supports both straight and arc-based polygon edges.
   *
   * @param segments     the segments to clip (must not be null)
   * @param polygonSet   the polygon set to clip against (must not be null)
   * @param fillRule     the fill rule that determines inside/outside (must not be null)
   * @param strategy     the execution strategy for parallel processing (must not be null)
   * @return a list of lists of clipped sub-segments, one list per input segment
   * @throws NullPointerException if any parameter is {@code null}
   */
  public static List<List<Segment>> clipSegmentsToPolygonSet(
      List<Segment> segments,
      PolygonSet polygonSet,
      FillRule fillRule,
      ExecutionStrategy strategy) {
    Objects.requireNonNull(segments, "segments must not be null");
    Objects.requireNonNull(polygonSet, "polygonSet must not be null");
    Objects.requireNonNull(fillRule, "fillRule must not be null");
    Objects.requireNonNull(strategy, "strategy must not be null");

    return ParallelExecutor.parallelMap(
        segments,
        seg -> clipSegmentToPolygonSet(seg.start(), seg.end(), polygonSet, fillRule),
        strategy
    );
  }

  private static boolean segmentsIntersect(Point p1, Point p2, Point p3, Point p4) {
    double d1 = crossProduct(p3, p4, p1);
    double d2 = crossProduct(p3, p4, p2);
    double d3 = crossProduct(p1, p2, p3);
    double d4 = crossProduct(p1, p2, p4);

    if (straddles(d1, d2) && straddles(d3, d4)) {
      return true;
    }
    return collinearTouch(d1, d2, d3, d4, p1, p2, p3, p4);
  }

  private static boolean straddles(double da, double db) {
    return (da > EPSILON && db < -EPSILON) || (da < -EPSILON && db > EPSILON);
  }

  private static boolean collinearTouch(double d1,
      double d2,
      double d3,
      double d4,
      Point p1,
      Point p2,
      Point p3,
      Point p4) {
    return (Math.abs(d1) < EPSILON && onSegment(p3, p1, p4))
        || (Math.abs(d2) < EPSILON && onSegment(p3, p2, p4))
        || (Math.abs(d3) < EPSILON && onSegment(p1, p3, p2))
        || (Math.abs(d4) < EPSILON && onSegment(p1, p4, p2));
  }

  private static double crossProduct(Point p1, Point p2, Point p3) {
    return (p2.x() - p1.x()) * (p3.y() - p1.y()) - (p2.y() - p1.y()) * (p3.x() - p1.x());
  }

  private static boolean onSegment(Point p, Point q, Point r) {
    return q.x() <= Math.max(p.x(), r.x()) + EPSILON &&
        q.x() >= Math.min(p.x(), r.x()) - EPSILON &&
        q.y() <= Math.max(p.y(), r.y()) + EPSILON &&
        q.y() >= Math.min(p.y(), r.y()) - EPSILON;
  }

  private static void handleParallelCase(
      Point segStart,
      Point segEnd,
      Point edgeStart,
      Point edgeEnd,
      int edgeIndex,
      List<LinePolygonIntersection> intersections) {
    // Parallel but not collinear lines never meet, so only a collinear edge can add points here.
    double cross = crossProduct(segStart, segEnd, edgeStart);
    if (Math.abs(cross) > EPSILON) {
      return;
    }

    double segDx = segEnd.x() - segStart.x();
    double segDy = segEnd.y() - segStart.y();
    double segLenSq = segDx * segDx + segDy * segDy;

    if (segLenSq < EPSILON * EPSILON) {
      return;
    }

    // Projects both edge endpoints onto the segment's parameter, so the overlap is an interval of
    // t. Example: segment (0,0)-(4,0) and edge (3,0)-(6,0) give t1 = 0.75 and t2 = 1.5, clipped to
    // [0.75, 1].
    double t1 = ((edgeStart.x() - segStart.x()) * segDx +
        (edgeStart.y() - segStart.y()) * segDy) / segLenSq;
    double t2 = ((edgeEnd.x() - segStart.x()) * segDx +
        (edgeEnd.y() - segStart.y()) * segDy) / segLenSq;

    // The edge may run against the segment's direction, so the projections are ordered before the
    // overlap is taken.
    if (t1 > t2) {
      double temp = t1;
      t1 = t2;
      t2 = temp;
    }

    double overlapStart = Math.max(0.0, t1);
    double overlapEnd = Math.min(1.0, t2);

    // An overlap that touches at a single point adds nothing here; that case is left to the
    // neighbouring edges, which meet the segment at the shared vertex.
    if (overlapStart < overlapEnd - EPSILON) {
      Point p1 = new Point(
          segStart.x() + overlapStart * segDx,
          segStart.y() + overlapStart * segDy
      );
      Point p2 = new Point(
          segStart.x() + overlapEnd * segDx,
          segStart.y() + overlapEnd * segDy
      );

      // The edge parameters 0.0 and 1.0 are fixed values and do not depend on which end of the
      // edge lies at overlapStart.
      intersections.add(new LinePolygonIntersection(
          p1, edgeIndex, overlapStart, 0.0, IntersectionType.OVERLAP));
      if (!p1.approximatelyEquals(p2)) {
        intersections.add(new LinePolygonIntersection(
            p2, edgeIndex, overlapEnd, 1.0, IntersectionType.OVERLAP));
      }
    }
  }

  private static IntersectionType classifyIntersection(Point segStart, Point segEnd, Polygon polygon,
      int edgeIndex, double edgeParam) {
    // A hit within EPSILON of an edge end lies on a vertex, and whether the segment passes through
    // depends on both edges that meet there.
    if (edgeParam < EPSILON || edgeParam > 1.0 - EPSILON) {
      return classifyVertexIntersection(segStart, segEnd, polygon, edgeIndex, edgeParam);
    }
    return IntersectionType.CROSSING;
  }

  private static IntersectionType classifyVertexIntersection(Point segStart, Point segEnd, Polygon polygon,
      int edgeIndex, double edgeParam) {
    List<Point> vertices = polygon.vertices();
    int n = vertices.size();

    int vertexIndex;
    // An edge parameter near 0 means the vertex at the start of this edge, and near 1 the vertex
    // at its end, which is also the start of the next edge (wrapping to 0).
    if (edgeParam < 0.5) {
      vertexIndex = edgeIndex;
    } else {
      vertexIndex = (edgeIndex + 1) % n;
    }

    Point prevVertex = vertices.get((vertexIndex + n - 1) % n);
    Point nextVertex = vertices.get((vertexIndex + 1) % n);

    double sign1 = crossProduct(segStart, segEnd, prevVertex);
    double sign2 = crossProduct(segStart, segEnd, nextVertex);

    boolean sign1Pos = sign1 > EPSILON;
    boolean sign1Neg = sign1 < -EPSILON;
    boolean sign2Pos = sign2 > EPSILON;
    boolean sign2Neg = sign2 < -EPSILON;

    // If both neighbouring vertices are strictly on the same side of the segment's line, the
    // boundary only touches the line at this vertex. A neighbour on or near the line is counted as
    // CROSSING.
    if ((sign1Pos && sign2Pos) || (sign1Neg && sign2Neg)) {
      return IntersectionType.TOUCH_VERTEX;
    }

    return IntersectionType.CROSSING;
  }

  private static List<LinePolygonIntersection> removeDuplicates(List<LinePolygonIntersection> intersections) {
    if (intersections.size() <= 1) {
      return intersections;
    }

    List<LinePolygonIntersection> result = new ArrayList<>();
    result.add(intersections.get(0));

    for (int i = 1; i < intersections.size(); i++) {
      // The list must already be sorted by lineParameter. Only the first hit in each run closer
      // than EPSILON is kept, so a hit on a shared vertex that both adjacent edges report is kept
      // once. Hits from different polygons at the same t also collapse to one.
      if (Math.abs(intersections.get(i).lineParameter() - result.get(result.size() - 1).lineParameter()) >= EPSILON) {
        result.add(intersections.get(i));
      }
    }

    return result;
  }

  private static double projectOntoSegment(Point p, Point segStart,
      double segDx, double segDy, double segLenSq) {
    // A zero-length segment has no direction to project onto, so it maps to the start.
    if (segLenSq < EPSILON * EPSILON) {
      return 0.0;
    }

    double t = ((p.x() - segStart.x()) * segDx + (p.y() - segStart.y()) * segDy) / segLenSq;
    return Math.max(0.0, Math.min(1.0, t));
  }

  private static double parameterOnArc(Point p, Arc arc) {
    // Measures the hit's angle from the arc start in the sweep direction and divides by the sweep
    // to get a fraction. Example: start 0, sweep -π/2, hit at angle -π/4 gives 0.5.
    double angle = Math.atan2(p.y() - arc.center().y(), p.x() - arc.center().x());
    double fromStart;
    if (arc.sweepAngle() > 0) {
      fromStart = Arc.normalizeAngle(angle - arc.startAngle());
    } else {
      fromStart = Arc.normalizeAngle(arc.startAngle() - angle);
    }
    return Math.max(0.0, Math.min(1.0, fromStart / Math.abs(arc.sweepAngle())));
  }

  private static List<Segment> mergeAdjacentSegments(List<Segment> segments) {
    if (segments.size() <= 1) {
      return segments;
    }

    List<Segment> result = new ArrayList<>();
    Segment current = segments.get(0);

    for (int i = 1; i < segments.size(); i++) {
      Segment next = segments.get(i);

      // Assumes the input is ordered along the line, as the clip loop produces it; only pieces
      // that are consecutive in the list can be merged.
      if (current.end().approximatelyEquals(next.start())) {
        current = new Segment(current.start(), next.end());
      } else {
        result.add(current);
        current = next;
      }
    }

    result.add(current);
    return result;
  }
}
