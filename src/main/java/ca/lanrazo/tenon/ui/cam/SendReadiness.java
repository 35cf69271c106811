package ca.lanrazo.tenon.ui.cam;

/**
 * Pure readiness logic for the CAM panel's Send button — when it may be
 * enabled and when it must stay disabled. Split out so it can be
 * unit-tested without booting JavaFX. Pairs with {@link CamErrors} (which maps
 * a <em>send</em> failure to copy); this maps a <em>readiness</em> failure to copy.
 *
 * <p>Sending needs a saved design, an engrave tool and a cut tool.
 */
public final class SendReadiness {

  private SendReadiness() {
  }

  /** True when the design is saved and both an engrave and a cut tool are chosen. */
  public static boolean canSend(boolean designSaved, boolean engraveToolChosen, boolean cutToolChosen) {
    return designSaved && engraveToolChosen && cutToolChosen;
  }

  /**
   * Why Send is disabled, as operator copy — or empty when it should be
   * enabled. Order matters: a missing design is the more fundamental blocker.
   */
  public static String blockedReason(boolean designSaved, boolean engraveToolChosen, boolean cutToolChosen) {
    if (!designSaved) {
      return "Save the design first.";
    }
    // Both tool checks share one message, so the copy does not say which tool is missing.
    if (!engraveToolChosen || !cutToolChosen) {
      return "Choose an engrave tool and a cut tool.";
    }
    // Empty string rather than null means enabled, matching canSend.
    return "";
  }
}
