package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingLoop;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The cutting-strategy assembly for one {@link SurfaceFinishOperation}: shallow-ground raster,
 * then steep-wall waterline, in that order.
 *
 * <p>Everything is measured in stock-relative Z (the sampler {@code placed} carries the op's stock
 * placement). {@code zStep} is the waterline level spacing.
 */
final class SurfaceFinishPlanner {

    /**
     * Tolerance for the last waterline level above the valley and for treating a contour tangent
     * as degenerate.
     */
    private static final double EPS = 1e-6;

    /** Lower bound on the slope angle used for compensation, keeping the offset finite (degrees). */
    private static final double MIN_SLOPE_DEG = 1.0;

    private final HeightSampler placed;
    private final Aabb bounds;
    private final double peakZ;
    private final double valleyZ;
    private final double sampleStep;
    private final double lineSpacing;
    private final double zStep;
    private final double toolRadius;
    private final SweepProfile profile;
    private final boolean scanAlongX;
    private final double steepAngleThreshold;

    SurfaceFinishPlanner(HeightSampler placed, Aabb bounds, double peakZ, double valleyZ,
                         double sampleStep, double lineSpacing, double zStep, double toolRadius,
                         SweepProfile profile, boolean scanAlongX, double steepAngleThreshold) {
        this.placed = placed;
        this.bounds = bounds;
        this.peakZ = peakZ;
        this.valleyZ = valleyZ;
        this.sampleStep = sampleStep;
        this.lineSpacing = lineSpacing;
        this.zStep = zStep;
        this.toolRadius = toolRadius;
        this.profile = profile;
        this.scanAlongX = scanAlongX;
        this.steepAngleThreshold = steepAngleThreshold;
    }

    /** Shallow-ground raster followed by steep-wall waterline groups. */
    List<CuttingGroup> plan() {
        List<CuttingGroup> groups = new ArrayList<>();
        // Raster groups come first, and the operation keeps the emitted order, so shallow ground
        // is finished before the steep walls.
        addRaster(groups);
        groups.addAll(waterline());
        return groups;
    }

    // ─── Shallow-ground raster ───────────────────────────────────────────

    private void addRaster(List<CuttingGroup> groups) {
        ToolDropCutter cutter = new ToolDropCutter(placed, profile, sampleStep);
        PointMask shallow = (x, y) -> {
            double a = SurfaceSlope.angleDeg(placed, x, y, sampleStep);
            // Strictly below the threshold; the waterline uses >=, so each point goes to exactly
            // one strategy. Unknown slope goes to neither here.
            return !Double.isNaN(a) && a < steepAngleThreshold;
        };
        // No Z floor: the tip follows the surface.
        SurfaceRasterPlanner planner = new SurfaceRasterPlanner(cutter, bounds, lineSpacing,
            sampleStep, scanAlongX, null, shallow);
        List<CuttingLine> lines = planner.scanLines();
        if (!lines.isEmpty()) {
            groups.add(new CuttingGroup(new ArrayList<>(lines)));
        }
    }

    // ─── Steep-wall waterline ────────────────────────────────────────────

    /**
     * Waterline levels from just below the peak down to the valley, {@code zStep} apart. Each
     * level slices the surface at {@code z} and offsets every outer contour of the region at or
     * above it, keeping only its steep parts.
     */
    List<CuttingGroup> waterline() {
        List<CuttingGroup> groups = new ArrayList<>();
        // Starts one step below the peak, since the peak level itself is a single point, and stops
        // before reaching the valley. Example: peak 0, valley -10, step 3 gives levels -3, -6, -9.
        for (double z = peakZ - zStep; z > valleyZ + EPS; z -= zStep) {
            PolygonSet keep = SurfaceSlicer.regionAtOrAbove(placed, bounds, sampleStep, z);
            if (keep.isEmpty()) continue;
            for (Polygon outer : keep.outerBoundaries()) {
                Path ring = PolygonConverter.toPath(outer, "waterline");
                if (ring == null) continue;
                addCompensatedLoop(groups, ring, z);
            }
        }
        return groups;
    }

