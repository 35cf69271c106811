package ca.lanrazo.polygon.clip;

/**
 * An output record representing one result polygon being assembled.
 * {@code pts} is a circular doubly-linked list of {@link SweepOutPt}.
 */
final class SweepOutRec {
   int idx;
   /**
    * Copied onto records split off by doSplitOp.
    */
   SweepOutRec owner;
   SweepActive frontEdge;
   SweepActive backEdge;
   SweepOutPt pts;
   boolean isOpen;
}
