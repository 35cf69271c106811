package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.client.TenonException;

/**
 * Maps a send-to-CAM failure to operator-facing copy, so the modal says the
 * actionable thing instead of dumping the developer message. A
 * {@code cam_unavailable} error (LanraZo isn't running) is the common case.
 */
public final class CamErrors {

  private CamErrors() {
  }

  /** Operator-facing message for a thrown send-to-CAM failure. */
  public static String messageFor(Throwable error) {
    // Only TenonException carries a code; any other throwable falls through to the generic
    // "Error:" copy.
    String code = error instanceof TenonException te ? te.code() : null;
    return message(code, error.getMessage());
  }

  /** True when LanraZo is simply not running. */
  public static boolean isUnavailable(Throwable error) {
    return error instanceof TenonException te && "cam_unavailable".equals(te.code());
  }

  /** Pure mapping from an error {@code code} + raw message to operator copy. */
  public static String message(String code, String rawMessage) {
    if ("cam_unavailable".equals(code)) {
      return "LanraZo isn't running — start it to choose tools and send.";
    }
    if ("not_sendable".equals(code)) {
      // A not_sendable raw message is shown as-is, since it already explains the problem to the
      // operator.
      return rawMessage == null ? "This design can't be sent as configured." : rawMessage;
    }
    // A null raw message yields "Error: null".
    return "Error: " + rawMessage;
  }
}
