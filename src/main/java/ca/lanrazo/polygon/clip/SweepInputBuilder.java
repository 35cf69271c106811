package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.List;

/**
 * Input construction for the sweep-line clipper: accepts subject and clip polygon sets,
 * builds the doubly-linked vertex rings for each polygon contour, identifies local
 * extrema and inserts arc-phantoms at circular-arc extremum positions, and populates
 * the local minima list consumed by the sweep algorithm.
 *
 * <h3>Arc Phantom Strategy</h3>
 * Circular arcs are handled via phantom vertices: virtual {@link SweepVertex} nodes
 * inserted at each arc's maximum and minimum Y positions (angles π/2 and 3π/2).
 * This splits arc edges into chains of Y-monotone pieces. Phantoms are tagged with
 * {@code ARC_VIRTUAL} and reached from the arc's start and end vertices via
 * {@code arcNextPhantom}/{@code arcPrevPhantom}, which {@code walkNext}/{@code walkPrev}
 * follow.
 *
 * <h3>Entry Points</h3>
 * Both {@link #addSubject} and {@link #addClip} delegate to {@link #addPaths} which
 * iterates over the polygon set and calls {@link #addPath} for each contour.
 */
final class SweepInputBuilder {

   /**
    * Angles are measured the usual way, so π/2 is the topmost point of the circle and 3π/2 the
    * bottommost.
    */
   private static final double ANGLE_YMAX = Math.PI / 2;
   private static final double ANGLE_YMIN = 3 * Math.PI / 2;

   private final double epsilon;
   private final List<SweepVertex> vertexList;
   private final List<SweepLocalMinima> minimaList;

   /**
    * The two lists are shared with the caller and only appended to here; every vertex and phantom
    * created is added to vertexList.
    */
   SweepInputBuilder(double epsilon, List<SweepVertex> vertexList,
         List<SweepLocalMinima> minimaList) {
      this.epsilon = epsilon;
      this.vertexList = vertexList;
      this.minimaList = minimaList;
   }

   // === Input API ===

   void addSubject(PolygonSet ps) {
      addPaths(ps, PathType.SUBJECT);
   }

   void addClip(PolygonSet ps) {
      addPaths(ps, PathType.CLIP);
   }

   private void addPaths(PolygonSet ps, PathType polytype) {
      for (Polygon polygon : ps.polygons()) {
         addPath(polygon, polytype);
      }
   }

   /**
    * Phantoms must exist before extrema are found, because findLocalExtrema walks with
    * walkNext/walkPrev and must see the arc's true Y turning points.
    */
   private void addPath(Polygon polygon, PathType polytype) {
      SweepVertex v0 = buildRing(polygon);
      if (v0 == null) {
         return;
      }
      createArcPhantoms(v0);

      findLocalExtrema(v0, polytype);
   }

   // === Vertex ring construction ===

   private SweepVertex buildRing(Polygon polygon) {
      List<Point> pts = polygon.vertices();
      int n = pts.size();
      // Fewer than two points cannot form a ring, so the contour is skipped.
      if (n < 2) {
         return null;
      }

      SweepVertex v0 = null;
      SweepVertex prevV = null;
      for (int i = 0; i < n; i++) {
         Point pt = pts.get(i);
         if (v0 == null) {
            v0 = new SweepVertex(pt, 0, null);
            vertexList.add(v0);
            prevV = v0;
         } else if (!InternalGeometry.pointsEqual(pt, prevV.pt, epsilon)) {
            SweepVertex currV = new SweepVertex(pt, 0, prevV);
            vertexList.add(currV);
            prevV.next = currV;
            prevV.edgeArc = InternalGeometry.activeArc(polygon.edgeArc(i - 1));
            prevV = currV;
         }
      }
      // A single surviving vertex means every point coincided, so there is no ring.
      if (prevV == null || prevV.prev == null) {
         return null;
      }
      // A closing point equal to the first is dropped, and that vertex's arc is not carried over;
      // otherwise the last vertex gets the closing edge's arc at n-1.
      if (InternalGeometry.pointsEqual(v0.pt, prevV.pt, epsilon)) {
         prevV = prevV.prev;
      } else {
         prevV.edgeArc = InternalGeometry.activeArc(polygon.edgeArc(n - 1));
      }
      // Close the ring
      prevV.next = v0;
      v0.prev = prevV;
      // A ring that collapsed to one self-linked vertex is rejected.
      if (prevV == prevV.next) {
         return null;
      }
      return v0;
   }

