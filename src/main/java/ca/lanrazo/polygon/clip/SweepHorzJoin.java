package ca.lanrazo.polygon.clip;

/**
 * Pairs two output points that are to be joined along a horizontal segment.
 */
final class SweepHorzJoin {
  /** First output point of the join. */
  SweepOutPt op1;

  /** Second output point of the join. */
  SweepOutPt op2;

  /**
   * Both output points are stored as given; no ordering between them is enforced.
   */
  SweepHorzJoin(SweepOutPt op1, SweepOutPt op2) {
    this.op1 = op1;
    this.op2 = op2;
  }
}
