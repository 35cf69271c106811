package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Vatti-style sweep-line boolean engine. Ties the sweep pieces together: {@link SweepInputBuilder}
 * turns the subject and clip sets into vertex rings and local minima, this class sweeps scanlines
 * through them keeping the Active Edge Table ({@link SweepActive}) and the output rings
 * ({@link SweepOutRec}/{@link SweepOutPt}), and {@link SweepOutputBuilder} cleans the rings and
 * turns them back into polygons.
 *
 * <h3>Orientation</h3>
 * As in the input builder, a "local minimum" is a vertex with locally greatest y and a "local
 * maximum" one with locally least y: the sweep starts at the greatest y and moves toward smaller
 * y, so an edge's {@code bot} has the greater y and its {@code top} the smaller. Outer result
 * rings come out counterclockwise, holes clockwise.
 *
 * <h3>Arcs</h3>
 * Arc edges are split by the input builder into y-monotone pieces (phantom vertices at the arc's
 * y extrema). An active arc piece keeps its circle, so its x at any scanline and its crossings with
 * other edges are exact; output points on it carry an {@link EdgeArc} for the boundary segment that
 * follows them, and output points at phantoms are marked arc-internal.
 */
final class SweepLineClipper {

  private final double epsilon;
  private final List<SweepVertex> vertexList = new ArrayList<>();
  private final List<SweepLocalMinima> minimaList = new ArrayList<>();
  private final SweepInputBuilder input;
  private final List<SweepOutRec> outrecList = new ArrayList<>();
  private final List<SweepIntersectNode> intersectList = new ArrayList<>();
  private final List<SweepHorzSegment> horzSegList = new ArrayList<>();
  private final List<SweepHorzJoin> horzJoinList = new ArrayList<>();
  private final TreeSet<Double> scanlines = new TreeSet<>();
  /** The arc of each phantom vertex, keyed by the phantom's point object. */
  private final Map<Point, EdgeArc> phantomArcs = new IdentityHashMap<>();

  private SweepActive actives;
  private SweepActive sel;
  private int currentLocMin;
  private double currentBotY;
  private BooleanOp clipType;
  private FillRule fillRule;
  private boolean succeeded;

  SweepLineClipper(double epsilon) {
    this.epsilon = epsilon;
    this.input = new SweepInputBuilder(epsilon, vertexList, minimaList);
  }

  void addSubject(PolygonSet ps) {
    input.addSubject(ps);
  }

  void addClip(PolygonSet ps) {
    input.addClip(ps);
  }

  /** Runs the sweep for {@code op} under {@code rule} and returns the resulting polygons. */
  PolygonSet execute(BooleanOp op, FillRule rule) {
    this.clipType = op;
    this.fillRule = rule;
    snapFlatSteps();
    // This runs after snapFlatSteps because snapping replaces vertex points with new objects and
    // the map is keyed by identity. Filling it earlier would key it on objects the sweep no longer
    // uses.
    for (SweepVertex v : vertexList) {
      if ((v.flags & SweepVertex.ARC_VIRTUAL) != 0) {
        phantomArcs.put(v.pt, v.edgeArc);
      }
    }
    executeInternal();
    if (!succeeded) {
      return PolygonSet.empty();
    }
    // This runs after the horizontal joins, which clear the arcs on the links they create.
    markArcInternalPoints();
    return new PolygonSet(new SweepOutputBuilder(epsilon, outrecList).buildPaths());
  }

  // ---- Set-up ----

  /**
   * The input builder reads y changes of at most epsilon as flat when it finds the extrema; this
   * makes such steps exactly flat so that the sweep sees the same shape.
   */
  private void snapFlatSteps() {
    // Vertices are compared as objects, and each ring is walked at most once.
    Set<SweepVertex> done = Collections.newSetFromMap(new IdentityHashMap<>());
    for (SweepLocalMinima lm : minimaList) {
      SweepVertex v0 = lm.vertex;
      if (!done.add(v0)) {
        continue;
      }
      double prevOrigY = v0.pt.y();
      double prevY = v0.pt.y();
      SweepVertex curr = SweepVertex.walkNext(v0);
      // Each ring is walked once, from its first local minimum, until the walk returns to v0 or
      // reaches a vertex already taken. Each step is measured against the previous vertex's
      // original y but snapped to its new y, so a slow drift collapses. With epsilon 0.001 and ys
      // 10, 10.0005, 10.001, both later vertices become 10.
      while (curr != v0 && done.add(curr)) {
        double origY = curr.pt.y();
        double dy = origY - prevOrigY;
        if (dy != 0 && Math.abs(dy) <= epsilon) {
          curr.pt = new Point(curr.pt.x(), prevY);
        }
        prevOrigY = origY;
        prevY = curr.pt.y();
        curr = SweepVertex.walkNext(curr);
      }
    }
  }

  private void reset() {
    // Greatest y first; the sort is stable so minima at one y keep their input order.
    minimaList.sort((a, b) -> Double.compare(b.vertex.pt.y(), a.vertex.pt.y()));
    for (SweepLocalMinima lm : minimaList) {
      scanlines.add(lm.vertex.pt.y());
    }
    // currentBotY is read only after the loop has set it to a scanline.
    currentBotY = 0;
    currentLocMin = 0;
    actives = null;
    sel = null;
    succeeded = true;
  }

  private void executeInternal() {
    reset();
    // pollLast takes the greatest y, and the set holds each y once however many edges end there.
    Double y = scanlines.pollLast();
    if (y == null) {
      return;
    }
    while (succeeded) {
      insertLocalMinimaIntoAel(y);
      SweepActive ae;
      while ((ae = popHorz()) != null) {
        doHorizontal(ae);
      }
      if (!horzSegList.isEmpty()) {
        convertHorzSegsToJoins();
        horzSegList.clear();
      }
      currentBotY = y;
      y = scanlines.pollLast();
      if (y == null) {
        break;
      }
      // A split pushes y back, so a later pass sweeps the rest of the beam, and this pass uses
      // split as its top. The two hidden crossings then fall in different beams.
      double split = splitForDoubleCrossings(y);
      if (!Double.isNaN(split)) {
        scanlines.add(y);
        y = split;
      }
      // Crossings inside the beam are resolved before edges reach their tops, so that
      // doTopOfScanbeam and the horizontals see each edge's neighbours at topY.
      doIntersections(y);
      doTopOfScanbeam(y);
      while ((ae = popHorz()) != null) {
        doHorizontal(ae);
      }
    }
    // Horizontal joins relink finished rings, so they run once after the whole sweep, and only
    // when the sweep succeeded.
    if (succeeded) {
      processHorzJoins();
    }
  }

  // ---- Edge helpers ----

  private static boolean isHotEdge(SweepActive ae) {
    return ae.outrec != null;
  }

  private static boolean isFront(SweepActive ae) {
    return ae == ae.outrec.frontEdge;
  }

  private static boolean isHorizontal(SweepActive ae) {
    return ae.top.y() == ae.bot.y();
  }

  private static boolean isHeadingRightHorz(SweepActive ae) {
    return ae.dx == Double.NEGATIVE_INFINITY;
  }

  private static boolean isHeadingLeftHorz(SweepActive ae) {
    return ae.dx == Double.POSITIVE_INFINITY;
  }

  private static PathType polyType(SweepActive ae) {
    return ae.localMin.polytype;
  }

  private static boolean isSamePolyType(SweepActive ae1, SweepActive ae2) {
    return ae1.localMin.polytype == ae2.localMin.polytype;
  }

  private static SweepVertex nextVertex(SweepActive ae) {
    // A bound with windDx 1 runs forward in ring order and one with -1 runs backward;
    // prevPrevVertex walks the opposite way.
    return ae.windDx > 0 ? SweepVertex.walkNext(ae.vertexTop) : SweepVertex.walkPrev(ae.vertexTop);
  }

  private static SweepVertex prevPrevVertex(SweepActive ae) {
    return ae.windDx > 0
        ? SweepVertex.walkPrev(SweepVertex.walkPrev(ae.vertexTop))
        : SweepVertex.walkNext(SweepVertex.walkNext(ae.vertexTop));
  }

  private static boolean isMaxima(SweepVertex v) {
    return (v.flags & SweepVertex.LOCAL_MAX) != 0;
  }

  private static boolean isMaxima(SweepActive ae) {
    return isMaxima(ae.vertexTop);
  }

  private static SweepActive getMaximaPair(SweepActive ae) {
    SweepActive ae2 = ae.nextInAel;
    while (ae2 != null) {
      if (ae2.vertexTop == ae.vertexTop) {
        return ae2;
      }
      ae2 = ae2.nextInAel;
    }
    return null;
  }

