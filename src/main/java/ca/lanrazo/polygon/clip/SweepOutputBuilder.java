package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Output construction for the sweep-line clipper: walks each SweepOutRec's doubly-linked
 * SweepOutPt ring, removes collinear and degenerate points, detects and splits self-intersecting
 * output rings, and converts the surviving point chain back into a Polygon.
 *
 * <h3>Arc Point Classification</h3>
 * The cleaning routines check for arc context before classifying a point as collinear.
 * A point whose incoming ({@code prev.edgeArc}) or outgoing ({@code edgeArc}) edge
 * carries an arc is never removed as collinear.
 */
final class SweepOutputBuilder {

   private final double epsilon;
   private final List<SweepOutRec> outrecList;

   SweepOutputBuilder(double epsilon, List<SweepOutRec> outrecList) {
      this.epsilon = epsilon;
      this.outrecList = outrecList;
   }

   // === Output API ===

   List<Polygon> buildPaths() {
      List<Polygon> result = new ArrayList<>();
      // Uses size() each pass because doSplitOp can append records during cleaning, and those are
      // processed too.
      for (int i = 0; i < outrecList.size(); i++) {
         SweepOutRec outrec = outrecList.get(i);
         if (outrec.pts == null) {
            continue;
         }
         cleanCollinear(outrec);
         if (outrec.pts == null) {
            continue;
         }
         Polygon polygon = extractPolygon(outrec);
         if (polygon != null) {
            // Only checked when assertions are enabled.
            assert polygon.arcMetadataErrors().stream()
                  .noneMatch(e -> e.contains("mismatch"))
                  : "Corrupted arc metadata in outrec " + i + ": "
                        + polygon.arcMetadataErrors();
            result.add(polygon);
         }
      }
      return result;
   }

   // === Ring → polygon conversion ===

   /**
    * Extracts a polygon from an output ring. Walks the circular list starting at {@code outrec.pts},
    * applies coincident-vertex arc deferral, and sanitizes arc data.
    */
   private Polygon extractPolygon(SweepOutRec outrec) {
      PathAccumulator acc = new PathAccumulator(epsilon);

      SweepOutPt op = outrec.pts;
      SweepOutPt start = op;
      do {
         acc.add(op);
         op = op.next;
      } while (op != start);
      acc.applyDeferredArc();

      if (acc.path.size() < 2) {
         return null;
      }

      boolean anyArcs = acc.anyArcs;
      if (anyArcs) {
         // Sanitizing can drop every arc, and then the polygon is stored without arc data.
         anyArcs = sanitizeArcs(acc.path, acc.arcs);
      }
      return new Polygon(acc.path, anyArcs ? acc.arcs : null);
   }

   /**
    * Builds the path/arcs lists from a ring walk with deduplication of coincident
    * vertices. An arc seen on an arc-internal point before any vertex has been
    * accumulated is deferred and assigned to the last vertex at the end.
    */
   private static final class PathAccumulator {
      final List<Point> path = new ArrayList<>();
      final List<EdgeArc> arcs = new ArrayList<>();
      boolean anyArcs;
      private final double epsilon;
      private Point lastPt;
      private EdgeArc deferredArc;

      PathAccumulator(double epsilon) {
         this.epsilon = epsilon;
      }

      /** Adds an OutPt to the accumulator. Arc-internal points are not emitted as
       * vertices; their arc is applied to the last accumulated vertex.
       * Deduplicates coincident vertices, collapsing arc curvature for each run
       * into the last (segment-ending) arc. */
      void add(SweepOutPt op) {
         if (!op.arcInternal) {
            // A coincident vertex replaces the previous arc, so in a run of duplicates the last
            // point's outgoing arc wins.
            if (lastPt != null && InternalGeometry.pointsEqual(op.pt, lastPt, epsilon)) {
               if (!arcs.isEmpty()) {
                  arcs.set(arcs.size() - 1, op.edgeArc);
                  anyArcs |= (op.edgeArc != null);
               }
            } else {
               path.add(op.pt);
               arcs.add(op.edgeArc);
               anyArcs |= (op.edgeArc != null);
               lastPt = op.pt;
            }
         } else if (op.edgeArc != null) {
            if (!arcs.isEmpty()) {
               arcs.set(arcs.size() - 1, op.edgeArc);
               anyArcs = true;
            } else {
               // No vertex exists yet to hold the arc, so applyDeferredArc gives it to the last
               // vertex, which owns the wrapping edge.
               deferredArc = op.edgeArc;
            }
         }
      }

      /** Applies the deferred arc (if any) to the last accumulated vertex. */
      void applyDeferredArc() {
         if (deferredArc != null && !arcs.isEmpty()) {
            arcs.set(arcs.size() - 1, deferredArc);
            anyArcs = true;
         }
      }
   }

