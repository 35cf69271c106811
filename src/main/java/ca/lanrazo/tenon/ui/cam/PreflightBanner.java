package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.CamPreflight;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.CamTool;
import ca.lanrazo.tenon.api.cam.CamWarning;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Renders {@link CamPreflight} warnings as a panel banner: surface the issue,
 * never stop the send. The warning <em>logic</em> is {@link CamPreflight}'s job;
 * this only turns its warnings into one styled label per warning.
 */
public final class PreflightBanner {

  private static final String WARNING_STYLE = "-fx-text-fill: #b45309;";

  private PreflightBanner() {
  }

  /** One amber label per warning for these settings/tools/material; empty when clean. */
  public static List<Node> rows(CamSettings cam, List<CamTool> tools, double thicknessMm) {
    // The cast widens each Label to Node so the result fits a List<Node>.
    return CamPreflight.check(cam, tools, thicknessMm).stream().map(PreflightBanner::row).map(Node.class::cast).toList();
  }

  private static Label row(CamWarning warning) {
    // Wraps long text so a long warning does not widen the panel.
    Label label = new Label("⚠ " + warning.message());
    label.setWrapText(true);
    label.setStyle(WARNING_STYLE);
    return label;
  }
}