  /**
   * This follows the run of vertices at the top's y. The end of the run is returned only when it
   * is a local maximum, and null otherwise.
   */
  private static SweepVertex getCurrYMaximaVertex(SweepActive ae) {
    SweepVertex result = ae.vertexTop;
    if (ae.windDx > 0) {
      while (SweepVertex.walkNext(result).pt.y() == result.pt.y()) {
        result = SweepVertex.walkNext(result);
      }
    } else {
      while (SweepVertex.walkPrev(result).pt.y() == result.pt.y()) {
        result = SweepVertex.walkPrev(result);
      }
    }
    return isMaxima(result) ? result : null;
  }

  /**
   * Sets the edge's slope and arc data for the piece from its bot vertex to its top vertex. The
   * piece runs along the input ring from {@code botVertex} when windDx is positive and toward it
   * otherwise, and the arc of a piece is held by its first vertex in ring order.
   */
  private void setEdgeGeometry(SweepActive ae, SweepVertex botVertex) {
    ae.dx = InternalGeometry.getDx(ae.bot, ae.top);
    SweepVertex first = ae.windDx > 0 ? botVertex : ae.vertexTop;
    SweepVertex last = ae.windDx > 0 ? ae.vertexTop : botVertex;
    ae.edgeArc = null;
    // Pieces at most epsilon tall are treated as straight, as is any piece whose arc toArc cannot
    // build.
    if (first.edgeArc == null || Math.abs(ae.top.y() - ae.bot.y()) <= epsilon) {
      return;
    }
    Arc arc = first.edgeArc.toArc(first.pt, last.pt);
    if (arc == null) {
      return;
    }
    ae.edgeArc = first.edgeArc;
    ae.arcCx = arc.center().x();
    ae.arcCy = arc.center().y();
    ae.arcR = arc.radius();
    // arcRightSide records which half of the circle the piece lies on; outputArc and beamXRange
    // read it.
    ae.arcRightSide = arc.midPoint().x() > ae.arcCx;
  }

  private double topX(SweepActive ae, double y) {
    return InternalGeometry.arcAwareTopX(ae, y, epsilon);
  }

  /**
   * A point giving the edge's direction as it leaves its bot: the top for a straight edge, the
   * middle of the piece for an arc, which lies on the side the arc bulges to.
   */
  private static Point directionPoint(SweepActive ae) {
    Arc arc = pieceArc(ae);
    return arc == null ? ae.top : arc.midPoint();
  }

  /** The output arc for the boundary from {@code from} to {@code to} along {@code ae}, or null. */
  private static EdgeArc outputArc(SweepActive ae, Point from, Point to) {
    if (ae == null || ae.edgeArc == null || from.y() == to.y()) {
      return null;
    }
    // Moving toward greater y is counterclockwise on the right half of the circle and clockwise
    // on the left half.
    boolean up = to.y() > from.y();
    boolean clockwise = ae.arcRightSide != up;
    return new EdgeArc(ae.edgeArc.center(), clockwise);
  }

  // ---- Winding ----

  private boolean isContributingClosed(SweepActive ae) {
    // The first switch filters on the edge's own count, and EVEN_ODD lets any count through. The
    // operation then decides from windCount2, the other type's count.
    switch (fillRule) {
      case POSITIVE:
        if (ae.windCount != 1) return false;
        break;
      case NEGATIVE:
        if (ae.windCount != -1) return false;
        break;
      case NON_ZERO:
        if (Math.abs(ae.windCount) != 1) return false;
        break;
      default:
        break;
    }
    switch (clipType) {
      case INTERSECTION:
        return switch (fillRule) {
          case POSITIVE -> ae.windCount2 > 0;
          case NEGATIVE -> ae.windCount2 < 0;
          default -> ae.windCount2 != 0;
        };
      case UNION:
        return switch (fillRule) {
          case POSITIVE -> ae.windCount2 <= 0;
          case NEGATIVE -> ae.windCount2 >= 0;
          default -> ae.windCount2 == 0;
        };
      case DIFFERENCE: {
        boolean result = switch (fillRule) {
          case POSITIVE -> ae.windCount2 <= 0;
          case NEGATIVE -> ae.windCount2 >= 0;
          default -> ae.windCount2 == 0;
        };
        // Difference keeps subject edges outside the clip and clip edges inside the subject.
        return polyType(ae) == PathType.SUBJECT ? result : !result;
      }
      case XOR:
        return true;
      default:
        return false;
    }
  }

  /**
   * An edge's wind count is the higher of the counts of the two regions it separates; adjacent
   * regions differ by one.
   */
  private void setWindCountForClosedPathEdge(SweepActive ae) {
    SweepActive ae2 = ae.prevInAel;
    PathType pt = polyType(ae);
    while (ae2 != null && polyType(ae2) != pt) {
      ae2 = ae2.prevInAel;
    }
    // With no same-type edge to the left, ae starts at its own windDx, and windCount2 is summed
    // over every other-type edge from the head of the table.
    if (ae2 == null) {
      ae.windCount = ae.windDx;
      ae2 = actives;
    } else if (fillRule == FillRule.EVEN_ODD) {
      ae.windCount = ae.windDx;
      ae.windCount2 = ae2.windCount2;
      ae2 = ae2.nextInAel;
    } else {
      // Example: ae2 has count 2 and windDx 1, so ae is inside it. An ae with windDx -1 keeps 2,
      // and one with windDx 1 gets 3.
      if (ae2.windCount * ae2.windDx < 0) {
        // Opposite directions, so ae is outside ae2.
        if (Math.abs(ae2.windCount) > 1) {
          ae.windCount = ae2.windDx * ae.windDx < 0 ? ae2.windCount : ae2.windCount + ae.windDx;
        } else {
          ae.windCount = ae.windDx;
        }
      } else {
        // ae is inside ae2.
        ae.windCount = ae2.windDx * ae.windDx < 0 ? ae2.windCount : ae2.windCount + ae.windDx;
      }
      ae.windCount2 = ae2.windCount2;
      ae2 = ae2.nextInAel;
    }
    if (fillRule == FillRule.EVEN_ODD) {
      while (ae2 != ae) {
        if (polyType(ae2) != pt) {
          ae.windCount2 = ae.windCount2 == 0 ? 1 : 0;
        }
        ae2 = ae2.nextInAel;
      }
    } else {
      while (ae2 != ae) {
        if (polyType(ae2) != pt) {
          ae.windCount2 += ae2.windDx;
        }
        ae2 = ae2.nextInAel;
      }
    }
  }

  // ---- Active Edge Table ----

  private boolean isValidAelOrder(SweepActive resident, SweepActive newcomer) {
    // Positions within epsilon are ties, so rounding noise cannot decide the order.
    if (Math.abs(newcomer.curX - resident.curX) > epsilon) {
      return newcomer.curX > resident.curX;
    }
    if (resident.edgeArc != null || newcomer.edgeArc != null) {
      // Curves leaving one point (tangent arcs included) are ordered by where they are just below.
      int c = compareJustAbove(newcomer, resident, newcomer.bot.y());
      if (c != 0) {
        return c > 0;
      }
    }
    // The turning direction of resident.top, newcomer.bot, newcomer.top decides.
    double d = InternalGeometry.crossProduct(resident.top, newcomer.bot, directionPoint(newcomer));
    if (d != 0) {
      return d < 0;
    }
    // The edges are collinear here.
    if (!isMaxima(resident) && resident.top.y() > newcomer.top.y()) {
      return InternalGeometry.crossProduct(newcomer.bot, resident.top, nextVertex(resident).pt) <= 0;
    }
    if (!isMaxima(newcomer) && newcomer.top.y() > resident.top.y()) {
      return InternalGeometry.crossProduct(newcomer.bot, newcomer.top, nextVertex(newcomer).pt) >= 0;
    }
    double y = newcomer.bot.y();
    boolean newcomerIsLeft = newcomer.isLeftBound;
    // If the resident did not start at this scanline, a left bound goes after it and a right bound
    // before it.
    if (resident.bot.y() != y || resident.localMin.vertex.pt.y() != y) {
      return newcomer.isLeftBound;
    }
    // The resident was inserted at this scanline too.
    if (resident.isLeftBound != newcomerIsLeft) {
      return newcomerIsLeft;
    }
    if (InternalGeometry.crossProduct(prevPrevVertex(resident).pt, resident.bot, resident.top) == 0) {
      return true;
    }
    // Compare the turning direction of the alternate bounds.
    return (InternalGeometry.crossProduct(prevPrevVertex(resident).pt, newcomer.bot,
        prevPrevVertex(newcomer).pt) > 0) == newcomerIsLeft;
  }

