/*
 * Turns a progress stage name and done/total counts into status text and a progress fraction,
 * giving three known stages fixed labels and capitalising any other.
 */
package ca.lanrazo.tenon.ui;

/** Friendly labels for push-progress frames. */
public final class ProgressSummary {

  private ProgressSummary() {
  }

  public static String stageLabel(String stage) {
    // A null stage becomes "" because switching on a null String throws; it then falls to the
    // default branch, where capitalize yields "Working".
    return switch (stage == null ? "" : stage) {
      case "assemble" -> "Assembling…";
      case "nest" -> "Nesting parts…";
      case "render" -> "Rendering sheet…";
      default -> capitalize(stage) + "…";
    };
  }

  public static String line(String stage, int done, int total) {
    return stageLabel(stage) + " " + done + "/" + total;
  }

  /** 0 while the total is unknown (&lt;= 0), otherwise done/total clamped to 0..1. */
  public static double fraction(int done, int total) {
    if (total <= 0) {
      return 0;
    }
    // Counts past the total are capped, so done 7 of total 5 gives 1.4, which is clamped to 1.
    return Math.clamp((double) done / (double) total, 0, 1);
  }

  private static String capitalize(String stage) {
    if (stage == null || stage.isEmpty()) {
      return "Working";
    }
    return Character.toUpperCase(stage.charAt(0)) + stage.substring(1);
  }
}
