package ca.lanrazo.tenon.ui.cam;

import java.util.List;

/**
 * Pure success/partial-failure copy for the send-to-LanraZo creation summary —
 * split out so the headline/body wording is unit-tested without a dialog,
 * mirroring {@link CamErrors}. Pairs with {@link SendReadiness} (readiness) and
 * {@link CamErrors} (send <em>failure</em>); this maps a <em>success</em> to
 * copy.
 *
 * <p>Sending only creates LanraZo projects — it does not generate toolpaths,
 * so the summary points the operator at the one remaining step.
 */
public final class SendSummary {

  private SendSummary() {
  }

  /** The dialog title: "Created 2 panels in LanraZo." / "… with issues." */
  public static String headline(int panelCount, int failedCount) {
    // Checked first, so an empty send never reports "Created 0 panels".
    if (panelCount == 0) {
      return "No panels to send.";
    }
    String panels = panelCount + " panel" + plural(panelCount);
    if (failedCount == 0) {
      return "Created " + panels + " in LanraZo.";
    }
    return "Created " + panels + ", " + failedCount + " with issues.";
  }

  /** The line telling the operator the project exists but still needs toolpaths. */
  public static String nextStep() {
    return "Generate toolpaths in LanraZo to finish.";
  }

  /**
   * The dialog body: on a clean send it leads with {@link #nextStep} above
   * the per-panel lines; with issues the per-panel warnings ARE the content and
   * the headline already says "with issues".
   */
  public static String body(int panelCount, int failedCount, String panelLines) {
    // With zero panels or any failure there is no next-step line, only the panel lines.
    boolean clean = panelCount > 0 && failedCount == 0;
    return clean ? nextStep() + "\n\n" + panelLines : panelLines;
  }

  /**
   * One panel's line for the summary: with no issues it just confirms the
   * project was created; otherwise it names the project and all its issues.
   */
  public static String panelLine(String projectName, boolean valid, List<String> issues) {
    // A valid panel that still has issues is reported with a warning, not as ok.
    if (valid && issues.isEmpty()) {
      return projectName + " — ok";
    }
    // An invalid panel with no issue text still gets a reason.
    String detail = issues.isEmpty() ? "validation failed" : String.join("; ", issues);
    return projectName + " — ⚠ " + detail;
  }

  /** True when a panel failed validation or has any issues. */
  public static boolean failed(boolean valid, List<String> issues) {
    return !valid || !issues.isEmpty();
  }

  private static String plural(int count) {
    // Zero would read "panels", but headline returns earlier for zero.
    return (count == 1) ? "" : "s";
  }
}