  private void insertLeftEdge(SweepActive ae) {
    if (actives == null) {
      ae.prevInAel = null;
      ae.nextInAel = null;
      actives = ae;
    } else if (!isValidAelOrder(actives, ae)) {
      ae.prevInAel = null;
      ae.nextInAel = actives;
      actives.prevInAel = ae;
      actives = ae;
    } else {
      SweepActive ae2 = actives;
      while (ae2.nextInAel != null && isValidAelOrder(ae2.nextInAel, ae)) {
        ae2 = ae2.nextInAel;
      }
      // Joined edges are not separated.
      if (ae2.joinWith == SweepActive.JoinWith.RIGHT) {
        ae2 = ae2.nextInAel;
      }
      ae.nextInAel = ae2.nextInAel;
      if (ae2.nextInAel != null) {
        ae2.nextInAel.prevInAel = ae;
      }
      ae.prevInAel = ae2;
      ae2.nextInAel = ae;
    }
  }

  private static void insertRightEdge(SweepActive ae, SweepActive ae2) {
    ae2.nextInAel = ae.nextInAel;
    if (ae.nextInAel != null) {
      ae.nextInAel.prevInAel = ae2;
    }
    ae2.prevInAel = ae;
    ae.nextInAel = ae2;
  }

  private SweepActive newBound(SweepLocalMinima lm, int windDx) {
    SweepActive ae = new SweepActive();
    ae.bot = lm.vertex.pt;
    ae.curX = lm.vertex.pt.x();
    ae.windDx = windDx;
    ae.vertexTop = windDx > 0 ? SweepVertex.walkNext(lm.vertex) : SweepVertex.walkPrev(lm.vertex);
    ae.top = ae.vertexTop.pt;
    ae.localMin = lm;
    setEdgeGeometry(ae, lm.vertex);
    return ae;
  }

  private void insertLocalMinimaIntoAel(double botY) {
    while (currentLocMin < minimaList.size() && minimaList.get(currentLocMin).vertex.pt.y() == botY) {
      SweepLocalMinima lm = minimaList.get(currentLocMin++);
      SweepActive leftBound = newBound(lm, -1);
      SweepActive rightBound = newBound(lm, 1);
      // leftBound starts as the descending bound; swap when it does not lie left of rightBound.
      boolean swap;
      if (isHorizontal(leftBound)) {
        swap = isHeadingRightHorz(leftBound);
      } else if (isHorizontal(rightBound)) {
        swap = isHeadingLeftHorz(rightBound);
      } else {
        // Arc pieces are compared by their x just past the minimum, because an arc's chord slope
        // is not its direction at the vertex.
        swap = leftBound.edgeArc != null || rightBound.edgeArc != null
            ? compareJustAbove(leftBound, rightBound, lm.vertex.pt.y()) > 0
            : leftBound.dx < rightBound.dx;
      }
      if (swap) {
        SweepActive t = leftBound;
        leftBound = rightBound;
        rightBound = t;
      }
      leftBound.isLeftBound = true;
      insertLeftEdge(leftBound);
      setWindCountForClosedPathEdge(leftBound);
      boolean contributing = isContributingClosed(leftBound);

      // Both bounds of one minimum separate the same regions, so the right bound copies the left
      // bound's counts.
      rightBound.windCount = leftBound.windCount;
      rightBound.windCount2 = leftBound.windCount2;
      insertRightEdge(leftBound, rightBound);
      if (contributing) {
        addLocalMinPoly(leftBound, rightBound, leftBound.bot, true);
        if (!isHorizontal(leftBound)) {
          checkJoinLeft(leftBound, leftBound.bot, false);
        }
      }
      // The right bound was placed directly after the left one. It now moves right past every edge
      // it belongs right of, crossing each at the minimum.
      while (rightBound.nextInAel != null && isValidAelOrder(rightBound.nextInAel, rightBound)) {
        intersectEdges(rightBound, rightBound.nextInAel, rightBound.bot);
        swapPositionsInAel(rightBound, rightBound.nextInAel);
      }
      // Horizontal bounds go on the sel stack and are handled by doHorizontal at this y.
      if (isHorizontal(rightBound)) {
        pushHorz(rightBound);
      } else {
        checkJoinRight(rightBound, rightBound.bot, false);
        // The top's y becomes a scanline, so the sweep stops where this edge ends.
        scanlines.add(rightBound.top.y());
      }
      if (isHorizontal(leftBound)) {
        pushHorz(leftBound);
      } else {
        scanlines.add(leftBound.top.y());
      }
    }
  }

  /**
   * Compares the x of two edges a little past {@code y} in the sweep direction (toward smaller y):
   * positive when {@code a} lies right of {@code b}, 0 when they cannot be told apart.
   */
  private int compareJustAbove(SweepActive a, SweepActive b, double y) {
    // The probe lies a thousandth of the shorter edge's height past y. For example, y 10 with tops
    // at 6 and 8 gives h 2 and a probe at 9.998. A NaN or non-positive h gives 0.
    double h = Math.min(y - a.top.y(), y - b.top.y());
    if (!(h > 0)) {
      return 0;
    }
    double probe = y - h * 1e-3;
    double d = topX(a, probe) - topX(b, probe);
    return Math.abs(d) <= 1e-12 ? 0 : (d > 0 ? 1 : -1);
  }

  private void pushHorz(SweepActive ae) {
    ae.nextInSel = sel;
    sel = ae;
  }

  private SweepActive popHorz() {
    SweepActive ae = sel;
    if (ae != null) {
      sel = ae.nextInSel;
    }
    return ae;
  }

  private void deleteFromAel(SweepActive ae) {
    SweepActive prev = ae.prevInAel;
    SweepActive next = ae.nextInAel;
    if (prev == null && next == null && ae != actives) {
      return; // already deleted
    }
    if (prev != null) {
      prev.nextInAel = next;
    } else {
      actives = next;
    }
    if (next != null) {
      next.prevInAel = prev;
    }
  }

  private void swapPositionsInAel(SweepActive ae1, SweepActive ae2) {
    // ae1 must be immediately left of ae2.
    SweepActive next = ae2.nextInAel;
    if (next != null) {
      next.prevInAel = ae1;
    }
    SweepActive prev = ae1.prevInAel;
    if (prev != null) {
      prev.nextInAel = ae2;
    }
    ae2.prevInAel = prev;
    ae2.nextInAel = ae1;
    ae1.prevInAel = ae2;
    ae1.nextInAel = next;
    if (ae2.prevInAel == null) {
      actives = ae2;
    }
  }

  private void updateEdgeIntoAel(SweepActive ae) {
    SweepVertex botVertex = ae.vertexTop;
    ae.bot = ae.top;
    ae.vertexTop = nextVertex(ae);
    ae.top = ae.vertexTop.pt;
    ae.curX = ae.bot.x();
    setEdgeGeometry(ae, botVertex);
    // The pair is split at the shared vertex, because the new piece may leave its partner's line.
    if (isJoined(ae)) {
      split(ae, ae.bot);
    }
    // Horizontals are trimmed to the end of their run and left for doHorizontal, and they get no
    // scanline.
    if (isHorizontal(ae)) {
      trimHorz(ae);
      return;
    }
    scanlines.add(ae.top.y());
    checkJoinLeft(ae, ae.bot, false);
    checkJoinRight(ae, ae.bot, true);
  }

  // ---- Output rings ----

  private SweepOutRec newOutRec() {
    SweepOutRec result = new SweepOutRec();
    result.idx = outrecList.size();
    outrecList.add(result);
    return result;
  }

  private static SweepActive getPrevHotEdge(SweepActive ae) {
    SweepActive prev = ae.prevInAel;
    while (prev != null && !isHotEdge(prev)) {
      prev = prev.prevInAel;
    }
    return prev;
  }

  private static boolean outrecIsAscending(SweepActive hotEdge) {
    return hotEdge == hotEdge.outrec.frontEdge;
  }

  private static void setSides(SweepOutRec outrec, SweepActive startEdge, SweepActive endEdge) {
    outrec.frontEdge = startEdge;
    outrec.backEdge = endEdge;
  }