   // === Local extrema ===

   private void findLocalExtrema(SweepVertex v0, PathType polytype) {
      // Walks backwards to the first vertex off v0's Y, so the initial direction is known even
      // when v0 sits on a horizontal run.
      SweepVertex prevWalk = v0;
      do {
         prevWalk = SweepVertex.walkPrev(prevWalk);
      } while (prevWalk != v0 && Math.abs(prevWalk.pt.y() - v0.pt.y()) < epsilon);
      if (prevWalk == v0) {
         // A flat ring has no minima or maxima and adds nothing to the sweep.
         return; // All vertices at the same Y
      }
      boolean goingUp = (prevWalk.pt.y() > v0.pt.y());
      boolean goingUp0 = goingUp;
      prevWalk = v0;

      SweepVertex currV = SweepVertex.walkNext(v0);
      // Y increases upward here: a rise after a run that was marked goingUp flags the previous
      // vertex as a maximum, and a fall while !goingUp adds a minimum. Changes smaller than
      // epsilon leave the direction unchanged.
      while (currV != v0) {
         if (currV.pt.y() > prevWalk.pt.y() + epsilon && goingUp) {
            prevWalk.flags |= SweepVertex.LOCAL_MAX;
            goingUp = false;
         } else if (currV.pt.y() < prevWalk.pt.y() - epsilon && !goingUp) {
            goingUp = true;
            addLocalMin(prevWalk, polytype);
         }
         prevWalk = currV;
         currV = SweepVertex.walkNext(currV);
      }

      // The closing step back to v0 is not examined in the loop, so a direction that differs from
      // the starting one marks the last walked vertex.
      if (goingUp != goingUp0) {
         if (goingUp0) {
            addLocalMin(prevWalk, polytype);
         } else {
            prevWalk.flags |= SweepVertex.LOCAL_MAX;
         }
      }
   }

   // === Arc phantom creation ===

   /**
    * Creates arc-phantom vertices for all arc edges in a ring. A phantom is a virtual vertex
    * placed at the extremity of a circular arc (ymax or ymin). It splits the arc into
    * Y-monotone pieces.
    */
   private void createArcPhantoms(SweepVertex v0) {
      SweepVertex v = v0;
      do {
         if (v.edgeArc != null) {
            createPhantomChainForEdge(v);
         }
         // Uses ring.next, not walkNext, so only real edges are visited and phantoms created
         // during the loop are skipped.
         v = v.next;
      } while (v != v0);
   }

   /**
    * Creates phantom vertices for a single arc edge. 0, 1, or 2 phantoms are created
    * depending on whether the arc crosses ymax (π/2), ymin (3π/2), or both.
    */
   private void createPhantomChainForEdge(SweepVertex v) {
      Arc arc = v.edgeArc.toArc(v.pt, v.next.pt);
      // An arc that cannot be built for these endpoints is turned into a straight edge.
      if (arc == null) {
         v.edgeArc = null;
         return;
      }

      Point ymaxPt = extremumPhantom(arc, ANGLE_YMAX, v);
      Point yminPt = extremumPhantom(arc, ANGLE_YMIN, v);

      if (ymaxPt == null && yminPt == null) {
         return;
      }

      SweepVertex endV = v.next;

      if (ymaxPt != null && yminPt != null) {
         insertTwoPhantoms(v, endV, arc, ymaxPt, yminPt);
      } else {
         Point pt = (ymaxPt != null) ? ymaxPt : yminPt;
         linkPhantomChain(v, endV, createPhantom(pt, v.edgeArc), null);
      }
   }

