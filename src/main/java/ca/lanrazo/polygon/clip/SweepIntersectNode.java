package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.Point;

/**
 * An intersection between two active edges at a single point during the sweep.
 */
final class SweepIntersectNode {
   /**
    * Fields are final; the node is a fixed record of one crossing.
    */
   final Point pt;
   final SweepActive edge1;
   final SweepActive edge2;

   SweepIntersectNode(Point pt, SweepActive edge1, SweepActive edge2) {
      this.pt = pt;
      this.edge1 = edge1;
      this.edge2 = edge2;
   }

}
