package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.CamTabs;

/**
 * Pure logic for the CAM panel's tab-size spinner — the miniature equivalent of
 * {@link PanelChoices}. Split out so it can be unit-tested without booting JavaFX.
 *
 * <p>The spinner shows {@link #DEFAULT_SIZE_MM} as a starting point when no size
 * has been set.
 */
public final class CamTabChoice {

  /** A typical tab: small enough to snap off, big enough to hold a light part. */
  public static final double DEFAULT_SIZE_MM = 5.0;

  public static final double MIN_SIZE_MM = 0.5;
  public static final double MAX_SIZE_MM = 50.0;
  public static final double STEP_MM = 0.5;

  private CamTabChoice() {
  }

  /**
   * The size the spinner shows for a given {@code tabs} config: its own
   * {@code size} when set, otherwise the default, so the spinner is never blank.
   */
  public static double displaySize(CamTabs tabs) {
    // Zero, a negative size or a null config all show the default of 5.0 mm.
    return (tabs != null && tabs.size() > 0) ? tabs.size() : DEFAULT_SIZE_MM;
  }
}
