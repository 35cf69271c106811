package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.pocket.clearing.PathLoopFlattener;
import ca.lanrazo.cam.operation.pocket.clearing.ScanlineFill;
import ca.lanrazo.cam.operation.selector.FillRegionResolver;
import ca.lanrazo.cam.operation.selector.IslandNesting;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A fill operation for laser tools: burns a solid hatch of parallel scan
 * lines over the selected region (or edge + islands), repeated {@code numPasses}
 * times at an optional per-pass {@code zStep}.
 *
 * <p>The fill region is resolved from whichever of the selector or
 * edge + islands is set — see {@link FillRegionResolver} — and filled with a
 * {@link ScanlineFill scan-line fill}.</p>
 */
public class LaserFillOperation extends AbstractLaserLineOperation {

    /** Angle of the scan lines, degrees. Defaults to horizontal. */
    private double hatchAngle = 0.0;

    /**
     * Center-to-center line spacing (mm), or {@code null} to derive it from
     * the stepover fraction × beam diameter.
     */
    @Nullable
    private Double lineSpacing;

    /** Extra clearance (mm) added to the automatic scan overscan. */
    private static final double EDGE_CLEARANCE_MM = 2.0;

    public LaserFillOperation(UUID id, String name, Path edge, List<Path> islands) {
        super(id, name, edge, islands);
    }

    public LaserFillOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public LaserFillOperation(String name) {
        super(name);
    }

    /** Angle of the scan lines, degrees. Defaults to horizontal. */
    public double getHatchAngle() {
        return hatchAngle;
    }

    public void setHatchAngle(double hatchAngle) {
        double old = this.hatchAngle;
        this.hatchAngle = hatchAngle;
        firePropertyChange("hatchAngle", old, hatchAngle);
    }

    /** Absolute scan-line spacing override in mm, or {@code null} when derived. */
    @Nullable
    public Double getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(@Nullable Double lineSpacing) {
        Double old = this.lineSpacing;
        this.lineSpacing = lineSpacing;
        firePropertyChange("lineSpacing", old, lineSpacing);
    }

    @Override
    public boolean supportsIslands() {
        // The fill resolves an edge + islands outline itself.
        return true;
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        Project project = getProject();
        if (project == null) {
            throw new IllegalStateException("Operation must be associated with a project");
        }
        ToolPreset preset = getToolPreset()
                .orElseThrow(() -> new IllegalStateException("Operation must have a tool preset"));
        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) {
            throw new IllegalStateException("Tool preset must have a tool");
        }

        // Flatten every region's edge and islands into loops for the scan-line fill.
        List<IslandNesting.FillRegion> regions = FillRegionResolver.resolve(
                getSelector(), project, getEdge(), getIslands());
        // No resolvable region gives no cutting groups rather than an error.
        if (regions.isEmpty()) {
            return List.of();
        }
        List<double[]> loops = new ArrayList<>();
        for (IslandNesting.FillRegion region : regions) {
            // Edges and islands go into one flat loop list, so the scan-line fill must tell holes
            // from outlines using the loops alone.
            loops.add(PathLoopFlattener.flatten(region.edge()));
            for (Path island : region.islands()) {
                loops.add(PathLoopFlattener.flatten(island));
            }
        }

        // Spacing is based on the beam width at height 0.
        double stepover = resolveStepover(tool.getWidthAtHeight(0.0));
        ScanlineFill.Runs runs = ScanlineFill.generate(loops, stepover, hatchAngle);
        // When no scan line crosses the region, there are no groups and the overscan is never
        // computed.
        if (runs.segments().isEmpty()) {
            return List.of();
        }