   /**
    * Validates and corrects arc data for a polygon's edges.
    * <ol>
    *   <li>Drop arcs whose endpoints lie at clearly different distances from the center.</li>
    *   <li>Snap each remaining arc's center equidistant from its endpoints.</li>
    *   <li>Drop arcs whose midpoint sagitta is too small relative to the chord.</li>
    * </ol>
    * Linearized arcs are kept unchanged.
    *
    * @return true if any arc remains after sanitization (and should be stored)
    */
   private static boolean sanitizeArcs(List<Point> path, List<EdgeArc> arcs) {
      boolean anyArcs = false;
      int n = path.size();
      for (int i = 0; i < n; i++) {
         // The index wraps so the last vertex's arc runs to path[0].
         EdgeArc ea = sanitizeArc(arcs.get(i),
               path.get(i), path.get((i + 1) % n));
         arcs.set(i, ea);
         anyArcs |= (ea != null);
      }
      return anyArcs;
   }

   /** Returns sanitized arc, or null if the arc should be treated as linear. */
   private static EdgeArc sanitizeArc(EdgeArc ea, Point s, Point e) {
      if (ea == null || ea.linearized()) {
         return ea; // nothing to sanitize
      }
      double startR = ea.center().distanceTo(s);
      double endR = ea.center().distanceTo(e);
      double maxR = Math.max(startR, endR);
      // Radii that differ by more than 10% mean the arc does not fit these endpoints. Example:
      // radii 10 and 12 give 2/12 ≈ 0.17, so the arc is dropped.
      if (maxR > 1e-9 && Math.abs(startR - endR) / maxR > 0.10) {
         return null;
      }
      EdgeArc snapped = ea.snapCenter(s, e);
      // An arc sweeping more than half a revolution bulges by more than its radius, so it is kept.
      Arc arc = snapped.toArc(s, e);
      if (arc != null && Math.abs(arc.sweepAngle()) > Math.PI) {
         return snapped;
      }
      double chordLen = s.distanceTo(e);
      double halfChord = chordLen / 2;
      // The sagitta uses h²/(r+√(r²−h²)), which avoids cancellation. Example: r=10 and chord 2
      // give about 0.050, which is above 0.004, so the arc is kept.
      if (chordLen > 1e-9 && halfChord < maxR) {
         double sagitta = halfChord * halfChord
               / (maxR + Math.sqrt(maxR * maxR - halfChord * halfChord));
         if (sagitta < chordLen * 0.002) {
            return null;
         }
      }
      return snapped;
   }

   /** Removes collinear and degenerate points from the ring in place, then splits self-intersections. */
   private void cleanCollinear(SweepOutRec outrec) {
      SweepOutPt op = outrec.pts;
      if (isDegenerateRing(op)) {
         outrec.pts = null;
         return;
      }
      SweepOutPt startOp = op;

      while (true) {
         if (isDegenerateRing(op)) {
            outrec.pts = null;
            return;
         }
         if (isRemovableCollinear(op)) {
            if (op == outrec.pts) {
               // The head is moved first so outrec.pts never points at a removed node.
               outrec.pts = op.prev;
            }
            op = disposeOutPt(op);
            if (isDegenerateRing(op)) {
               outrec.pts = null;
               return;
            }
            // Removing a point can make its neighbours collinear, so the scan restarts from the
            // survivor.
            startOp = op;
            continue;
         }
         op = op.next;
         if (op == startOp) {
            break;
         }
      }

      fixSelfIntersects(outrec);
   }

   /** Returns true if the ring has fewer than three points, unless a two-point ring carries an arc. */
   private static boolean isDegenerateRing(SweepOutPt op) {
      // A two-point ring is kept when either of its edges is an arc, because it can still enclose
      // area.
      return op == null || op.next == op
            || op.next == op.prev && op.edgeArc == null && op.next.edgeArc == null;
   }

   /** Returns true if {@code op} is a redundant collinear vertex on two straight edges
    * that should be removed. */
   private boolean isRemovableCollinear(SweepOutPt op) {
      return op.prev.edgeArc == null && op.edgeArc == null
            && InternalGeometry.isCollinear(
                  op.prev.pt, op.pt, op.next.pt, epsilon)
            && (InternalGeometry.pointsEqual(op.pt, op.prev.pt, epsilon)
                  || InternalGeometry.pointsEqual(op.pt, op.next.pt, epsilon)
                  || InternalGeometry.dotProduct(op.prev.pt, op.pt, op.next.pt) < 0);
   }