  private void addLocalMinPoly(SweepActive ae1, SweepActive ae2, Point pt, boolean isNew) {
    SweepOutRec outrec = newOutRec();
    ae1.outrec = outrec;
    ae2.outrec = outrec;
    SweepActive prevHotEdge = getPrevHotEdge(ae1);
    if (prevHotEdge != null) {
      // The nearest hot edge to the left gives the enclosing ring. Whether that edge is its ring's
      // front, together with isNew, decides which new edge becomes the front.
      outrec.owner = prevHotEdge.outrec;
      if (outrecIsAscending(prevHotEdge) == isNew) {
        setSides(outrec, ae2, ae1);
      } else {
        setSides(outrec, ae1, ae2);
      }
    } else {
      outrec.owner = null;
      if (isNew) {
        setSides(outrec, ae1, ae2);
      } else {
        setSides(outrec, ae2, ae1);
      }
    }
    outrec.pts = new SweepOutPt(pt, outrec);
  }

  private void addLocalMaxPoly(SweepActive ae1, SweepActive ae2, Point pt) {
    if (isJoined(ae1)) {
      split(ae1, pt);
    }
    if (isJoined(ae2)) {
      split(ae2, pt);
    }
    // Two edges on the same side of their rings cannot close a maximum. The sweep is marked
    // failed, and execute then returns an empty set.
    if (isFront(ae1) == isFront(ae2)) {
      succeeded = false;
      return;
    }
    SweepOutPt result = addOutPt(ae1, pt);
    if (ae1.outrec == ae2.outrec) {
      SweepOutRec outrec = ae1.outrec;
      // The point closes the ring; the boundary leaving it runs back down the other edge.
      if (isFront(ae1)) {
        result.edgeArc = outputArc(ae2, result.pt, result.next.pt);
      } else {
        result.prev.edgeArc = outputArc(ae2, result.prev.pt, result.pt);
      }
      outrec.pts = result;
      uncoupleOutRec(ae1);
    } else if (ae1.outrec.idx < ae2.outrec.idx) {
      joinOutrecPaths(ae1, ae2, ae1);
    } else {
      joinOutrecPaths(ae2, ae1, ae1);
    }
  }

  private static void uncoupleOutRec(SweepActive ae) {
    SweepOutRec outrec = ae.outrec;
    if (outrec == null) {
      return;
    }
    outrec.frontEdge.outrec = null;
    outrec.backEdge.outrec = null;
    outrec.frontEdge = null;
    outrec.backEdge = null;
  }

  /**
   * Joins ae2's ring onto ae1's and empties ae2's record. {@code added} is the edge whose ring
   * just got the join point, or null when none was added; the one new link that is boundary runs
   * from the join point along the other edge, or to it along the other edge.
   */
  private static void joinOutrecPaths(SweepActive ae1, SweepActive ae2, SweepActive added) {
    SweepActive along = added == null ? null : (added == ae1 ? ae2 : ae1);
    SweepOutPt p1Start = ae1.outrec.pts;
    SweepOutPt p2Start = ae2.outrec.pts;
    SweepOutPt p1End = p1Start.next;
    SweepOutPt p2End = p2Start.next;
    if (isFront(ae1)) {
      p2End.prev = p1Start;
      p1Start.next = p2End;
      p2Start.next = p1End;
      p1End.prev = p2Start;
      p1Start.edgeArc = outputArc(along, p1Start.pt, p2End.pt);
      p2Start.edgeArc = null;
      ae1.outrec.pts = p2Start;
      ae1.outrec.frontEdge = ae2.outrec.frontEdge;
      if (ae1.outrec.frontEdge != null) {
        ae1.outrec.frontEdge.outrec = ae1.outrec;
      }
    } else {
      p1End.prev = p2Start;
      p2Start.next = p1End;
      p1Start.next = p2End;
      p2End.prev = p1Start;
      p2Start.edgeArc = outputArc(along, p2Start.pt, p1End.pt);
      p1Start.edgeArc = null;
      ae1.outrec.backEdge = ae2.outrec.backEdge;
      if (ae1.outrec.backEdge != null) {
        ae1.outrec.backEdge.outrec = ae1.outrec;
      }
    }
    ae2.outrec.frontEdge = null;
    ae2.outrec.backEdge = null;
    ae2.outrec.pts = null;
    // The emptied record points to the survivor, so getRealOutRec resolves points still tagged
    // with it.
    ae2.outrec.owner = ae1.outrec;
    ae1.outrec = null;
    ae2.outrec = null;
  }

  /**
   * Adds {@code pt} at the end of the ring that {@code ae} builds. The ring runs front point,
   * then back point; a front addition is linked after the old front, a back addition before the
   * old back, and the new link along {@code ae} gets the edge's arc.
   */
  private SweepOutPt addOutPt(SweepActive ae, Point pt) {
    SweepOutRec outrec = ae.outrec;
    boolean toFront = isFront(ae);
    SweepOutPt opFront = outrec.pts;
    SweepOutPt opBack = opFront.next;
    // A point within epsilon of the current end is not added again; the existing end point is
    // returned instead.
    if (toFront && InternalGeometry.pointsEqual(pt, opFront.pt, epsilon)) {
      return opFront;
    } else if (!toFront && InternalGeometry.pointsEqual(pt, opBack.pt, epsilon)) {
      return opBack;
    }
    SweepOutPt newOp = new SweepOutPt(pt, outrec);
    opBack.prev = newOp;
    newOp.prev = opFront;
    newOp.next = opBack;
    opFront.next = newOp;
    if (toFront) {
      opFront.edgeArc = outputArc(ae, opFront.pt, pt);
      outrec.pts = newOp;
    } else {
      newOp.edgeArc = outputArc(ae, pt, opBack.pt);
    }
    return newOp;
  }

  private static void swapOutrecs(SweepActive ae1, SweepActive ae2) {
    SweepOutRec or1 = ae1.outrec;
    SweepOutRec or2 = ae2.outrec;
    // When both edges are on one ring, only its front and back swap.
    if (or1 == or2) {
      SweepActive ae = or1.frontEdge;
      or1.frontEdge = or1.backEdge;
      or1.backEdge = ae;
      return;
    }
    if (or1 != null) {
      if (ae1 == or1.frontEdge) {
        or1.frontEdge = ae2;
      } else {
        or1.backEdge = ae2;
      }
    }
    if (or2 != null) {
      if (ae2 == or2.frontEdge) {
        or2.frontEdge = ae1;
      } else {
        or2.backEdge = ae1;
      }
    }
    ae1.outrec = or2;
    ae2.outrec = or1;
  }

  private static SweepOutRec getRealOutRec(SweepOutRec outrec) {
    while (outrec != null && outrec.pts == null) {
      outrec = outrec.owner;
    }
    return outrec;
  }

  // ---- Intersections ----

