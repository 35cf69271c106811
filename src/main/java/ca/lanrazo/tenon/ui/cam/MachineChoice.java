package ca.lanrazo.tenon.ui.cam;

/**
 * Pure logic for the CAM panel's per-operation machine picker — which machine
 * (Router / Laser) each engrave/cut operation runs on. Split out so it can be
 * unit-tested without booting JavaFX; the picker uses {@link #label} /
 * {@link #fromLabel} for display, and {@code orRouter} coerces stored/derived
 * values into the supported set.
 *
 * <p>The label stays the {@code Router}/{@code Laser} display name; the canonical
 * wire value is the lowercase {@code "router"}/{@code "laser"}.
 */
public final class MachineChoice {
  /** The two supported machines; anything else coerces to {@link #ROUTER} via {@link #orRouter}. */
  public static final String ROUTER = "router";
  public static final String LASER = "laser";

  /** Operator-facing names shown in the picker; the wire value is {@link #ROUTER}/{@link #LASER}. */
  private static final String ROUTER_LABEL = "Router";
  private static final String LASER_LABEL = "Laser";

  private MachineChoice() {
  }

  /**
   * Coerce {@code machine} to a supported wire value, falling back to
   * {@link #ROUTER} for anything else — so a stored or newly-derived value can
   * never leave the picker with an unset operation.
   */
  public static String orRouter(String machine) {
    // Null and unknown values, including "Laser" with a capital letter, become "router".
    return LASER.equals(machine) ? LASER : ROUTER;
  }

  /** The display label for a machine wire value (exposed for tests). */
  public static String label(String machine) {
    return LASER.equals(machine) ? LASER_LABEL : ROUTER_LABEL;
  }

  /** Inverse of {@link #label}: an unknown label maps to {@link #ROUTER}. */
  public static String fromLabel(String label) {
    // Only the exact label "Laser" maps to the laser wire value.
    return LASER_LABEL.equals(label) ? LASER : ROUTER;
  }
}
