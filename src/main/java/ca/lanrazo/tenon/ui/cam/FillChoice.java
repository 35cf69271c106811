package ca.lanrazo.tenon.ui.cam;

/**
 * Pure logic for the CAM panel's fill (pocket-clearing) controls — which
 * fill mode, and the default depth the panel shows before a depth has
 * ever been saved explicitly. Split out from the pane so it can be unit-tested
 * without a JavaFX toolkit.
 */
public final class FillChoice {
  /** Shop terms shown to the operator; the wire value is the lowercase mode. */
  private static final String POCKET_LABEL = "Pocket";
  private static final String VCARVE_LABEL = "V-carve";

  private FillChoice() {
  }

  /** Bounds and step of the depth spinners, in mm. */
  public static final double MIN_DEPTH_MM = 0.1;
  public static final double MAX_DEPTH_MM = 25.0;
  public static final double STEP_MM = 0.1;

  /**
   * Coerce {@code mode} to a supported value, falling back to pocket for anything
   * unrecognised, so the UI never offers or re-persists an unsupported strategy.
   */
  public static String orPocket(String mode) {
    // Null and any other unrecognised mode become "pocket".
    return "vcarve".equals(mode) ? "vcarve" : "pocket";
  }

  /** The display label for a fill {@code mode} ("Pocket" / "V-carve") — a pure function, unit-tested without a display. */
  public static String label(String mode) {
    return "vcarve".equals(mode) ? VCARVE_LABEL : POCKET_LABEL;
  }

  /** Invert {@link #label}: resolve a shown display label back to its wire value. Round-trips both known labels; anything else (including {@code null}) →{@code "pocket"}. */
  public static String fromLabel(String label) {
    // Matches the display label, not the wire value, so passing "vcarve" here yields "pocket".
    return VCARVE_LABEL.equals(label) ? "vcarve" : "pocket";
  }

  /** The depth the spinner shows for a stored {@code fillDepthMm} (0 = unset → default). */
  public static double displayDepth(double fillDepthMm) {
    // A stored 0 means unset and shows 0.3 mm; negative stored values show 0.3 too.
    return fillDepthMm > 0.0 ? fillDepthMm : 0.3;
  }

  /** The engrave-score depth the spinner shows for a stored {@code engraveDepthMm} (0 = unset → default). */
  public static double displayEngraveDepth(double engraveDepthMm) {
    // Same rule as the fill depth, with its own 0.3 mm default.
    return engraveDepthMm > 0.0 ? engraveDepthMm : 0.3;
  }
}