  private void intersectEdges(SweepActive ae1, SweepActive ae2, Point pt) {
    if (isJoined(ae1)) {
      split(ae1, pt);
    }
    if (isJoined(ae2)) {
      split(ae2, pt);
    }
    // Update the winding counts.
    int oldE1WindCount;
    int oldE2WindCount;
    if (ae1.localMin.polytype == ae2.localMin.polytype) {
      if (fillRule == FillRule.EVEN_ODD) {
        oldE1WindCount = ae1.windCount;
        ae1.windCount = ae2.windCount;
        ae2.windCount = oldE1WindCount;
      } else {
        // A step that would reach 0 flips the sign instead, so a count never becomes 0. For
        // example, windCount -1 crossed by windDx 1 becomes 1.
        if (ae1.windCount + ae2.windDx == 0) {
          ae1.windCount = -ae1.windCount;
        } else {
          ae1.windCount += ae2.windDx;
        }
        if (ae2.windCount - ae1.windDx == 0) {
          ae2.windCount = -ae2.windCount;
        } else {
          ae2.windCount -= ae1.windDx;
        }
      }
    } else {
      if (fillRule != FillRule.EVEN_ODD) {
        ae1.windCount2 += ae2.windDx;
        ae2.windCount2 -= ae1.windDx;
      } else {
        ae1.windCount2 = ae1.windCount2 == 0 ? 1 : 0;
        ae2.windCount2 = ae2.windCount2 == 0 ? 1 : 0;
      }
    }
    // From here, oldE1WindCount and oldE2WindCount hold the updated counts, read per fill rule:
    // signed for POSITIVE, negated for NEGATIVE, absolute otherwise.
    switch (fillRule) {
      case POSITIVE:
        oldE1WindCount = ae1.windCount;
        oldE2WindCount = ae2.windCount;
        break;
      case NEGATIVE:
        oldE1WindCount = -ae1.windCount;
        oldE2WindCount = -ae2.windCount;
        break;
      default:
        oldE1WindCount = Math.abs(ae1.windCount);
        oldE2WindCount = Math.abs(ae2.windCount);
        break;
    }
    boolean e1WindCountIs0or1 = oldE1WindCount == 0 || oldE1WindCount == 1;
    boolean e2WindCountIs0or1 = oldE2WindCount == 0 || oldE2WindCount == 1;
    // A cold edge whose count is not 0 or 1 can neither start output here nor give a hot edge a
    // point.
    if ((!isHotEdge(ae1) && !e1WindCountIs0or1) || (!isHotEdge(ae2) && !e2WindCountIs0or1)) {
      return;
    }

    if (isHotEdge(ae1) && isHotEdge(ae2)) {
      if (!e1WindCountIs0or1 || !e2WindCountIs0or1
          || (ae1.localMin.polytype != ae2.localMin.polytype && clipType != BooleanOp.XOR)) {
        addLocalMaxPoly(ae1, ae2, pt);
      } else if (isFront(ae1) || ae1.outrec == ae2.outrec) {
        // Polygons that touch only at a common vertex are split there.
        addLocalMaxPoly(ae1, ae2, pt);
        addLocalMinPoly(ae1, ae2, pt, false);
      } else {
        addOutPt(ae1, pt);
        addOutPt(ae2, pt);
        swapOutrecs(ae1, ae2);
      }
    } else if (isHotEdge(ae1)) {
      // The hot edge's ring passes over to the other edge, which bounds it from here on.
      addOutPt(ae1, pt);
      swapOutrecs(ae1, ae2);
    } else if (isHotEdge(ae2)) {
      addOutPt(ae2, pt);
      swapOutrecs(ae1, ae2);
    } else {
      int e1Wc2;
      int e2Wc2;
      switch (fillRule) {
        case POSITIVE:
          e1Wc2 = ae1.windCount2;
          e2Wc2 = ae2.windCount2;
          break;
        case NEGATIVE:
          e1Wc2 = -ae1.windCount2;
          e2Wc2 = -ae2.windCount2;
          break;
        default:
          e1Wc2 = Math.abs(ae1.windCount2);
          e2Wc2 = Math.abs(ae2.windCount2);
          break;
      }
      // Edges of different types always start a ring here; both counts are already known to be 0
      // or 1.
      if (!isSamePolyType(ae1, ae2)) {
        addLocalMinPoly(ae1, ae2, pt, false);
      } else if (oldE1WindCount == 1 && oldE2WindCount == 1) {
        switch (clipType) {
          case UNION:
            if (e1Wc2 > 0 && e2Wc2 > 0) {
              return;
            }
            addLocalMinPoly(ae1, ae2, pt, false);
            break;
          case DIFFERENCE:
            if ((polyType(ae1) == PathType.CLIP && e1Wc2 > 0 && e2Wc2 > 0)
                || (polyType(ae1) == PathType.SUBJECT && e1Wc2 <= 0 && e2Wc2 <= 0)) {
              addLocalMinPoly(ae1, ae2, pt, false);
            }
            break;
          case XOR:
            addLocalMinPoly(ae1, ae2, pt, false);
            break;
          default: // INTERSECTION
            if (e1Wc2 <= 0 || e2Wc2 <= 0) {
              return;
            }
            addLocalMinPoly(ae1, ae2, pt, false);
            break;
        }
      }
    }
  }

  private void doIntersections(double topY) {
    if (buildIntersectList(topY)) {
      processIntersectList();
      intersectList.clear();
    }
  }

  private void adjustCurrXAndCopyToSel(double topY) {
    SweepActive ae = actives;
    sel = ae;
    while (ae != null) {
      ae.prevInSel = ae.prevInAel;
      ae.nextInSel = ae.nextInAel;
      ae.jump = ae.nextInSel;
      // A left-joined edge takes its partner's x, so the joined pair never looks like a crossing.
      if (ae.joinWith == SweepActive.JoinWith.LEFT) {
        ae.curX = ae.prevInAel.curX;
      } else {
        ae.curX = topX(ae, topY);
      }
      ae = ae.nextInAel;
    }
  }

  private void addNewIntersectNode(SweepActive ae1, SweepActive ae2, double topY) {
    Point ip = null;
    if (ae1.edgeArc != null || ae2.edgeArc != null) {
      ip = arcIntersectPoint(ae1, ae2, topY);
    } else {
      double[] xy = new double[2];
      if (InternalGeometry.getIntersectPoint(ae1.bot, ae1.top, ae2.bot, ae2.top, xy, Double.MIN_VALUE)) {
        ip = new Point(xy[0], xy[1]);
      }
    }
    if (ip == null) {
      // When no crossing was computed, ae1's x at the top of the beam is used.
      ip = new Point(ae1.curX, topY);
    }
    if (ip.y() > currentBotY || ip.y() < topY) {
      // Rounding put the crossing outside the scanbeam: pull it back onto the steeper edge.
      double y = ip.y() < topY ? topY : currentBotY;
      double x = Math.abs(ae1.dx) < Math.abs(ae2.dx) ? topX(ae1, y) : topX(ae2, y);
      ip = new Point(x, y);
    }
    intersectList.add(new SweepIntersectNode(ip, ae1, ae2));
  }

  /** The crossing of two edges, at least one an arc piece, inside the current scanbeam. */
  private Point arcIntersectPoint(SweepActive ae1, SweepActive ae2, double topY) {
    List<Point> candidates;
    Arc a1 = pieceArc(ae1);
    Arc a2 = pieceArc(ae2);
    if (a1 != null && a2 != null) {
      candidates = ArcIntersection.arcArc(a1, a2);
    } else if (a1 != null) {
      candidates = ArcIntersection.arcSegment(a1, ae2.bot, ae2.top);
    } else if (a2 != null) {
      candidates = ArcIntersection.arcSegment(a2, ae1.bot, ae1.top);
    } else {
      return null;
    }
    Point best = null;
    for (Point p : candidates) {
      // Of the closed-form hits inside the beam (with epsilon slack), the one with the greatest y
      // is kept, because the sweep meets it first.
      if (p.y() <= currentBotY + epsilon && p.y() >= topY - epsilon && (best == null || p.y() > best.y())) {
        best = p;
      }
    }
    return best != null ? best : bisectCrossing(ae1, ae2, topY);
  }

