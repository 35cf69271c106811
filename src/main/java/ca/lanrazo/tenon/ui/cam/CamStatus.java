package ca.lanrazo.tenon.ui.cam;

import java.util.Optional;

/**
 * Pure, JavaFX-free helpers backing the CAM panel — split out so they can be
 * unit-tested without booting a UI toolkit (the same seam as
 * {@link CamErrors}).
 */
public final class CamStatus {

  private CamStatus() {
  }

  /**
   * The status-bar line for a LanraZo connectivity transition, or empty when
   * the state did not actually change: {@code "LanraZo connected."} when it
   * comes up, and the not-running message when it drops.
   */
  public static Optional<String> onConnectivityChange(boolean wasConnected, boolean nowConnected) {
    // Repeated polls with an unchanged state produce nothing, so the status bar is not rewritten.
    if (wasConnected == nowConnected) {
      return Optional.empty();
    }
    // Reuses the CamErrors copy so the drop message matches the send-failure wording.
    return Optional.of(nowConnected ? "LanraZo connected." : CamErrors.message("cam_unavailable", null));
  }
}
