package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

/**
 * An edge currently intersected by the sweep line, in the Active Edge Table (AET).
 *
 * <p>Doubly-linked list sorted by current x coordinate. Ordering changes as the sweep line
 * advances.</p>
 */
final class SweepActive {
  /** Bottom endpoint in ascending-y orientation. */
  Point bot;

  /** Top endpoint in ascending-y orientation. */
  Point top;

  /** Current x coordinate at sweepY. */
  double curX;

  /** Inverse slope: dx/dy (horizontal edges use +/-inf). */
  double dx;

  /** Winding contribution: +1 or -1. */
  int windDx;

  /**
   * Arc geometry for this edge, null for straight edges. Used by
   * {@link InternalGeometry#arcAwareTopX} for curve-correct active-edge ordering.
   */
  EdgeArc edgeArc;

  // Cached arc geometry for fast topX computation in the sweep hot path.
  // Only meaningful when {@code edgeArc} is non-null.
  /** Arc center x. */
  double arcCx;
  /** Arc center y. */
  double arcCy;
  /** Arc radius. */
  double arcR;
  /** True when x = cx + sqrt(rSq - dy^2); false for left side. */
  boolean arcRightSide;

  /** Accumulated winding count. */
  int windCount;

  /** Second accumulated winding count. */
  int windCount2;

  /** Output ring this edge contributes to while a boolean solution is in progress. */
  SweepOutRec outrec;

  // AET doubly-linked list
  /** Predecessor in the Active Edge Table. */
  SweepActive prevInAel;

  /** Successor in the Active Edge Table. */
  SweepActive nextInAel;

  // SEL doubly-linked list
  /** Predecessor in the Sorted Edge List. */
  SweepActive prevInSel;

  /** Successor in the Sorted Edge List. */
  SweepActive nextInSel;

  /** Jump link between active edges. */
  SweepActive jump;

  /** Vertex at the top of this edge. */
  SweepVertex vertexTop;

  /** The local minima record this edge originated from. */
  SweepLocalMinima localMin;

  /**
   * True if this is a left-bound (ascending) edge, false for right-bound (descending).
   */
  boolean isLeftBound;

  /**
   * Pending output-ring join side for an edge.
   */
  enum JoinWith {
    /**
     * No pending join.
     */
    NONE,
    LEFT,
    RIGHT
  }

  /**
   * Starts with no pending join until the output logic sets one.
   */
  JoinWith joinWith = JoinWith.NONE;
}
