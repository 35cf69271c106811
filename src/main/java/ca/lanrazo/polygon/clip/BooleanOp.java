package ca.lanrazo.polygon.clip;

/** Boolean operations supported by the sweep-line engine. */
enum BooleanOp {
  /**
   * Operation chosen for a sweep run.
   */
  UNION,
  DIFFERENCE,
  INTERSECTION,
  XOR
}