    /**
     * Offset one level contour; an all-steep ring is one closed loop, a mixed ring is cut into one
     * open line per contiguous steep run (flats are left to raster). A ring with no steep vertex
     * emits nothing.
     */
    private void addCompensatedLoop(List<CuttingGroup> groups, Path ring, double z) {
        List<PathSegment> segs = ring.getSegments();
        int n = segs.size();
        // Fewer than three vertices cannot enclose an area, so nothing is offset.
        if (n < 3) return;
        double[] xs = new double[n];
        double[] ys = new double[n];
        double[] angle = new double[n];
        boolean[] steep = new boolean[n];
        boolean allSteep = true, anySteep = false;
        for (int i = 0; i < n; i++) {
            Point3D s = segs.get(i).start();
            xs[i] = s.x();
            ys[i] = s.y();
            angle[i] = SurfaceSlope.angleDeg(placed, xs[i], ys[i], sampleStep);
            // Unknown slope (NaN) counts as not steep here, while compensate treats it as
            // vertical.
            steep[i] = !Double.isNaN(angle[i]) && angle[i] >= steepAngleThreshold;
            allSteep &= steep[i];
            anySteep |= steep[i];
        }
        // Rings that are entirely shallow are left to the raster pass.
        if (!anySteep) return;
        List<Point3D> comp = compensate(xs, ys, angle, z);
        if (allSteep) {
            // Only a fully steep ring stays closed; any shallow vertex breaks it into open lines.
            groups.add(new CuttingGroup(List.of(new CuttingLoop(comp))));
            return;
        }
        for (List<Point3D> run : steepRuns(comp, steep)) {
            // A single isolated steep vertex cannot form a segment and is dropped.
            if (run.size() >= 2) groups.add(new CuttingGroup(List.of(new CuttingLine(run))));
        }
    }

    /**
     * Move each contour vertex along the normal of its central-difference tangent by
     * {@code toolRadius / sin(slope)}. A vertex with unknown slope is treated as vertical; the
     * slope is clamped to at least {@link #MIN_SLOPE_DEG}.
     */
    private List<Point3D> compensate(double[] xs, double[] ys, double[] angle, double z) {
        int n = xs.length;
        List<Point3D> comp = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The central difference wraps around the ring, so vertex 0 uses the last and the
            // second vertex.
            double tx = xs[(i + 1) % n] - xs[(i - 1 + n) % n];
            double ty = ys[(i + 1) % n] - ys[(i - 1 + n) % n];
            double len = Math.hypot(tx, ty);
            // Right-hand normal of the tangent (tx,ty); zero for a degenerate tangent.
            double nx = len > EPS ? ty / len : 0;
            double ny = len > EPS ? -tx / len : 0;
            // Clamping keeps sin(slope) away from zero. Example: R = 3 at 30° gives an offset of 3
            // / 0.5 = 6 mm; at 90° it is just R.
            double slope = Double.isNaN(angle[i]) ? 90.0 : Math.max(angle[i], MIN_SLOPE_DEG);
            double offset = toolRadius / Math.sin(Math.toRadians(slope));
            comp.add(new Point3D(xs[i] + nx * offset, ys[i] + ny * offset, z));
        }
        return comp;
    }

    /** Split a (compensated) ring into its contiguous steep runs, walking the ring once. */
    private static List<List<Point3D>> steepRuns(List<Point3D> pts, boolean[] steep) {
        int n = pts.size();
        int start = -1;
        for (int i = 0; i < n; i++) {
            // Starting at the first steep vertex after a shallow one keeps a run that wraps past
            // index 0 in one piece. A mixed ring always has such a vertex.
            if (steep[i] && !steep[(i - 1 + n) % n]) {
                start = i;
                break;
            }
        }
        List<List<Point3D>> runs = new ArrayList<>();
        // Reached only when no run start exists, i.e. no steep-after-shallow transition was found.
        if (start < 0) return runs;
        List<Point3D> current = null;
        for (int k = 0; k < n; k++) {
            int idx = (start + k) % n;
            if (steep[idx]) {
                if (current == null) current = new ArrayList<>();
                current.add(pts.get(idx));
            } else if (current != null) {
                runs.add(current);
                current = null;
            }
        }
        // Closes the last run when the walk ends while still on steep vertices.
        if (current != null) runs.add(current);
        return runs;
    }
}
