package ca.lanrazo.polygon.clip;

/**
 * Tracks the left and right ends of a horizontal segment being built during output ring
 * assembly.
 */
final class SweepHorzSegment {
  /** First output point of the horizontal segment (leftmost for left-to-right). */
  SweepOutPt leftOp;

  /** Last output point of the horizontal segment (rightmost for left-to-right). */
  SweepOutPt rightOp;

  /** Whether the horizontal segment traverses left-to-right (positive direction). */
  boolean leftToRight;

  /**
   * A new segment starts with only its left end known; rightOp stays null until the segment is
   * extended.
   */
  SweepHorzSegment(SweepOutPt op) {
    leftOp = op;
    rightOp = null;
    leftToRight = true;
  }
}
