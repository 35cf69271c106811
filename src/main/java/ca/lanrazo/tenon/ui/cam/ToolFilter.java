package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.CamTool;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Filters LanraZo's tool presets to the <em>relevant</em> subset for a tool
 * picker — by machine (laser vs router) and the stock's material — so the picker
 * shows a handful of valid choices instead of the full catalogue. Pure and
 * toolkit-free, so it is unit-tested.
 *
 * <ul>
 *   <li><b>Machine kind splits exactly.</b> A laser pass lists only presets of
 *       kind {@code "laser"}; a router pass lists every other kind.</li>
 *   <li><b>Material is a soft preference, not a hard filter.</b> A preset with a
 *       material tag is listed only when it equals the stock's material, but a
 *       preset with <em>no</em> material (or no stock material) is always listed.</li>
 * </ul>
 */
public final class ToolFilter {

  /** Bit kinds that cut a variable-depth centre path — the V-carve quality tools. */
  private static final Set<String> TAPERED_KINDS = Set.of("vbit", "tapered_ball_endmill");

  private ToolFilter() {
  }

  /**
   * The presets suitable for one operation: kind matching ({@code laser} →
   * laser presets, else router bits) plus the material soft preference, sorted
   * by diameter.
   */
  public static List<CamTool> forOperation(List<CamTool> tools, boolean laser, String material) {
    return tools.stream()
        .filter(t -> laser == "laser".equals(t.kind()))
        .filter(t -> suitsMaterial(t, material))
        .sorted(Comparator.comparingDouble(CamTool::diameter))
        .toList();
  }

  /**
   * The presets offered on the <em>engrave</em> pass, further narrowed by the fill
   * strategy: a router v-carve cuts a variable-depth line, so it needs a tapered
   * bit ({@link #TAPERED_KINDS}). An empty result is explained by
   * {@link #pickerHint}. Laser engraving is not narrowed.
   */
  public static List<CamTool> forEngrave(List<CamTool> tools, boolean laser, String material,
      boolean vcarve) {
    List<CamTool> base = forOperation(tools, laser, material);
    // V-carve narrowing applies only to router engraving; a laser has no tapered bit.
    if (!vcarve || laser) {
      return base;
    }
    return base.stream().filter(t -> TAPERED_KINDS.contains(t.kind())).toList();
  }

  /**
   * The advisory shown when a picker filters to nothing — or null when it isn't
   * empty. v-carve-specific when the engrave picker lacks a tapered bit;
   * otherwise a generic "nothing for this material" note.
   */
  public static String pickerHint(List<CamTool> engraveTools, List<CamTool> cutTools,
      boolean vcarve, String anyMaterialLabel) {
    // The v-carve hint takes priority even when the cut picker is also empty.
    if (vcarve && engraveTools.isEmpty()) {
      return "No tapered (V-bit) engrave presets for this machine/material — v-carving needs one. "
          + "Add a V-bit in LanraZo, set Fill to Pocket, or try “" + anyMaterialLabel + "”.";
    }
    // Returns null when only one of the two lists is empty, so no hint is shown then.
    if (engraveTools.isEmpty() && cutTools.isEmpty()) {
      return "No presets match this material — try “" + anyMaterialLabel + "” or Reload.";
    }
    return null;
  }

  /**
   * One preset passes the material gate: an untagged preset passes (a general
   * bit), as does any preset when no material is given; a tagged one passes when
   * its material equals the stock's.
   */
  private static boolean suitsMaterial(CamTool tool, String material) {
    return tool.material() == null
        || material == null
        || tool.material().equals(material);
  }
}
