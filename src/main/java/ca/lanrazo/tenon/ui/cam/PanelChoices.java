package ca.lanrazo.tenon.ui.cam;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure logic for the CAM panel's panel-selector dropdown on a multi-panel design.
 * Split out so it can be unit-tested without booting JavaFX.
 */
public final class PanelChoices {

  private PanelChoices() {
  }

  /** One dropdown entry: the panel (null = all) and its operator-facing label. */
  public record Option(Integer panel, String label) {}

  /**
   * The selector entries for {@code panelCount}: "All panels" (panel = null), then
   * one "Panel N" per panel (1-based). {@link #isSelectable} keeps the dropdown
   * hidden for a single panel, where the selector has nothing to choose.
   */
  public static List<Option> forCount(int panelCount) {
    List<Option> options = new ArrayList<>();
    options.add(new Option(null, "All panels"));
    // 1-based numbering; a count of 0 or less yields just "All panels".
    for (int panel = 1; panel <= panelCount; panel++) {
      options.add(new Option(panel, "Panel " + panel));
    }
    return options;
  }

  /** Show the selector only with more than one panel — a single panel has no subset to choose. */
  public static boolean isSelectable(int panelCount) {
    // With 0 or 1 panel the dropdown stays hidden.
    return panelCount > 1;
  }
}
