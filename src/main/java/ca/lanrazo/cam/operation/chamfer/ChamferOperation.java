package ca.lanrazo.cam.operation.chamfer;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLoop;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * An operation that chamfers edges using a V-bit or angled tool with the tool tip kept in constant
 * Z.
 *
 * <p>This operation only works on edge paths; islands are not supported.
 *
 * <p>Key concepts:
 *
 * <ul>
 *   <li>Uses angled tools (V-bits, chamfer bits) with constant Z
 *   <li>Tool position offset from the edge by half the tool width at the chamfer depth
 *   <li>Outside chamfer: tool moves outward
 *   <li>Inside chamfer: tool moves inward
 * </ul>
 */
public class ChamferOperation extends BaseOperation {

  /** Clearance buffer used by the preview operation region (see {@link #getOperationRegion()}). */
  private static final double WASTE_BUFFER_MM = 0.1;

  /** Depth of the chamfer (vertical distance down from the start depth). */
  private Double chamferDepth;

  /** Whether this is an inside or outside chamfer. */
  private ChamferSide chamferSide;

  /**
   * Creates a new chamfer operation with a specific ID.
   *
   * @param id the unique identifier for this operation
   * @param name the operation name
   * @param edge the edge path to chamfer (selected edge)
   * @param islands optional island paths (no-go zones)
   */
  public ChamferOperation(
      UUID id,
      String name,
      @Nullable Path edge,
      @Nullable List<Path> islands) {
    super(id, name, edge, islands);
  }

  /**
   * Creates a new chamfer operation.
   *
   * @param name the operation name
   * @param edge the edge path to chamfer (selected edge)
   * @param islands island paths (no-go zones)
   */
  public ChamferOperation(String name, Path edge, List<Path> islands) {
    super(name, edge, islands);
  }

  /**
   * Creates a new chamfer operation without an edge path.
   *
   * @param name the operation name
   */
  public ChamferOperation(String name) {
    super(name);
  }

  /** Chamfer works along a single edge, so island paths are not applicable. */
  @Override
  public boolean supportsIslands() {
    return false;
  }

  @Override
  public ToolRequirement getToolRequirement() {
    return ToolRequirements.tapered();
  }

  /** Gets the chamfer depth (vertical distance down from the start depth). */
  public Double getChamferDepth() {
    return chamferDepth;
  }

  /**
   * Sets the chamfer depth.
   *
   * @param depth the chamfer depth in mm
   */
  public void setChamferDepth(double depth) {
    // The value is boxed on assignment, so listeners always see a non-null new value; the old
    // value is null until the depth is first set.
    var old = this.chamferDepth;
    this.chamferDepth = depth;
    firePropertyChange("chamferDepth", old, depth);
  }

  /** Gets whether this is an inside or outside chamfer. */
  public ChamferSide getSide() {
    return chamferSide;
  }

  /**
   * Sets whether this is an inside or outside chamfer.
   *
   * @param side the chamfer side
   */
  public void setSide(ChamferSide side) {
    var old = this.chamferSide;
    this.chamferSide = side;
    firePropertyChange("chamferSide", old, side);
  }

  // ========================================================================
  // Chamfer Width Calculation
  // ========================================================================

  /**
   * Calculates the chamfer width as the tool's cutting width at the chamfer depth.
   *
   * @return the chamfer width in mm
   * @throws IllegalStateException if no tool preset/tool is assigned
   */
  public double calculateChamferWidth() {
    // A preset pointing at a tool id the project no longer has is treated the same as no preset.
    var preset = getToolPreset().orElse(null);
    if (preset == null || getProject() == null
        || getProject().tools().get(preset.getToolId()) == null) {
      throw new IllegalStateException(
          "Cannot calculate chamfer width - no tool preset assigned");
    }

    var tool = getProject().tools().get(preset.getToolId());

    // Chamfer depth if set, otherwise 1 mm
    double depth = chamferDepth != null ? chamferDepth : 1.0;

    // Section the tool at this operation's depth.
    return tool.getWidthAtHeight(depth);
  }

  /**
   * Calculates the tool offset from the edge position. The tool position is offset from the edge to
   * achieve the correct chamfer geometry.
   *
   * <p>Offset direction based on side:
   *
   * <ul>
   *   <li>OUTSIDE: outward
   *   <li>INSIDE: inward
   * </ul>
   *
   * @return the tool offset in mm (positive = outward, negative = inward)
   */
  double calculateToolOffset() {
    double chamferWidth = calculateChamferWidth();
    // Half the width because the tool is centred on the path: for a width of 4 mm the centre sits
    // 2 mm off the edge, so one flank reaches the edge itself.
    double halfWidth = chamferWidth / 2.0;

    // A null side behaves as OUTSIDE here, in the operation region and in path orientation, so all
    // three agree.
    ChamferSide side = chamferSide != null ? chamferSide : ChamferSide.OUTSIDE;
    return switch (side) {
      case OUTSIDE -> halfWidth; // Move outward
      case INSIDE -> -halfWidth; // Move inward
    };
  }

