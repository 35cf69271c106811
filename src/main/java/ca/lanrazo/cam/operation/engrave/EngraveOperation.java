/*
 * Defines an engraving operation that cuts along its edge path plus any island paths at successive
 * depths. Planning runs through createCuttingGroups, which takes validated settings from
 * resolveParams and emits one cutting group per depth pass. The XY corridor and the carved solid
 * come from EngraveGeometry, which sweeps the same edge-then-islands list by half the tool width
 * at the cutting height. Path ordering comes from EngravePathOrderer. A project and a tool preset
 * must be attached before planning, or resolveParams throws.
 */
package ca.lanrazo.cam.operation.engrave;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.DepthCalculator;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Concrete implementation of an engraving operation.
 * Implements selectable-path operation with spindle edge form factor.
 */
public class EngraveOperation extends BaseOperation {

    /**
     * Construct an engrave operation with an explicit id, edge and islands.
     */
    public EngraveOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    /**
     * Construct an engrave operation with an edge and islands.
     */
    public EngraveOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    /**
     * Construct an engrave operation with only a name.
     */
    public EngraveOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        return false;
    }

    @Override
    public OperationCapabilities capabilities() {
        return OperationCapabilities.SPINDLE_EDGE_ONLY;
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        List<PropertyDescriptor> base = new ArrayList<>(super.requiredProperties());
        // depthOfCut is added as a required millimetre property on top of the base list, and
        // List.copyOf returns an unmodifiable snapshot.
        base.add(PropertyDescriptor.mm("depthOfCut", null,
                "Maximum depth removed per pass (required for engrave) (mm)"));
        return List.copyOf(base);
    }

    /** The engraving corridor — see {@link EngraveGeometry#region}. */
    @Nullable
    @Override
    public PolygonSet getOperationRegion() {
        // Returns null when there is no edge or island, or when the preset's tool cannot be found;
        // a selector fan-out op instead gets the union of its produced faces' regions.
        return EngraveGeometry.region(this);
    }

    /** The carved solid — see {@link EngraveGeometry#volume}. */
    @Override
    public Volume getOperationVolume(StockVolume stockVolume) {
        // The corridor is extruded between the start and end depths, taking an unset start as 0
        // and an unset end as minus the cutting height; min/max order them, so a start of 0 and an
        // end of -1.5 give a solid from z -1.5 to 0.
        return EngraveGeometry.volume(this, stockVolume);
    }

    // --- internal model + planning ---

    /** Resolved engrave parameters for cutting-group planning. */
    protected record EngraveParams(
            List<Path> paths,
            double startDepth,
            double endDepth,
            double depthOfCut,
            double hFeedRate,
            double vFeedRate,
            EntryStrategy entryStrategy,
            Double finishPass,
            boolean springPass,
            double safeZ,
            double clearance
    ) {
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        // resolveParams throws before any pass is computed if a required setting is missing.
        EngraveParams params = resolveParams();
        if (params.paths().isEmpty()) {
            throw new IllegalStateException("Engrave operation has no paths to engrave");
        }
        List<Double> depths = DepthCalculator.calculatePassesWithFinish(
                params.startDepth(), params.endDepth(), params.depthOfCut(), params.finishPass());
        // A spring pass repeats the final depth once more: if the calculator yields [-0.5, -1.0]
        // with end -1.0, this gives [-0.5, -1.0, -1.0]. It is skipped when no depths were
        // produced, and the list is copied into a new ArrayList before the add.
        if (params.springPass() && !depths.isEmpty()) {
            depths = new ArrayList<>(depths);
            depths.add(params.endDepth());
        }
        List<CuttingGroup> groups = new ArrayList<>();
        // Each depth becomes one group with a cutting path for every non-empty path, in
        // edge-then-islands order; a depth whose paths are all empty adds no group, so the result
        // can be empty.
        for (double depth : depths) {
            List<CuttingPath> cuttingPaths = new ArrayList<>();
            for (Path path : params.paths()) {
                if (!path.getSegments().isEmpty()) {
                    cuttingPaths.add(CuttingPathConverter.toCuttingPath(path, depth));
                }
            }
            if (!cuttingPaths.isEmpty()) {
                groups.add(new CuttingGroup(cuttingPaths));
            }
        }
        return groups;
    }

    /**
     * A missing project or preset fails with IllegalArgumentException. A missing end depth or feed
     * rate, or a depth of cut that is null or not positive, fails with IllegalStateException.
     * Start depth, finish pass and spring pass default to 0.0, 0.0 and false.
     */
    protected EngraveParams resolveParams() {
        Project project = getProject();
        if (project == null) {
            throw new IllegalArgumentException("Operation must be associated with a project");
        }
        ToolPreset preset = getToolPreset().orElse(null);
        if (preset == null) {
            throw new IllegalArgumentException("Operation must have a tool preset");
        }
        // The edge, if set, comes first, followed by every island: the same list EngraveGeometry
        // sweeps for the region.
        List<Path> paths = new ArrayList<>();
        Path edge = getEdge().orElse(null);
        if (edge != null) {
            paths.add(edge);
        }
        paths.addAll(getIslands());
        Double startDepth = resolveStartDepthValue();
        Double endDepth = resolveEndDepthValue();
        Double depthOfCut = resolveDepthOfCutValue();
        Double hFeedRate = resolveHFeedRateValue();
        Double vFeedRate = resolveVFeedRateValue();
        EntryStrategy entryStrategy = resolveEntryStrategyValue();
        Double finishPass = resolveFinishPassValue();
        Boolean springPassObj = resolveSpringPassValue();
        double safeZ = project.getSafeZ();
        double clearance = project.getClearance();
        if (endDepth == null) {
            throw new IllegalStateException("End depth must be specified");
        }
        if (depthOfCut == null || depthOfCut <= 0) {
            throw new IllegalStateException("Depth of cut must be specified and positive");
        }
        if (hFeedRate == null) {
            throw new IllegalStateException("Horizontal feed rate must be specified");
        }
        if (vFeedRate == null) {
            throw new IllegalStateException("Vertical feed rate must be specified");
        }
        return new EngraveParams(
                paths,
                startDepth != null ? startDepth : 0.0,
                endDepth,
                depthOfCut,
                hFeedRate,
                vFeedRate,
                entryStrategy,
                finishPass != null ? finishPass : 0.0,
                springPassObj != null && springPassObj,
                safeZ,
                clearance
        );
    }

    /** Given paths, compute optimized ordering (delegates to {@link EngravePathOrderer}). */
    protected List<Path> optimizePathOrder(List<Path> paths) {
        // Without a start position, ordering begins from the origin.
        return EngravePathOrderer.order(paths, new Point3D(0.0, 0.0, 0.0));
    }

    protected List<Path> optimizePathOrder(List<Path> paths, Point3D startPosition) {
        return EngravePathOrderer.order(paths, startPosition);
    }

    @Override
    public String toString() {
        return "EngraveOperation[name=" + getName() + "]";
    }

    @Override
    public Operation copy() {
        // The copy gets a " (Copy)" suffix, so "Logo" becomes "Logo (Copy)", and is then passed to
        // copyStateTo.
        EngraveOperation copy = new EngraveOperation(getName() + " (Copy)");
        copyStateTo(copy);
        return copy;
    }
}