        // One serpentine per pass at the same power and overscan, each pass
        // stepped down by the Z step.
        double overscan = resolveFillOverscan(runs.directionX(), runs.directionY());
        int burnPower = resolvePowerValue();
        // Math.max unboxes the pass count, so a null from resolveNumPassesValue would throw here;
        // values below 1 become one pass.
        int passes = Math.max(1, resolveNumPassesValue());
        List<CuttingGroup> groups = new ArrayList<>(passes);
        for (int pass = 0; pass < passes; pass++) {
            // The Z step is resolved again on every pass but does not change between them, so the
            // depths are evenly spaced.
            double depth = -pass * resolveZStepValue();
            CuttingLine serpentine = SerpentineBuilder.build(runs.segments(),
                    runs.directionX(), runs.directionY(), stepover, overscan,
                    burnPower, depth,
                    LaserScanCompensation.resolve(getProject()));
            // The builder may return null; such a pass is skipped instead of adding an empty
            // group.
            if (serpentine != null) {
                groups.add(new CuttingGroup(List.of(serpentine)));
            }
        }
        return groups;
    }

    /**
     * The scan-line spacing: an explicit absolute {@link #lineSpacing} wins;
     * otherwise a stepover fraction (operation override → preset → one full
     * spot) multiplies the beam diameter.
     */
    private double resolveStepover(double toolWidth) {
        Double spacing = lineSpacing;
        if (spacing != null) {
            // An explicit spacing is used as-is in mm and is not scaled by the beam width.
            if (spacing <= 0) {
                throw new IllegalStateException("Line spacing must be greater than 0");
            }
            return spacing;
        }
        Double fraction = explicitStepoverFraction();
        // The fraction scales the beam width. Example: 0.5 on a 0.2 mm beam gives 0.1 mm spacing;
        // with no fraction set, the spacing is one full beam width.
        double stepover = fraction != null ? fraction * toolWidth : toolWidth;
        if (stepover <= 0) {
            throw new IllegalStateException("Stepover must be greater than 0");
        }
        return stepover;
    }

    /**
     * The explicit override-or-preset stepover fraction, or null when
     * neither is set.
     */
    @Nullable
    private Double explicitStepoverFraction() {
        // The operation's own stepover wins over the preset's.
        if (getStepover() != null) {
            return getStepover();
        }
        // Presets that are not BaseToolPreset add no fraction.
        return getToolPreset()
                .filter(BaseToolPreset.class::isInstance)
                .map(p -> ((BaseToolPreset) p).getStepover())
                .orElse(null);
    }

    /**
     * The configured scan overscan when positive; otherwise an estimate from
     * the feed rate and the machine's axis accelerations along the scan
     * direction, plus {@link #EDGE_CLEARANCE_MM}.
     */
    private double resolveFillOverscan(double dirX, double dirY) {
        double configured = getOverscanDistance();
        // Any positive configured value is used as-is, and EDGE_CLEARANCE_MM is not added to it.
        if (configured > 0) {
            return configured;
        }
        double ax = 0.0;
        double ay = 0.0;
        Project project = getProject();
        // With no project or machine, both accelerations stay 0 and the estimate comes only from
        // the feed rate plus the clearance.
        if (project != null && project.getMachine() != null) {
            ax = project.getMachine().getXAcceleration();
            ay = project.getMachine().getYAcceleration();
        }
        return LaserScanOverscan.resolve(resolveHFeedRate(), ax, ay, dirX, dirY, 0.0)
                + EDGE_CLEARANCE_MM;
    }

    @Override
    protected double resolveOverscanDistance() {
        // This base hook returns 0 because the fill computes its own overscan in
        // resolveFillOverscan.
        return 0.0;
    }

    @Override
    protected boolean fansOutOverRegions() {
        // All regions are filled by this one operation.
        return false;
    }

    /**
     * The union of the resolved fill regions (each edge with its islands),
     * or null when nothing resolves.
     */
    @Nullable
    @Override
    public PolygonSet getOperationRegion() {
        PolygonSet result = null;
        for (IslandNesting.FillRegion region : FillRegionResolver.resolve(
                getSelector(), getProject(), getEdge(), getIslands())) {
            PolygonSet rs = PolygonConverter.toPolygonSet(region.edge(), region.islands());
            // Regions that do not convert to a polygon set, or that convert to an empty one, are
            // left out of the union.
            if (rs == null || rs.isEmpty()) {
                continue;
            }
            // Union uses NON_ZERO, so overlapping regions merge instead of cancelling.
            result = result == null ? rs : result.union(rs, FillRule.NON_ZERO);
        }
        return result;
    }

    @Override
    public String toString() {
        return "LaserFillOperation[name=" + getName()
                + ", power=" + resolvePowerValue()
                + ", angle=" + hatchAngle
                + ", selector=" + (getSelector() != null) + "]";
    }

    @Override
    public Operation copy() {
        LaserFillOperation copy = new LaserFillOperation(getName() + " (Copy)");
        copyStateTo(copy);
        // Laser settings kept by the parent class are copied separately from the general operation
        // state.
        copyLaserStateTo(copy);
        copy.hatchAngle = this.hatchAngle;
        copy.lineSpacing = this.lineSpacing;
        return copy;
    }

    @Override
    public OperationCapabilities capabilities() {
        return new OperationCapabilities(true, true, false, List.of("laser"));
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        return List.of(
                PropertyDescriptor.mmPerMin("hFeedRate", null, "Cutting feed rate (mm/min)"),
                new PropertyDescriptor("power", "int", null, null, "Laser power (0–1000)"),
                new PropertyDescriptor("hatchAngle", "double", "deg", 0.0,
                        "Angle of the scan lines in degrees"),
                PropertyDescriptor.frac("stepover", 1.0,
                        "Scan-line spacing as a fraction of the beam spot (0–1; "
                                + "1 = one full spot). This is a percentage of the spot, "
                                + "not a distance — for an absolute value set line spacing instead."),
                PropertyDescriptor.mm("lineSpacing", null,
                        "Absolute scan-line spacing (mm); overrides the stepover fraction when set")
        );
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
        base.add(new PropertyDescriptor("numPasses", "int", null, null,
                "Number of fill passes over the region"));
        base.add(PropertyDescriptor.mm("zStep", null,
                "Z step between passes (mm); 0 keeps every pass at the same Z"));
        base.add(PropertyDescriptor.mm("overscanDistance", 0.0,
                "Distance the beam overshoots each scan-line end (mm) to even out edge dwell"));
        return List.copyOf(base);
    }
}