  /**
   * The band of material the chamfer touches: the edge grown by the chamfer width plus a small
   * buffer on the cut side, minus the edge grown on the other side.
   */
  @Override
  @Nullable
  public PolygonSet getOperationRegion() {
    if (isSelectorFanout()) {
      return OperationRegionFanout.region(this);
    }

    // Returns null rather than throwing so preview callers can skip an operation that is not yet
    // fully configured.
    Path edge = getEdge().orElse(null);
    if (edge == null) {
      return null;
    }

    double chamferWidth;
    try {
      chamferWidth = calculateChamferWidth();
    } catch (IllegalStateException e) {
      return null;
    }

    // The region is built from the full width plus the buffer, not the half-width tool offset, so
    // it covers the whole band the flank can touch.
    ChamferSide side = chamferSide != null ? chamferSide : ChamferSide.OUTSIDE;
    // Chamfer width plus a small clearance buffer.
    double depth = chamferWidth + WASTE_BUFFER_MM;
    double outerOffset; // toward/into the waste
    double innerOffset; // toward/into the material
    // Band = edge grown outward minus edge grown inward.
    switch (side) {
      case OUTSIDE -> {
        outerOffset = depth;
        innerOffset = 0.0;
      }
      case INSIDE -> {
        outerOffset = 0.0;
        innerOffset = -depth;
      }
      // Unreachable for the two current enum values; the switch statement requires it to assign
      // both offsets on every path.
      default -> {
        return null;
      }
    }

    Polygon edgePoly = PolygonConverter.toPolygon(edge);
    if (edgePoly == null) {
      return null;
    }
    // The edge is forced counter-clockwise so a positive offset grows the shape and a negative one
    // shrinks it, whatever the edge's drawn winding.
    PolygonSet edgePolySet = new PolygonSet(edgePoly.ensureCCW());
    PolygonSet outerRegion =
        edgePolySet.offset(outerOffset, OffsetOptions.defaults().withStrategy(executionStrategy()));
    PolygonSet innerRegion =
        edgePolySet.offset(innerOffset, OffsetOptions.defaults().withStrategy(executionStrategy()));
    PolygonSet corridor = outerRegion.difference(innerRegion, FillRule.NON_ZERO);
    // An empty corridor, as when an inward offset collapses a small shape, is reported as null
    // like the other unconfigured cases.
    return corridor.isEmpty() ? null : corridor;
  }

  /**
   * The operation's removal solid: the chamfer band swept from the start depth down the chamfer
   * depth.
   */
  @Override
  public Volume getOperationVolume(StockVolume stockVolume) {
    PolygonSet region = getOperationRegion();
    if (region == null) {
      // Null flows out unchanged when there is no region, so callers must handle a missing volume.
      return null;
    }
    double chamferD = chamferDepth != null ? chamferDepth : 1.0;
    double sd = resolveStartDepthValue();
    // The solid spans from the start depth down by the chamfer depth, e.g. start 0 and depth 1.5
    // gives Z from -1.5 to 0.
    return stockVolume.polygon(region, sd - chamferD, sd);
  }

  /** A single loop along the offset edge at the chamfer Z. */
  @Override
  protected List<CuttingGroup> createCuttingGroups() {
    ChamferParams params = ChamferParamResolver.resolveParams(this);
    // Every point is cut at one Z; the angled flank, not depth changes, forms the sloped face.
    CuttingLoop loop = CuttingPathConverter.toLoop(params.toolPath(), params.chamferZ());
    var group = new CuttingGroup(List.of(loop));
    return List.of(group);
  }

  /** Resolved entry + geometry for a chamfer toolpath. See {@link ChamferParamResolver}. */
  record ChamferParams(
      Path toolPath,
      Point3D entryPoint,
      double chamferZ,
      double hFeedRate,
      double vFeedRate,
      EntryStrategy entryStrategy,
      double safeZ,
      double clearance) {}

  @Override
  public OperationCapabilities capabilities() {
    return OperationCapabilities.SPINDLE_EDGE_ONLY;
  }

  @Override
  public List<PropertyDescriptor> requiredProperties() {
    List<PropertyDescriptor> base =
        new ArrayList<>(super.requiredProperties());
    base.add(
        PropertyDescriptor.mm(
            "chamferDepth", null, "Vertical chamfer depth (mm)"));
    base.add(
        new PropertyDescriptor(
            "side",
            PropertyDescriptor.enumType(ChamferSide.class),
            null,
            null,
            "INSIDE / OUTSIDE — which side of the edge to chamfer"));
    // An immutable copy so callers cannot add to the descriptor list.
    return List.copyOf(base);
  }

  @Override
  public String toString() {
    return "ChamferOperation[name=" + getName()
        + ", side=" + getSide()
        + ", depth=" + getChamferDepth() + "]";
  }

  @Override
  public ChamferOperation copy() {
    var copy = new ChamferOperation(getName() + " (Copy)");
    copyStateTo(copy);
    // Fields are copied directly, bypassing the setters, so no change events fire on the new copy.
    copy.chamferDepth = this.chamferDepth;
    copy.chamferSide = this.chamferSide;
    return copy;
  }
}
