package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

/**
 * A point in an output ring's doubly-linked circular list.
 */
final class SweepOutPt {
   Point pt;
   SweepOutPt next;
   SweepOutPt prev;
   /**
    * Reassigned when doSplitOp moves the point into a new output record.
    */
   SweepOutRec outrec;
   /** Arc curvature for the boundary segment FROM this point TO next. Mirrors SweepVertex.edgeArc. */
   EdgeArc edgeArc;
   /** Horizontal segment associated with this point, if any. */
   SweepHorzSegment horz;
   /**
    * Set when this point lies inside an arc rather than being a real corner.
    * Output extraction does not emit such points as polygon vertices.
    */
   boolean arcInternal;

   SweepOutPt(Point pt, SweepOutRec outrec) {
      this.pt = pt;
      this.outrec = outrec;
      // A new point starts as a one-element ring.
      this.next = this;
      this.prev = this;
   }
}
