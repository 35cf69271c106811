package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Depth-stepped roughing of a heightfield model: from one depth-of-cut below
 * the stock top down to the model's lowest point. At each level the model
 * material at or above that level (grown by the finish allowance) is kept;
 * the rest of the footprint, shrunk by the tool radius for the tool center,
 * is cleared with the given {@link ClearingStrategy}.
 */
final class SurfaceRoughingPlanner {

    private static final double EPS = 1e-6;

    private final HeightSampler placed;
    private final Aabb bounds;
    private final double placedValleyZ;
    private final double sliceStep;
    private final double depthOfCut;
    private final double finishAllowance;
    private final double toolRadius;
    private final double toolWidth;
    private final double stepover;
    private final ClearingStrategy strategy;

    SurfaceRoughingPlanner(HeightSampler placed, Aabb bounds, double placedValleyZ,
                                   double sliceStep, double depthOfCut, double finishAllowance,
                                   double toolRadius, double toolWidth, double stepover,
                                   ClearingStrategy strategy) {
        this.placed = placed;
        this.bounds = bounds;
        this.placedValleyZ = placedValleyZ;
        this.sliceStep = sliceStep;
        this.depthOfCut = depthOfCut;
        this.finishAllowance = finishAllowance;
        this.toolRadius = toolRadius;
        this.toolWidth = toolWidth;
        this.stepover = stepover;
        this.strategy = strategy;
    }

    /**
     * Levels are visited top-most first, so the groups come out in cutting order from the top
     * down; a level with nothing to clear is left out.
     */
    List<CuttingGroup> plan() {
        PolygonSet footprint = footprint();
        List<CuttingGroup> groups = new ArrayList<>();
        for (double z : levels()) {
            CuttingGroup group = levelGroup(z, footprint);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Roughing levels, top-most first: one level per depth-of-cut step below
     * the stock top, plus a final level exactly at the model valley (so a
     * fractional remainder is not left uncut).
     */
    private List<Double> levels() {
        List<Double> zs = new ArrayList<>();
        // For example, a depth of cut of 1 and a valley at -2.5 give levels -1 and -2, then -2.5
        // is added after the loop.
        for (double z = -depthOfCut; z > placedValleyZ + EPS; z -= depthOfCut) {
            zs.add(z);
        }
        // Always added, so the list is never empty and the final level reaches the valley even
        // when it is a whole multiple of the step.
        zs.add(placedValleyZ);
        return zs;
    }

    @Nullable
    private CuttingGroup levelGroup(double z, PolygonSet footprint) {
        // Material to keep: everything >= z, grown by the finish allowance so
        // the finishing pass owns the final material band.
        PolygonSet keep = SurfaceSlicer.regionAtOrAbove(placed, bounds, sliceStep, z);
        // Offsetting an empty set is skipped; the empty keep is reused as the obstacle.
        PolygonSet obstacle = keep.isEmpty()
                ? keep
                : keep.offset(finishAllowance, OffsetOptions.defaults());
        PolygonSet clear = obstacle.isEmpty() ? footprint : footprint.difference(obstacle, FillRule.NON_ZERO);
        if (clear.isEmpty()) {
            return null;
        }
        // Region for the tool *center*: shrink the clear area by the tool radius.
        PolygonSet toolCenter = clear.offset(-toolRadius, OffsetOptions.defaults());
        if (toolCenter.isEmpty()) {
            return null;
        }
        List<CuttingPath> paths = strategy.generateClearing(toolCenter, toolWidth, stepover);
        if (paths.isEmpty()) {
            return null;
        }
        List<CuttingPath> stamped = new ArrayList<>(paths.size());
        for (CuttingPath path : paths) {
            // Clearing paths are planar, so each one is placed at this level's Z.
            stamped.add(path.atDepth(z));
        }
        return new CuttingGroup(stamped);
    }

    /**
     * The rectangle of the XY bounds, closed, with no islands.
     */
    private PolygonSet footprint() {
        double x0 = bounds.min().x();
        double y0 = bounds.min().y();
        double x1 = bounds.max().x();
        double y1 = bounds.max().y();
        List<PathSegment> segs = List.of(
                new LineSegment(new Point3D(x0, y0), new Point3D(x1, y0)),
                new LineSegment(new Point3D(x1, y0), new Point3D(x1, y1)),
                new LineSegment(new Point3D(x1, y1), new Point3D(x0, y1)),
                new LineSegment(new Point3D(x0, y1), new Point3D(x0, y0)));
        return PolygonConverter.toPolygonSet(new BasePath("footprint", segs, true), List.of());
    }
}
