package ca.lanrazo.cam.operation.chamfer;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.WindingDirection;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

/**
 * Resolves the toolpath geometry for a {@link ChamferOperation}: the offset edge path, its
 * orientation/entry, feeds, and the constant chamfer Z.
 */
final class ChamferParamResolver {

  private ChamferParamResolver() {}

  static ChamferOperation.ChamferParams resolveParams(ChamferOperation op) {
    Path edge =
        op.getEdge()
            .orElseThrow(
                () -> new IllegalArgumentException("Chamfer operation requires an edge path"));

    var project = op.getProject();
    if (project == null) {
      throw new IllegalArgumentException("Operation must be associated with a project");
    }

    var preset =
        op.getToolPreset()
            .orElseThrow(() -> new IllegalArgumentException("Operation must have a tool preset"));
    var tool = op.getProject().tools().get(preset.getToolId());
    if (tool == null) {
      throw new IllegalArgumentException("Tool preset must have a tool");
    }
    // A zero or negative angle means a flat tool, whose width does not vary with depth and so
    // cannot produce a sloped chamfer.
    if (tool.getAngle() <= 0) {
      throw new IllegalStateException(
          "Chamfer operation requires a V-bit or angled tool. "
              + "Tool '"
              + tool.getName()
              + "' has no angle defined.");
    }

    // Offset the tool position from the edge based on chamfer width and side.
    // OUTSIDE: offset outward
    // INSIDE: offset inward
    Path toolPath = edge.offset(op.calculateToolOffset());
    if (toolPath == null) {
      throw new IllegalStateException(
          "Path offset resulted in empty path - offset may be too large");
    }

    // Wind the path for the requested cut direction and start it at the entry point.
    toolPath = orientAndReorder(op, toolPath);

    // Taken after reordering, so the entry is the point nearest the requested entry point.
    Point3D entryPoint = toolPath.getSegments().get(0).start();

    Double hFeedRate = op.resolveHFeedRateValue();
    Double vFeedRate = op.resolveVFeedRateValue();
    requireFeeds(hFeedRate, vFeedRate);
    EntryStrategy entryStrategy = op.resolveEntryStrategyValue();
    if (entryStrategy == null) {
      entryStrategy = project.getEntryStrategy();
    }

    // Chamfer uses constant Z = start depth minus chamfer depth (goes down into material)
    // The angled tool creates the chamfer wall as the tool moves horizontally
    Double depth = op.getChamferDepth();
    // Depth is stored positive and measured down from the start depth; the 1 mm fallback
    // matches ChamferOperation.
    double chamferZ = op.resolveStartDepthValue() - (depth != null ? depth : 1.0);

    return new ChamferOperation.ChamferParams(
        toolPath,
        entryPoint,
        chamferZ,
        hFeedRate,
        vFeedRate,
        entryStrategy,
        project.getSafeZ(),
        project.getClearance());
  }

  /**
   * Winds the path CCW for outside climb or inside conventional cuts and CW otherwise, then starts
   * it at the point nearest the operation's entry point (or at the path start when none is set).
   */
  private static Path orientAndReorder(ChamferOperation op, Path toolPath) {
    var cutDir = op.resolveDirectionValue();
    var side = op.getSide() != null ? op.getSide() : ChamferSide.OUTSIDE;
    boolean isOutside = side == ChamferSide.OUTSIDE;
    // Climb on an outside cut and conventional on an inside cut both need CCW; the other two
    // combinations need CW.
    boolean wantCCW = isOutside && cutDir == CutDirection.CLIMB
        || !isOutside && cutDir == CutDirection.CONVENTIONAL;
    boolean isCCW = toolPath.getDirection() == WindingDirection.CCW;
    Path oriented = (wantCCW != isCCW) ? toolPath.reverse() : toolPath;

    final var orderedPath = oriented;
    PathPoint entryPathPoint =
        op.getEntryPoint()
            .map(orderedPath::closestPointTo)
            .orElseGet(() -> orderedPath.getPointAtDistance(0.0));
    return orderedPath.reorderFrom(entryPathPoint);
  }

  private static void requireFeeds(Double hFeedRate, Double vFeedRate) {
    if (hFeedRate == null) {
      throw new IllegalStateException("Horizontal feed rate must be specified");
    }
    if (vFeedRate == null) {
      throw new IllegalStateException("Vertical feed rate must be specified");
    }
  }
}