   /** After collinear cleaning, detect and split self-intersecting rings. */
   private void fixSelfIntersects(SweepOutRec outrec) {
      SweepOutPt op2 = outrec.pts;
      // The loop stops once three or fewer points remain, because no two non-adjacent edges exist
      // then.
      while (op2.prev != op2.next.next) {
         // The test is on chords, so it only holds when both edges are straight.
         if (op2.prev.edgeArc == null && op2.next.edgeArc == null
               && InternalGeometry.segsIntersect(op2.prev.pt, op2.pt, op2.next.pt, op2.next.next.pt)) {
            doSplitOp(outrec, op2);
            if (outrec.pts == null) {
               return;
            }
            // After a split the ring has changed, so the scan restarts from the new head.
            op2 = outrec.pts;
         } else {
            op2 = op2.next;
            if (op2 == outrec.pts) {
               break;
            }
         }
      }
   }

   /**
    * Splits a self-intersecting ring at splitOp. One lobe stays with the outrec; if the
    * other lobe has non-trivial area it is promoted to a new outrec.
    */
   private void doSplitOp(SweepOutRec outrec, SweepOutPt splitOp) {
      SweepOutPt prevOp = splitOp.prev;
      SweepOutPt nextNextOp = splitOp.next.next;
      outrec.pts = prevOp;

      double[] ip = new double[2];
      Point ipPt = InternalGeometry.getIntersectPoint(prevOp.pt, splitOp.pt, splitOp.next.pt, nextNextOp.pt, ip, epsilon)
            ? new Point(ip[0], ip[1])
            : splitOp.pt;

      double area1 = outPtArea(prevOp);
      double absArea1 = Math.abs(area1);
      // The area is measured in coordinate units, so a lobe smaller than 2 is discarded whatever
      // the scale.
      if (absArea1 < 2) {
         outrec.pts = null;
         return;
      }

      double area2 = areaTriangle(ipPt, splitOp.pt, splitOp.next.pt);
      double absArea2 = Math.abs(area2);

      if (InternalGeometry.pointsEqual(ipPt, prevOp.pt, epsilon)
            || InternalGeometry.pointsEqual(ipPt, nextNextOp.pt, epsilon)) {
         nextNextOp.prev = prevOp;
         prevOp.next = nextNextOp;
         prevOp.edgeArc = null; // merged vertex inherits nothing — clear stale ring arc
      } else {
         SweepOutPt newOp2 = new SweepOutPt(ipPt, outrec);
         newOp2.prev = prevOp;
         newOp2.next = nextNextOp;
         nextNextOp.prev = newOp2;
         prevOp.next = newOp2;
         prevOp.edgeArc = null; // intersected edge — clear stale ring arc
      }

      // A tiny second lobe, or one with opposite winding that is no larger than the first, is
      // discarded rather than kept as its own ring.
      if (absArea2 <= 1 || absArea2 <= absArea1 && (area2 > 0) != (area1 > 0)) {
         return;
      }

      SweepOutRec newOutRec = newOutRec();
      newOutRec.owner = outrec.owner;
      splitOp.outrec = newOutRec;
      splitOp.next.outrec = newOutRec;

      SweepOutPt newOp = new SweepOutPt(ipPt, newOutRec);
      newOp.prev = splitOp.next;
      newOp.next = splitOp;
      newOutRec.pts = newOp;
      // splitOp and its next now form a triangle with the intersection point in the new record.
      splitOp.prev = newOp;
      splitOp.next.next = newOp;
      splitOp.next.edgeArc = null; // new split ring's bottom edge is linear
   }

   private SweepOutRec newOutRec() {
      SweepOutRec result = new SweepOutRec();
      result.idx = outrecList.size();
      outrecList.add(result);
      return result;
   }

   /** Signed area of an OutPt circular chain. */
   private static double outPtArea(SweepOutPt op) {
      double area = 0.0;
      SweepOutPt op2 = op;
      do {
         // Shoelace form: each x times (y_next − y_prev), then halved.
         area += (op2.next.pt.y() - op2.prev.pt.y()) * op2.pt.x();
         op2 = op2.next;
      } while (op2 != op);
      return area * 0.5;
   }

   private static double areaTriangle(Point pt1, Point pt2, Point pt3) {
      // This is twice the signed area, which is compared against the thresholds in doSplitOp.
      return (pt3.y() - pt1.y()) * (pt2.x() - pt1.x()) -
            (pt3.x() - pt1.x()) * (pt2.y() - pt1.y());
   }

   /** Disposes an OutPt from its circular chain and returns the next point, or null if it was the only one. */
   static SweepOutPt disposeOutPt(SweepOutPt op) {
      // The removed node keeps its own links; callers must not walk from it.
      SweepOutPt result = (op.next == op) ? null : op.next;
      op.prev.next = op.next;
      op.next.prev = op.prev;
      return result;
   }

}