  /**
   * The crossing of two edges that swap order in the scanbeam, found by bisecting the sign
   * change of their x difference; used when the closed-form hits miss the beam, as happens when
   * the edges cross right at a vertex.
   */
  private Point bisectCrossing(SweepActive ae1, SweepActive ae2, double topY) {
    double lo = topY;
    double hi = currentBotY;
    // Bisection keeps ae1 left of ae2 at hi and right of it at lo. If ae1 is already right of ae2,
    // or level with it, at the beam bottom, the bottom is the crossing.
    if (topX(ae1, hi) - topX(ae2, hi) >= 0) {
      return new Point((topX(ae1, hi) + topX(ae2, hi)) / 2, hi);
    }
    // Sixty halvings divide the beam height by about 1.15e18. The loop also stops once hi and lo
    // meet.
    for (int i = 0; i < 60 && hi - lo > 0; i++) {
      double mid = (lo + hi) / 2;
      if (topX(ae1, mid) - topX(ae2, mid) > 0) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    return new Point((topX(ae1, hi) + topX(ae2, hi)) / 2, hi);
  }

  /** The arc piece of an active edge, traversed from bot to top, or null for straight edges. */
  private static Arc pieceArc(SweepActive ae) {
    if (ae.edgeArc == null) {
      return null;
    }
    EdgeArc ea = outputArc(ae, ae.bot, ae.top);
    return ea == null ? null : ea.toArc(ae.bot, ae.top);
  }

  /**
   * An arc piece can cross another edge twice inside one scanbeam, which leaves their order at the
   * top unchanged and so hides both crossings. Returns a y between two such crossings, at which
   * the scanbeam is split, or NaN when there are none.
   */
  private double splitForDoubleCrossings(double topY) {
    boolean anyArc = false;
    int n = 0;
    for (SweepActive a = actives; a != null; a = a.nextInAel) {
      // Double crossings need an arc piece, so with none the beam is left whole.
      anyArc |= a.edgeArc != null;
      n++;
    }
    if (!anyArc) {
      return Double.NaN;
    }
    // Sweep and prune on the x extents the edges cover in this beam.
    SweepActive[] edges = new SweepActive[n];
    double[][] ranges = new double[n][];
    int i = 0;
    for (SweepActive a = actives; a != null; a = a.nextInAel, i++) {
      edges[i] = a;
      ranges[i] = beamXRange(a, topY);
    }
    Integer[] order = new Integer[n];
    for (i = 0; i < n; i++) {
      order[i] = i;
    }
    java.util.Arrays.sort(order, (p, q) -> Double.compare(ranges[p][0], ranges[q][0]));
    double split = Double.NaN;
    for (int oi = 0; oi < n; oi++) {
      int p = order[oi];
      // Ranges are sorted by left end, so once a later range starts more than epsilon past this
      // one's right end, every range after it does too.
      for (int oj = oi + 1; oj < n && ranges[order[oj]][0] <= ranges[p][1] + epsilon; oj++) {
        int q = order[oj];
        SweepActive a = edges[p];
        SweepActive b = edges[q];
        // This puts the arc piece in a. A pair of two straight edges is skipped, since straight
        // edges cross at most once.
        if (a.edgeArc == null) {
          SweepActive t = a;
          a = b;
          b = t;
        }
        if (a.edgeArc == null) {
          continue;
        }
        Arc arcA = pieceArc(a);
        if (arcA == null) {
          continue;
        }
        Arc arcB = pieceArc(b);
        List<Point> hits = arcB != null
            ? ArcIntersection.arcArc(arcA, arcB)
            : ArcIntersection.arcSegment(arcA, b.bot, b.top);
        if (hits.size() < 2) {
          continue;
        }
        double y1 = hits.get(0).y();
        double y2 = hits.get(1).y();
        // Both hits must lie strictly inside the beam and be more than epsilon apart.
        // Near-coincident hits count as one touch and give no split.
        if (insideBeam(y1, topY) && insideBeam(y2, topY) && Math.abs(y1 - y2) > epsilon) {
          double mid = (y1 + y2) / 2;
          // Of all pairs, the split nearest the beam bottom (greatest y) wins because the sweep
          // reaches it first. Other pairs are looked at again when the rest of the beam is
          // examined.
          if (Double.isNaN(split) || mid > split) {
            split = mid;
          }
        }
      }
    }
    return split;
  }

  private boolean insideBeam(double y, double topY) {
    return y > topY + epsilon && y < currentBotY - epsilon;
  }

  /** The x extent an edge covers between the current bottom y and {@code topY}. */
  private double[] beamXRange(SweepActive ae, double topY) {
    double x1 = ae.curX;
    double x2 = topX(ae, topY);
    double lo = Math.min(x1, x2);
    double hi = Math.max(x1, x2);
    // When the circle's centre y lies in the beam, the piece passes the circle's leftmost or
    // rightmost point, so the chord ends alone understate its x extent.
    if (ae.edgeArc != null && ae.arcCy <= currentBotY && ae.arcCy >= topY) {
      // The piece passes the circle's left or right extreme inside the beam.
      if (ae.arcRightSide) {
        hi = Math.max(hi, ae.arcCx + ae.arcR);
      } else {
        lo = Math.min(lo, ae.arcCx - ae.arcR);
      }
    }
    return new double[] {lo, hi};
  }

  private static SweepActive extractFromSel(SweepActive ae) {
    SweepActive res = ae.nextInSel;
    if (res != null) {
      res.prevInSel = ae.prevInSel;
    }
    // ae always has a predecessor here, because it is only ever extracted when it sits after left.
    ae.prevInSel.nextInSel = res;
    return res;
  }

  private static void insert1Before2InSel(SweepActive ae1, SweepActive ae2) {
    ae1.prevInSel = ae2.prevInSel;
    if (ae1.prevInSel != null) {
      ae1.prevInSel.nextInSel = ae1;
    }
    ae1.nextInSel = ae2;
    ae2.prevInSel = ae1;
  }

  /**
   * Finds every crossing in the scanbeam with a stable merge sort of the edges by their x at the
   * top, so that only adjacent edges are ever swapped.
   */
  private boolean buildIntersectList(double topY) {
    if (actives == null || actives.nextInAel == null) {
      return false;
    }
    adjustCurrXAndCopyToSel(topY);
    SweepActive left = sel;
    // This is a bottom-up merge. jump links each run's start to the next run's start, and passes
    // repeat until the first run covers the whole list.
    while (left.jump != null) {
      SweepActive prevBase = null;
      while (left != null && left.jump != null) {
        SweepActive currBase = left;
        SweepActive right = left.jump;
        SweepActive lEnd = right;
        SweepActive rEnd = right.jump;
        left.jump = rEnd;
        while (left != lEnd && right != rEnd) {
          // Differences within epsilon are rounding noise, e.g. on coincident arcs, not crossings.
          if (left.curX - right.curX > epsilon) {
            SweepActive tmp = right.prevInSel;
            for (;;) {
              // Right overtakes every edge from its left neighbour back to left. Each of those
              // pairs crosses inside the beam, so each gets a node.
              addNewIntersectNode(tmp, right, topY);
              if (tmp == left) {
                break;
              }
              tmp = tmp.prevInSel;
            }
            tmp = right;
            right = extractFromSel(tmp);
            lEnd = right;
            insert1Before2InSel(tmp, left);
            if (left == currBase) {
              currBase = tmp;
              currBase.jump = rEnd;
              if (prevBase == null) {
                sel = currBase;
              } else {
                prevBase.jump = currBase;
              }
            }
          } else {
            left = left.nextInSel;
          }
        }
        prevBase = currBase;
        left = rEnd;
      }
      left = sel;
    }
    return !intersectList.isEmpty();
  }

  private static boolean edgesAdjacentInAel(SweepIntersectNode node) {
    return node.edge1.nextInAel == node.edge2 || node.edge1.prevInAel == node.edge2;
  }

  private void processIntersectList() {
    // Crossings are taken bottom-up (greatest y first), and swapped in order where needed so
    // that each one is between edges adjacent at that moment.
    intersectList.sort((a, b) -> {
      if (a.pt.y() == b.pt.y()) {
        return Double.compare(a.pt.x(), b.pt.x());
      }
      return a.pt.y() > b.pt.y() ? -1 : 1;
    });
    for (int i = 0; i < intersectList.size(); ++i) {
      if (!edgesAdjacentInAel(intersectList.get(i))) {
        int j = i + 1;
        // A later node whose edges are adjacent right now is moved forward, so every
        // swapPositionsInAel call is between neighbours.
        while (!edgesAdjacentInAel(intersectList.get(j))) {
          j++;
        }
        Collections.swap(intersectList, i, j);
      }
      SweepIntersectNode node = intersectList.get(i);
      intersectEdges(node.edge1, node.edge2, node.pt);
      swapPositionsInAel(node.edge1, node.edge2);
      // Both edges now sit at the crossing, with edge2 on the left, before joins with their new
      // neighbours are tested.
      node.edge1.curX = node.pt.x();
      node.edge2.curX = node.pt.x();
      checkJoinLeft(node.edge2, node.pt, true);
      checkJoinRight(node.edge1, node.pt, true);
    }
  }

  // ---- Horizontals ----

  private void trimHorz(SweepActive horzEdge) {
    boolean wasTrimmed = false;
    Point pt = nextVertex(horzEdge).pt;
    while (pt.y() == horzEdge.top.y()) {
      // 180-degree spikes are always trimmed in closed paths.
      horzEdge.vertexTop = nextVertex(horzEdge);
      horzEdge.top = pt;
      wasTrimmed = true;
      if (isMaxima(horzEdge)) {
        break;
      }
      pt = nextVertex(horzEdge).pt;
    }
    if (wasTrimmed) {
      horzEdge.dx = InternalGeometry.getDx(horzEdge.bot, horzEdge.top);
      // The trimmed edge spans several vertices and is treated as straight.
      horzEdge.edgeArc = null;
    }
  }

  private void addToHorzSegList(SweepOutPt op) {
    horzSegList.add(new SweepHorzSegment(op));
  }

  private static SweepOutPt getLastOp(SweepActive hotEdge) {
    SweepOutRec outrec = hotEdge.outrec;
    // A front edge's latest point is pts, and a back edge's is pts.next.
    return hotEdge == outrec.frontEdge ? outrec.pts : outrec.pts.next;
  }

  /**
   * Processes a horizontal edge: it crosses every edge between its ends at the current y, then
   * is promoted to the next edge of its bound (or closes a maximum).
   */
  private void doHorizontal(SweepActive horz) {
    double y = horz.bot.y();
    SweepVertex vertexMax = getCurrYMaximaVertex(horz);
    double[] lr = new double[2];
    boolean isLeftToRight = resetHorzDirection(horz, vertexMax, lr);
    if (isHotEdge(horz)) {
      SweepOutPt op = addOutPt(horz, new Point(horz.curX, y));
      addToHorzSegList(op);
    }
    for (;;) {
      SweepActive ae = isLeftToRight ? horz.nextInAel : horz.prevInAel;
      while (ae != null) {
        // When the horizontal reaches its maximum pair, a hot horizontal first walks the rest of
        // its run, adding each vertex, and then closes the ring at the last one.
        if (ae.vertexTop == vertexMax) {
          if (isHotEdge(horz) && isJoined(ae)) {
            split(ae, ae.top);
          }
          if (isHotEdge(horz)) {
            while (horz.vertexTop != vertexMax) {
              addOutPt(horz, horz.top);
              updateEdgeIntoAel(horz);
            }
            if (isLeftToRight) {
              addLocalMaxPoly(horz, ae, horz.top);
            } else {
              addLocalMaxPoly(ae, horz, horz.top);
            }
          }
          deleteFromAel(ae);
          deleteFromAel(horz);
          return;
        }
        // A horizontal maximum runs on to its pair; otherwise stop past the horizontal's end.
        if (vertexMax != horz.vertexTop) {
          if ((isLeftToRight && ae.curX > lr[1]) || (!isLeftToRight && ae.curX < lr[0])) {
            break;
          }
          if (ae.curX == horz.top.x() && !isHorizontal(ae)) {
            Point pt = nextVertex(horz).pt;
            // At the horizontal's end, stop when its out-slope is steeper than ae's.
            if ((isLeftToRight && topX(ae, pt.y()) >= pt.x())
                || (!isLeftToRight && topX(ae, pt.y()) <= pt.x())) {
              break;
            }
          }
        }
        Point pt = new Point(ae.curX, y);
        if (isLeftToRight) {
          intersectEdges(horz, ae, pt);
          swapPositionsInAel(horz, ae);
          checkJoinLeft(ae, pt, false);
          horz.curX = ae.curX;
          ae = horz.nextInAel;
        } else {
          intersectEdges(ae, horz, pt);
          swapPositionsInAel(ae, horz);
          checkJoinRight(ae, pt, false);
          horz.curX = ae.curX;
          ae = horz.prevInAel;
        }
        if (isHotEdge(horz)) {
          // Each point the horizontal adds is recorded for later horizontal joins.
          addToHorzSegList(getLastOp(horz));
        }
      }
      if (nextVertex(horz).pt.y() != horz.top.y()) {
        break;
      }
      // More horizontals follow in this bound.
      if (isHotEdge(horz)) {
        addOutPt(horz, horz.top);
      }
      updateEdgeIntoAel(horz);
      isLeftToRight = resetHorzDirection(horz, vertexMax, lr);
    }
    if (isHotEdge(horz)) {
      SweepOutPt op = addOutPt(horz, horz.top);
      addToHorzSegList(op);
    }
    // Once the run has ended, the horizontal becomes the next edge of its bound.
    updateEdgeIntoAel(horz);
  }

  /** Sets lr to the horizontal's left and right x; true when it runs left to right. */
  private static boolean resetHorzDirection(SweepActive horz, SweepVertex vertexMax, double[] lr) {
    if (horz.bot.x() == horz.top.x()) {
      // The horizontal goes nowhere.
      lr[0] = horz.curX;
      lr[1] = horz.curX;
      SweepActive ae = horz.nextInAel;
      // A zero-length horizontal runs left to right only when its maximum pair lies to its right.
      while (ae != null && ae.vertexTop != vertexMax) {
        ae = ae.nextInAel;
      }
      return ae != null;
    }
    if (horz.curX < horz.top.x()) {
      lr[0] = horz.curX;
      lr[1] = horz.top.x();
      return true;
    }
    lr[0] = horz.top.x();
    lr[1] = horz.curX;
    return false;
  }

  // ---- Top of scanbeam ----

  private void doTopOfScanbeam(double y) {
    // buildIntersectList leaves sel pointing at its merged list, so it is cleared before pushHorz
    // starts an empty stack.
    sel = null; // reused to collect horizontals
    SweepActive ae = actives;
    while (ae != null) {
      // ae is never horizontal here.
      if (ae.top.y() == y) {
        ae.curX = ae.top.x();
        if (isMaxima(ae)) {
          ae = doMaxima(ae);
          continue;
        }
        // Intermediate vertex.
        if (isHotEdge(ae)) {
          addOutPt(ae, ae.top);
        }
        updateEdgeIntoAel(ae);
        if (isHorizontal(ae)) {
          pushHorz(ae);
        }
      } else {
        ae.curX = topX(ae, y);
      }
      ae = ae.nextInAel;
    }
  }

  private SweepActive doMaxima(SweepActive ae) {
    SweepActive prevE = ae.prevInAel;
    SweepActive nextE = ae.nextInAel;
    SweepActive maxPair = getMaximaPair(ae);
    if (maxPair == null) {
      return nextE; // the pair is horizontal
    }
    if (isJoined(ae)) {
      split(ae, ae.top);
    }
    if (isJoined(maxPair)) {
      split(maxPair, maxPair.top);
    }
    // Edges between the pair are crossed first.
    while (nextE != maxPair) {
      intersectEdges(ae, nextE, ae.top);
      swapPositionsInAel(ae, nextE);
      nextE = ae.nextInAel;
    }
    if (isHotEdge(ae)) {
      addLocalMaxPoly(ae, maxPair, ae.top);
    }
    deleteFromAel(ae);
    deleteFromAel(maxPair);
    // Both edges have been removed, so the walk resumes at whatever now follows prevE.
    return prevE != null ? prevE.nextInAel : actives;
  }

  // ---- Joins of touching collinear edges ----

  private static boolean isJoined(SweepActive e) {
    return e.joinWith != SweepActive.JoinWith.NONE;
  }

  private void split(SweepActive e, Point currPt) {
    if (e.joinWith == SweepActive.JoinWith.RIGHT) {
      e.joinWith = SweepActive.JoinWith.NONE;
      e.nextInAel.joinWith = SweepActive.JoinWith.NONE;
      // Splitting restarts a ring at currPt between the two edges, as a new local minimum.
      addLocalMinPoly(e, e.nextInAel, currPt, true);
    } else {
      e.joinWith = SweepActive.JoinWith.NONE;
      e.prevInAel.joinWith = SweepActive.JoinWith.NONE;
      addLocalMinPoly(e.prevInAel, e, currPt, true);
    }
  }

  private boolean joinable(SweepActive e, SweepActive other, Point pt, boolean checkCurrX) {
    if (other == null || !isHotEdge(e) || !isHotEdge(other) || isHorizontal(e) || isHorizontal(other)
        || e.edgeArc != null || other.edgeArc != null) {
      return false;
    }
    // Joins right at the top of an edge are trivial.
    if ((pt.y() < e.top.y() + epsilon || pt.y() < other.top.y() + epsilon)
        && (e.bot.y() > pt.y() || other.bot.y() > pt.y())) {
      return false;
    }
    if (checkCurrX) {
      // At a crossing, the point is tested against other's line; elsewhere, the edges' current x
      // must agree within epsilon.
      if (perpendicularDistSq(pt, other.bot, other.top) > epsilon * epsilon) {
        return false;
      }
    } else if (Math.abs(e.curX - other.curX) > epsilon) {
      return false;
    }
    return InternalGeometry.isCollinear(e.top, pt, other.top, epsilon);
  }

  private void checkJoinLeft(SweepActive e, Point pt, boolean checkCurrX) {
    SweepActive prev = e.prevInAel;
    if (!joinable(e, prev, pt, checkCurrX)) {
      return;
    }
    // Edges already on one ring close it at pt; otherwise the ring with the higher index merges
    // into the one with the lower index.
    if (e.outrec.idx == prev.outrec.idx) {
      addLocalMaxPoly(prev, e, pt);
    } else if (e.outrec.idx < prev.outrec.idx) {
      joinOutrecPaths(e, prev, null);
    } else {
      joinOutrecPaths(prev, e, null);
    }
    // The pair is marked so that a later change to either edge splits it again.
    prev.joinWith = SweepActive.JoinWith.RIGHT;
    e.joinWith = SweepActive.JoinWith.LEFT;
  }

  private void checkJoinRight(SweepActive e, Point pt, boolean checkCurrX) {
    SweepActive next = e.nextInAel;
    if (!joinable(e, next, pt, checkCurrX)) {
      return;
    }
    if (e.outrec.idx == next.outrec.idx) {
      addLocalMaxPoly(e, next, pt);
    } else if (e.outrec.idx < next.outrec.idx) {
      joinOutrecPaths(e, next, null);
    } else {
      joinOutrecPaths(next, e, null);
    }
    e.joinWith = SweepActive.JoinWith.RIGHT;
    next.joinWith = SweepActive.JoinWith.LEFT;
  }

  private static double perpendicularDistSq(Point pt, Point a, Point b) {
    double dx = b.x() - a.x();
    double dy = b.y() - a.y();
    double lenSq = dx * dx + dy * dy;
    if (lenSq == 0) {
      return pt.distanceSquaredTo(a);
    }
    // Example: pt (0,1) against a (0,0) and b (2,0) gives cross -2 and lenSq 4, so the result is
    // 1.
    double cross = (pt.x() - a.x()) * dy - (pt.y() - a.y()) * dx;
    return cross * cross / lenSq;
  }

  // ---- Horizontal joins (rings touching along horizontal runs) ----

  private static boolean setHorzSegHeadingForward(SweepHorzSegment hs, SweepOutPt opP, SweepOutPt opN) {
    if (opP.pt.x() == opN.pt.x()) {
      return false;
    }
    if (opP.pt.x() < opN.pt.x()) {
      // leftOp is the point with the smaller x, and leftToRight records whether the ring runs that
      // way along the run.
      hs.leftOp = opP;
      hs.rightOp = opN;
      hs.leftToRight = true;
    } else {
      hs.leftOp = opN;
      hs.rightOp = opP;
      hs.leftToRight = false;
    }
    return true;
  }

  private static boolean updateHorzSegment(SweepHorzSegment hs) {
    SweepOutPt op = hs.leftOp;
    SweepOutRec outrec = getRealOutRec(op.outrec);
    boolean outrecHasEdges = outrec.frontEdge != null;
    double currY = op.pt.y();
    SweepOutPt opP = op;
    SweepOutPt opN = op;
    if (outrecHasEdges) {
      SweepOutPt opA = outrec.pts;
      SweepOutPt opZ = opA.next;
      // While the ring still has active edges, its open ends pts and pts.next bound the walk, so
      // it never crosses the gap between them.
      while (opP != opZ && opP.prev.pt.y() == currY) {
        opP = opP.prev;
      }
      while (opN != opA && opN.next.pt.y() == currY) {
        opN = opN.next;
      }
    } else {
      // In a closed ring, the walk is bounded by meeting itself.
      while (opP.prev != opN && opP.prev.pt.y() == currY) {
        opP = opP.prev;
      }
      while (opN.next != opP && opN.next.pt.y() == currY) {
        opN = opN.next;
      }
    }
    // A run of zero length, or one whose left point already belongs to a segment, is dropped;
    // setting rightOp to null sorts it last.
    boolean result = setHorzSegHeadingForward(hs, opP, opN) && hs.leftOp.horz == null;
    if (result) {
      hs.leftOp.horz = hs;
    } else {
      hs.rightOp = null; // sorts last
    }
    return result;
  }

  private static SweepOutPt duplicateOp(SweepOutPt op, boolean insertAfter) {
    SweepOutPt result = new SweepOutPt(op.pt, op.outrec);
    if (insertAfter) {
      result.next = op.next;
      result.next.prev = result;
      result.prev = op;
      op.next = result;
      // The copy takes over the boundary that left op; op to its copy has no length.
      result.edgeArc = op.edgeArc;
      op.edgeArc = null;
    } else {
      // op.prev keeps its arc for the link to the copy, and the link from the copy to op has no
      // length.
      result.prev = op.prev;
      result.prev.next = result;
      result.next = op;
      op.prev = result;
    }
    return result;
  }

  private void convertHorzSegsToJoins() {
    int k = 0;
    for (SweepHorzSegment hs : horzSegList) {
      if (updateHorzSegment(hs)) {
        k++;
      }
    }
    if (k < 2) {
      return;
    }
    horzSegList.sort((hs1, hs2) -> {
      if (hs1.rightOp == null) {
        return hs2.rightOp == null ? 0 : 1;
      }
      if (hs2.rightOp == null) {
        return -1;
      }
      return Double.compare(hs1.leftOp.pt.x(), hs2.leftOp.pt.x());
    });
    // After the sort, the k valid segments lead the list in order of left x.
    for (int i = 0; i < k - 1; i++) {
      SweepHorzSegment hs1 = horzSegList.get(i);
      // Find the other segments that overlap this one with the opposite heading.
      for (int j = i + 1; j < k; j++) {
        SweepHorzSegment hs2 = horzSegList.get(j);
        if (hs2.leftOp.pt.x() >= hs1.rightOp.pt.x() || hs2.leftToRight == hs1.leftToRight
            || hs2.rightOp.pt.x() <= hs1.leftOp.pt.x()) {
          continue;
        }
        double currY = hs1.leftOp.pt.y();
        if (hs1.leftToRight) {
          // Both left points move along the run to the edge of the overlap, so the join falls
          // where the two rings touch.
          while (hs1.leftOp.next.pt.y() == currY && hs1.leftOp.next.pt.x() <= hs2.leftOp.pt.x()) {
            hs1.leftOp = hs1.leftOp.next;
          }
          while (hs2.leftOp.prev.pt.y() == currY && hs2.leftOp.prev.pt.x() <= hs1.leftOp.pt.x()) {
            hs2.leftOp = hs2.leftOp.prev;
          }
          horzJoinList.add(new SweepHorzJoin(duplicateOp(hs1.leftOp, true), duplicateOp(hs2.leftOp, false)));
        } else {
          while (hs1.leftOp.prev.pt.y() == currY && hs1.leftOp.prev.pt.x() <= hs2.leftOp.pt.x()) {
            hs1.leftOp = hs1.leftOp.prev;
          }
          while (hs2.leftOp.next.pt.y() == currY && hs2.leftOp.next.pt.x() <= hs1.leftOp.pt.x()) {
            hs2.leftOp = hs2.leftOp.next;
          }
          horzJoinList.add(new SweepHorzJoin(duplicateOp(hs2.leftOp, true), duplicateOp(hs1.leftOp, false)));
        }
      }
    }
  }

  private static void fixOutRecPts(SweepOutRec outrec) {
    SweepOutPt op = outrec.pts;
    do {
      op.outrec = outrec;
      op = op.next;
    } while (op != outrec.pts);
  }

  private void processHorzJoins() {
    for (SweepHorzJoin j : horzJoinList) {
      SweepOutRec or1 = getRealOutRec(j.op1.outrec);
      SweepOutRec or2 = getRealOutRec(j.op2.outrec);
      SweepOutPt op1b = j.op1.next;
      SweepOutPt op2b = j.op2.prev;
      // Linking op1 to op2 and op2b to op1b splits one ring into two, or merges two rings into
      // one.
      j.op1.next = j.op2;
      j.op2.prev = j.op1;
      op1b.prev = op2b;
      op2b.next = op1b;
      // Both new links run along the shared horizontal, so they are straight.
      j.op1.edgeArc = null;
      op2b.edgeArc = null;
      if (or1 == or2) {
        // The join splits the ring in two.
        or2 = newOutRec();
        or2.pts = op1b;
        fixOutRecPts(or2);
        // If or1's start point went to the new ring, op1, which stays in or1, becomes its start.
        if (or1.pts.outrec == or2) {
          or1.pts = j.op1;
          or1.pts.outrec = or1;
        }
        or2.owner = or1;
      } else {
        or2.pts = null;
        or2.owner = or1;
      }
    }
  }

  // ---- Arc-internal points ----

  /**
   * Output points on phantom vertices that have the phantom's own arc on both sides are not corners; they
   * are marked so that output extraction folds them into one arc edge.
   */
  private void markArcInternalPoints() {
    for (SweepOutRec outrec : outrecList) {
      if (outrec.pts == null) {
        continue;
      }
      SweepOutPt op = outrec.pts;
      int corners = 0;
      do {
        EdgeArc in = op.prev.edgeArc;
        EdgeArc out = op.edgeArc;
        // The lookup is by identity, so only output points made from a phantom vertex's own point
        // object match. A crossing that lands on the same coordinates does not.
        EdgeArc phantom = phantomArcs.get(op.pt);
        op.arcInternal = phantom != null && in != null && out != null
            && in.clockwise() == out.clockwise()
            && InternalGeometry.pointsEqual(in.center(), phantom.center(), epsilon)
            && InternalGeometry.pointsEqual(out.center(), phantom.center(), epsilon);
        // This counts the points that remain vertices.
        corners += op.arcInternal ? 0 : 1;
        op = op.next;
      } while (op != outrec.pts);
      if (corners < 2) {
        // A ring needs two vertices; its phantoms stay as vertices then.
        do {
          op.arcInternal = false;
          op = op.next;
        } while (op != outrec.pts);
      }
    }
  }
}
