package ca.lanrazo.cam.operation.drill;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.tools.endmills.VBit;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Operation that drills a hole at the geometric center of the selected
 * edge, with optional pecking (peck-drill cycles). (No islands — the drill
 * point comes solely from the edge. See {@link #supportsIslands()}.)
 *
 * <p>The drill point is derived from the edge (see {@link DrillGeometry} for
 * the centroid maths). Closed polygons resolve via area-weighted centroid
 * (shoelace formula); open paths use the start point of their first segment.
 *
 * Requires a spindle tool.
 *
 * Properties:
 * - peckDepth (optional): Z-distance per peck (mm); defaults depend on the tool type
 * - startDepth (optional): Top of hole (mm), defaults to 0
 * - endDepth (required): Bottom of hole (mm, negative)
 * - hFeedRate (required): Horizontal feed rate (mm/min)
 * - vFeedRate (required): Plunge feed rate (mm/min)
 * - rpm (required): Spindle speed (RPM)
 */
public class DrillOperation extends BaseOperation {

    // Peck retraction as a fraction of the cutting depth above the start depth: 0 retracts to the start depth.
    private static final double PECK_PULLBACK_FRACTION = 0.0;

    /**
     * Default V-bit peck depth as a fraction of the cutting height, further
     * scaled by the squared cosine of half the included angle.
     */
    private static final double VBIT_PECK_CAP = 0.3;

    /** Peck depth in mm. When null, a tool-dependent default is used. */
    @Nullable private Double peckDepth;

    public DrillOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    /**
     * Islands passed here are stored by the base class but never used, since supportsIslands()
     * returns false.
     */
    public DrillOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public DrillOperation(String name) {
        super(name);
    }

    // ------------------------------------------------------------------
    // Operation contract
    // ------------------------------------------------------------------

    @Override
    public boolean supportsIslands() { return false; }

    @Override
    public OperationCapabilities capabilities() {
        // Spindle tool with an edge only; islands are not used.
        return OperationCapabilities.SPINDLE_EDGE_ONLY;
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        return List.of(
                PropertyDescriptor.mm("endDepth", null, "Bottom of the hole, negative (mm)"),
                PropertyDescriptor.mmPerMin("hFeedRate", null, "Horizontal feed rate (mm/min)"),
                PropertyDescriptor.mmPerMin("vFeedRate", null, "Plunge feed rate (mm/min)"),
                PropertyDescriptor.rpm("rpm", null, "Spindle speed (RPM)")
        );
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        return List.of(
                PropertyDescriptor.mm("startDepth", 0.0, "Top of the hole (mm)"),
                PropertyDescriptor.mm("peckDepth", null,
                        "Z-distance per peck before retracting; defaults to one tool diameter for endmills "
                                + "and a sharpness-scaled fraction of cutting height for V-bits")
        );
    }

    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.spindleTool();
    }

    // ------------------------------------------------------------------
    // Entry strategy — plunge is the only supported mode for drilling.
    // ------------------------------------------------------------------

    @Override
    protected EntryStrategy resolveEntryStrategy() {
        return new PlungeEntry();
    }

    // ------------------------------------------------------------------
    // Drill-specific state
    // ------------------------------------------------------------------

    /**
     * Gets the peck depth in mm.
     * Null means the tool-dependent default.
     */
    @Nullable
    public Double getPeckDepth() {
        return peckDepth;
    }

    /**
     * Sets the peck depth in mm.
     * Must be greater than 0. Null resets to the tool-dependent default.
     */
    public void setPeckDepth(@Nullable Double peckDepth) {
        Double old = this.peckDepth;
        this.peckDepth = peckDepth;
        firePropertyChange("peckDepth", old, peckDepth);
    }

    // ------------------------------------------------------------------
    // Geometry accessors — delegated to DrillGeometry.
    // ------------------------------------------------------------------

    /** Returns the drill point in XY-stock-relative coordinates. */
    @Nullable
    public Point3D resolveDrillPoint() {
        return DrillGeometry.drillPoint(this);
    }

    /**
     * Returns true when {@link #resolveDrillPoint()} lies inside the edge polygon
     * (or the edge isn't closed). An L/U/crescent edge can have its centroid land
     * outside the material.
     */
    public boolean isDrillPointInsideEdge() {
        return DrillGeometry.isDrillPointInsideEdge(this);
    }

    @Nullable
    @Override
    public PolygonSet getOperationRegion() {
        return DrillGeometry.region(this);
    }

    /**
     * Returns the stock-derived swept volume (drill bore) at XY stock-relative
     * coordinates, or null when the operation isn't yet fully configured (no edge,
     * no tool, no end depth).
     */
    @Override
    public Volume getOperationVolume(StockVolume stockVolume) {
        return DrillGeometry.volume(this, stockVolume);
    }


    // ------------------------------------------------------------------
    // Toolpath generation
    // ------------------------------------------------------------------

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        // Checks run in this order so the first missing piece (edge, containment, tool, depth) is
        // the one reported.
        Point3D drillPoint = resolveDrillPoint();
        if (drillPoint == null) {
            throw new IllegalStateException("Drill operation has no edge to derive a drill point from");
        }
        // Refuses to generate a path for a concave edge whose centroid lands outside the material.
        if (!isDrillPointInsideEdge()) {
            throw new IllegalStateException(
                    "Drill point (centroid "
                            + String.format("%.3f, %.3f", drillPoint.x(), drillPoint.y())
                            + ") falls outside the edge polygon — typical of L/U/crescent shapes. "
                            + "Split the edge into convex sub-shapes or set an explicit drill location.");
        }

        Tool tool = DrillGeometry.resolveTool(this);
        if (tool == null) {
            throw new IllegalStateException("Drill operation requires a tool");
        }

        Double endDepthVal = resolveEndDepthValue();
        if (endDepthVal == null) {
            throw new IllegalStateException("End depth must be specified");
        }

        double startDepth = resolveStartDepthValue();
        double endDepth = endDepthVal;
        double cuttingDepth = startDepth - endDepth;  // depth below start, positive

        if (cuttingDepth <= 0) {
            throw new IllegalStateException("End depth must be below start depth");
        }

        // The 1e-9 tolerance lets a depth equal to the tool height pass despite floating-point
        // rounding.
        if (cuttingDepth > tool.getHeight() + 1e-9) {
            throw new IllegalStateException(String.format(
                    "Drill depth %.3fmm exceeds tool '%s' cutting height %.3fmm",
                    cuttingDepth, tool.getName(), tool.getHeight()));
        }

        // Resolved against the actual cutting depth, so the endmill default never exceeds the hole
        // depth.
        double peck = resolvePeckDepth(tool, cuttingDepth);

        // Peck retraction level, relative to the start depth
        double pullbackZ = startDepth + cuttingDepth * PECK_PULLBACK_FRACTION;

        // Build the drill path: alternating plunge-into and retract moves, all at the
        // resolved drill point.
        //
        //   start → (x, y, startDepth)         [above hole]
        //   peck 1 → (x, y, startDepth - peck) [feed down]
        //   retract → (x, y, pullback)
        //   peck 2 → (x, y, startDepth - 2*peck)
        //   …last peck → at endDepth, no retract after
        double x = drillPoint.x();
        double y = drillPoint.y();
        List<Point3D> vertices = new ArrayList<>();

        // Move to hole location at start depth
        vertices.add(new Point3D(x, y, startDepth));

        double z = startDepth;
        // Start 0, end -5, peck 2 gives Z moves -2, retract, -4, retract, -5, with no retract
        // after the last peck.
        while (z > endDepth) {
            // Clamping to endDepth makes the final peck shorter when the depth is not a whole
            // multiple of the peck, and guarantees the loop ends exactly at endDepth.
            double nextZ = Math.max(z - peck, endDepth);

            // Feed to next peck depth
            vertices.add(new Point3D(x, y, nextZ));

            // Retract if there's more drilling to do
            if (nextZ > endDepth) {
                vertices.add(new Point3D(x, y, pullbackZ));
            }

            z = nextZ;
        }

        CuttingPath line = new CuttingLine(vertices);
        CuttingGroup group = new CuttingGroup(List.of(line));
        return List.of(group);
    }

    // ------------------------------------------------------------------
    // Validation — operation-specific checks live in DrillValidator.
    // ------------------------------------------------------------------

    @Override
    public List<ValidationIssue> validateOperation() {
        return DrillValidator.validate(this, super.validateOperation());
    }

    /**
     * Resolves the peck depth used for toolpath generation. An explicit positive
     * value is used as-is. V-bits default to a sharpness-scaled fraction of their
     * cutting height; other tools default to one tool diameter, capped at the
     * cutting depth.
     */
    public double resolvePeckDepth(Tool tool, double cuttingDepth) {
        // A zero or negative stored peck is ignored here and falls through to the default;
        // validation reports it separately.
        if (peckDepth != null && peckDepth > 0) {
            return peckDepth;
        }
        if (tool instanceof VBit) {
            double half = Math.toRadians(tool.getAngle()) / 2.0;
            double cosHalf = Math.cos(half);
            // A 90° V-bit with 10 mm height gives 10 × 0.3 × cos²(45°) = 1.5 mm; sharper bits have
            // larger cosines and so peck deeper.
            return tool.getHeight() * VBIT_PECK_CAP * cosHalf * cosHalf;
        }
        // Width at full height is the tool's widest diameter.
        double diameter = tool.getWidthAtHeight(tool.getHeight());
        return Math.min(diameter, cuttingDepth);
    }

    @Override
    public String toString() {
        return "DrillOperation[name=" + getName() + "]";
    }

    @Override
    public Operation copy() {
        DrillOperation copy = new DrillOperation(getName() + " (Copy)");
        copyStateTo(copy);
        // The peck depth is drill-specific state, so it is copied here in addition to the
        // base-class state.
        copy.peckDepth = this.peckDepth;
        return copy;
    }
}
