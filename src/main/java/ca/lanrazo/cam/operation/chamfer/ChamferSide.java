package ca.lanrazo.cam.operation.chamfer;

/**
 * Whether a chamfer is made on the outside or inside of an edge.
 *
 * <ul>
 *   <li>{@link #OUTSIDE} — chamfer around the outside of a shape edge
 *   <li>{@link #INSIDE} — chamfer around the inside of a shape edge
 * </ul>
 */
public enum ChamferSide {
  /** Chamfer around the outside edge of a shape. */
  OUTSIDE,
  /** Chamfer around the inside edge of a shape. */
  INSIDE
}
