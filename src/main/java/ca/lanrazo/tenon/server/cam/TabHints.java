package ca.lanrazo.tenon.server.cam;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads tab hints off an SVG {@code class} attribute: tokens starting with {@code tabcam@}
 * whose value after {@code =} is an {@code X,Y} point.
 */
final class TabHints {

  private TabHints() {}

  record TabPoint(double x, double y) {}

  /** The tab hints on one class attribute, skipping malformed tokens. */
  static List<TabPoint> parse(String classAttr) {
    if (classAttr == null || classAttr.isBlank()) return List.of();
    var points = new ArrayList<TabPoint>();
    // Strip before splitting so leading whitespace does not yield an empty first token.
    for (String token : classAttr.strip().split("\\s+")) {
      if (!token.startsWith("tabcam@")) continue;
      int eq = token.indexOf('=');
      if (eq < 0) continue;
      // "tabcam@a=12.5,40" gives (12.5, 40); a third coordinate or a missing comma skips the
      // token.
      String[] xy = token.substring(eq + 1).split(",");
      if (xy.length != 2) continue;
      try {
        points.add(new TabPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
      } catch (NumberFormatException ignored) {
        // malformed hint value — skip this token, keep the rest
      }
    }
    return points;
  }
}
