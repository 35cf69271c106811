package ca.lanrazo.tenon.server.cam;

import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.SendRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

/**
 * Plans a design's send job — which panels, which toolpaths, where the
 * outputs land. Pure: plans a job from a design's render output and config.
 */
public final class SendOrchestrator {

  private static final String YAML_SUFFIX = ".tenon.yaml";
  private static final String COMBINED_SUFFIX = "-combined.svg";
  private static final String ENGRAVE_MARK = "class=\"engrave";

  private SendOrchestrator() {}

  /** Plan a send with no notes. */
  public static SendPlan plan(SequencedMap<String, String> exportFiles, CamSettings cam,
      double finalSheetThicknessMm, SendRequest request) {
    return plan(exportFiles, cam, finalSheetThicknessMm, "", request);
  }

  /**
   * Plan a send job from a design's panels, CAM settings, and send target. Pure: no side effects,
   * no filesystem reads (beyond {@code request}'s design path).
   *
   * @param notes free-text assembly / finishing instructions from the design, carried into the plan
   * @throws IllegalArgumentException if the design is unsaved, has no panels, the selected panel is
   *     out of range, or a required tool isn't chosen
   */
  public static SendPlan plan(SequencedMap<String, String> exportFiles, CamSettings cam,
      double finalSheetThicknessMm, String notes, SendRequest request) {
    // Blank or missing design path means unsaved; outputs are placed beside the saved YAML, so
    // there is nowhere to write without it.
    if (request == null || request.designPath() == null || request.designPath().isBlank()) {
      throw new IllegalArgumentException("the design must be saved before it can be sent");
    }
    Path yamlPath = Path.of(request.designPath());
    // Absolute first so a bare file name still has a parent directory; a relative
    // "design.tenon.yaml" would otherwise give null.
    Path outputDir = yamlPath.toAbsolutePath().getParent();
    String designBaseName = baseName(yamlPath);

    Map<String, String> panels = groupPanels(exportFiles);
    if (panels.isEmpty()) {
      throw new IllegalArgumentException("the design has no panels to send");
    }
    // Selection happens before the engrave check, so a single-panel send only demands an engrave
    // tool if that panel engraves.
    panels = selectPanel(panels, request.panel());

    String cutTool = require(cam.cutTool(), "no cut tool is chosen for this design");
    // The engrave tool is required only when some selected panel carries the engrave class;
    // otherwise a blank engrave tool passes through.
    boolean engraved = panels.values().stream().anyMatch(SendOrchestrator::hasEngrave);
    String engraveTool = cam.engraveTool();
    if (engraved) {
      engraveTool = require(engraveTool, "the design has engraving but no engrave tool is chosen");
    }
    String fillTool = cam.effectiveFillTool();

    List<SendPlan.PanelPlan> panelPlans = new ArrayList<>(panels.size());
    for (Map.Entry<String, String> entry : panels.entrySet()) {
      String panelKey = entry.getKey();
      String svg = entry.getValue();
      // E.g. "shelf.tenon.yaml" with panel key "board-1" gives project "shelf-board-1", written
      // next to the YAML.
      String projectName = designBaseName + "-" + panelKey;
      String outputBase = outputDir.resolve(projectName).toString();

      // Engraving is decided per panel here, so a panel without the mark gets no engrave operation
      // even when a sibling has one.
      List<CamOp> operations = CamOperations.forPanel(engraveTool, fillTool, cutTool,
          hasEngrave(svg), cam.vcarveFill(), cam.outlineFilled());

      panelPlans.add(new SendPlan.PanelPlan(projectName, outputBase, svg, operations));
    }

    return new SendPlan(
        request.target(), engraveTool, fillTool, cutTool,
        finalSheetThicknessMm, cam.tabs(), cam.scoreOutlines(), cam.fillDepthMm(),
        cam.engraveLaser(), cam.fillLaser(), cam.cutLaser(),
        notes,
        panelPlans,
        cam.engraveDepthMm());
  }

  /**
   * Narrows {@code panels} to just the requested one when {@code which} is non-null (1-based
   * index in panel order); passes {@code panels} through unchanged when {@code which} is null
   * (whole-part send).
   */
  private static Map<String, String> selectPanel(Map<String, String> panels, Integer which) {
    if (which == null) {
      return panels;
    }
    // 1-based: with 3 panels, 1..3 are valid and 0 or 4 throw.
    if (which < 1 || which > panels.size()) {
      throw new IllegalArgumentException(
          "panel " + which + " is out of range; the design has " + panels.size() + " panel(s)");
    }
    // Relies on insertion order from groupPanels' LinkedHashMap, which follows the export map's
    // order.
    Map.Entry<String, String> chosen =
        new ArrayList<>(panels.entrySet()).get(which - 1);
    Map<String, String> one = new LinkedHashMap<>();
    one.put(chosen.getKey(), chosen.getValue());
    return one;
  }

  /** Each {@code -combined.svg} entry's SVG, keyed by the file name without that suffix. */
  private static Map<String, String> groupPanels(SequencedMap<String, String> files) {
    Map<String, String> panels = new LinkedHashMap<>();
    for (Map.Entry<String, String> file : files.entrySet()) {
      String n = file.getKey();
      // Only combined SVGs count as panels; other export files are ignored.
      if (n.endsWith(COMBINED_SUFFIX)) {
        panels.put(strip(n, COMBINED_SUFFIX), file.getValue());
      }
    }
    return panels;
  }

  private static boolean hasEngrave(String combinedSvg) {
    // Plain substring test, so any class starting with "engrave" (e.g. "engrave-fill") also
    // matches.
    return combinedSvg.contains(ENGRAVE_MARK);
  }

  private static String strip(String name, String suffix) {
    // Caller has already checked the suffix, so the length never goes negative.
    return name.substring(0, name.length() - suffix.length());
  }

  private static String baseName(Path designPath) {
    Path fileName = designPath.getFileName();
    String file = fileName == null ? designPath.toString() : fileName.toString();
    // The compound ".tenon.yaml" suffix is stripped whole, since lastIndexOf('.') would leave
    // "name.tenon".
    if (file.endsWith(YAML_SUFFIX)) {
      return file.substring(0, file.length() - YAML_SUFFIX.length());
    }
    int dot = file.lastIndexOf('.');
    // dot > 0 keeps dotfiles like ".hidden" whole rather than returning an empty name.
    return dot > 0 ? file.substring(0, dot) : file;
  }

  private static String require(String value, String message) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }
}
