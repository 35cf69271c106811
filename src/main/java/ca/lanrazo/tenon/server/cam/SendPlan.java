package ca.lanrazo.tenon.server.cam;

import ca.lanrazo.tenon.api.cam.CamTabs;
import ca.lanrazo.tenon.api.cam.LaserOverride;

import java.util.List;

/**
 * The result of {@link SendOrchestrator#plan}: everything a caller needs to write out and/or
 * dispatch a design's panels.
 */
public record SendPlan(
    String target,
    String engraveTool,
    String fillTool,
    String cutTool,
    double thicknessMm,
    CamTabs tabs,
    boolean scoreOutlines,
    double fillDepthMm,
    LaserOverride engraveLaser,
    LaserOverride fillLaser,
    LaserOverride cutLaser,
    String notes,
    List<PanelPlan> panels,
    /** The engrave depth (mm); non-positive values fall back to 0.3. */
    double engraveDepthMm) {

  public SendPlan {
    // Null overrides and tabs become explicit "off"/"none" values so consumers never null-check
    // them.
    tabs = tabs == null ? CamTabs.off() : tabs;
    engraveLaser = engraveLaser == null ? LaserOverride.none() : engraveLaser;
    fillLaser = fillLaser == null ? LaserOverride.none() : fillLaser;
    cutLaser = cutLaser == null ? LaserOverride.none() : cutLaser;
    notes = notes == null ? "" : notes;
    // Copied so the plan cannot change through the caller's list; List.copyOf also rejects null
    // elements.
    panels = panels == null ? List.of() : List.copyOf(panels);
    // Zero, negative and NaN all fall back to 0.3, since NaN > 0 is false.
    engraveDepthMm = engraveDepthMm > 0 ? engraveDepthMm : 0.3;
  }

  /** Compact backward-compatible constructor — default {@code engraveDepthMm} (0.3). */
  public SendPlan(String target, String engraveTool, String fillTool, String cutTool,
      double thicknessMm, CamTabs tabs, boolean scoreOutlines, double fillDepthMm,
      LaserOverride engraveLaser, LaserOverride fillLaser, LaserOverride cutLaser, String notes,
      List<PanelPlan> panels) {
    this(target, engraveTool, fillTool, cutTool, thicknessMm, tabs, scoreOutlines, fillDepthMm,
        engraveLaser, fillLaser, cutLaser, notes, panels, 0.3);
  }

  /** One panel's output name, output path base, combined SVG and CAM operations. */
  public record PanelPlan(String projectName, String outputBase, String svg, List<CamOp> operations) {

    public PanelPlan {
      // Same immutable-copy rule as the plan's panel list.
      operations = operations == null ? List.of() : List.copyOf(operations);
    }
  }
}