   private Point extremumPhantom(Arc arc, double angle, SweepVertex v) {
      if (!arc.containsAngle(angle)) {
         return null;
      }
      Point pt = new Point(arc.center().x() + arc.radius() * Math.cos(angle),
            arc.center().y() + arc.radius() * Math.sin(angle));
      // An extremum that coincides with an endpoint is already a real vertex, so no phantom is
      // made.
      if (InternalGeometry.pointsEqual(pt, v.pt, epsilon) ||
            InternalGeometry.pointsEqual(pt, v.next.pt, epsilon)) {
         return null;
      }
      return pt;
   }

   private void insertTwoPhantoms(SweepVertex v, SweepVertex endV, Arc arc,
         Point ymaxPt, Point yminPt) {
      double startAngle = arc.startAngle();
      double sweep = arc.sweepAngle();
      // The phantoms must be ordered along the traversal direction, otherwise the chain would jump
      // back and forth.
      boolean maxFirst = arcParam(ANGLE_YMAX, startAngle, sweep)
            < arcParam(ANGLE_YMIN, startAngle, sweep);

      Point first = maxFirst ? ymaxPt : yminPt;
      Point second = maxFirst ? yminPt : ymaxPt;

      linkPhantomChain(v, endV, createPhantom(first, v.edgeArc), createPhantom(second, v.edgeArc));
   }

   private SweepVertex createPhantom(Point pt, EdgeArc edgeArc) {
      SweepVertex phantom = new SweepVertex(pt, SweepVertex.ARC_VIRTUAL, null);
      phantom.edgeArc = edgeArc;
      vertexList.add(phantom);
      return phantom;
   }

   /**
    * Links phantom vertices into a doubly-linked chain between two endpoints.
    * When {@code p2} is null (single phantom), {@code p1} serves as both
    * {@code arcNextPhantom} and {@code arcPrevPhantom} from its endpoint.
    */
   private static void linkPhantomChain(SweepVertex start, SweepVertex end,
         SweepVertex p1, SweepVertex p2) {
      if (p2 != null) {
         // Only the phantoms and the endpoints' phantom pointers change; start.next and end.prev
         // still skip the phantoms, so ring-order walks ignore them.
         p1.prev = start;
         p1.next = p2;
         p2.prev = p1;
         p2.next = end;
         start.arcNextPhantom = p1;
         end.arcPrevPhantom = p2;
      } else {
         p1.prev = start;
         p1.next = end;
         start.arcNextPhantom = p1;
         end.arcPrevPhantom = p1;
      }
   }

   /** Returns the normalized parameter of {@code angle} along the arc's sweep from
    * {@code startAngle}. Used to determine which phantom (ymax vs ymin) comes first
    * in traversal order. */
   private static double arcParam(double angle, double startAngle, double sweep) {
      // Positive sweep is counter-clockwise, negative is clockwise. Example: start 0, sweep -π:
      // ymin at 3π/2 gives π/2 and ymax gives 3π/2, so ymin comes first.
      if (sweep > 0) {
         double a = (angle - startAngle) % (2 * Math.PI);
         if (a < 0) {
            a += 2 * Math.PI;
         }
         return a;
      }
      double a = (startAngle - angle) % (2 * Math.PI);
      if (a < 0) {
         a += 2 * Math.PI;
      }
      return a;
   }

   private void addLocalMin(SweepVertex vert, PathType polytype) {
      // The same vertex can be reached twice, for example from the closing check, so a duplicate
      // minimum is not added.
      if ((vert.flags & SweepVertex.LOCAL_MIN) != 0) {
         return;
      }
      vert.flags |= SweepVertex.LOCAL_MIN;
      minimaList.add(new SweepLocalMinima(vert, polytype, false));
   }
}
