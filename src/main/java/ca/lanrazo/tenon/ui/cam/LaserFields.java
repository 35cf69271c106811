package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.LaserOverride;

/**
 * Pure spinner-value↔{@link LaserOverride} mapping for the CAM panel's per-pass
 * laser controls — split out so it can be unit-tested without booting JavaFX,
 * mirroring {@link FillChoice} / {@link CamTabChoice}.
 *
 * <p><b>0 (power) / 0 (speed) mean "use the tool preset"</b> — {@link #fromSpinners}
 * maps either to an empty (null) field rather than pinning a literal 0.
 */
public final class LaserFields {

  /** Power is a percentage; the spinner stops at 100. */
  public static final int MAX_POWER_PERCENT = 100;

  /** Upper bound of the speed spinner (mm/min). */
  public static final double MAX_SPEED_MM = 20_000.0;

  /** Speed step in mm/min. */
  public static final double SPEED_STEP_MM = 100.0;

  private LaserFields() {
  }

  /** Power spinner value for {@code override} — 0 when the field is unset ("use the preset"). */
  public static int powerField(LaserOverride override) {
    Integer p = (override == null) ? null : override.powerPercent();
    // Unboxes safely; a missing override or an unset field both show 0.
    return (p == null) ? 0 : p;
  }

  /** Speed spinner value for {@code override} — 0 when the field is unset. */
  public static double speedField(LaserOverride override) {
    Double s = (override == null) ? null : override.speedMm();
    return (s == null) ? 0.0 : s;
  }

  /**
   * The override to store for these spinner {@code powerPercent}/{@code speedMm}
   * reads: a value &gt; 0 pins that field, while 0 (or below) clears it back to
   * "use the preset" — so a 0 spinner reads as unset, not as a literal zero.
   */
  public static LaserOverride fromSpinners(int powerPercent, double speedMm) {
    // Zero or negative values become null, e.g. (0, 1500.0) stores power unset and speed 1500.
    return new LaserOverride(powerPercent > 0 ? powerPercent : null, speedMm > 0 ? speedMm : null);
  }
}
