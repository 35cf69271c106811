package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Plans tool motion against a voxel stock, where Z is zero at the stock top and negative below it,
 * and carving adds to a running count of voxels found in the plain material state.
 */
final class VoxelPlanner {

    private final double safeZ;
    private final StockVolume stockVolume;
    private final byte materialState;
    private final byte markedState;
    private final ToolType toolType;

    private long overcutVoxelCount;

    VoxelPlanner(double safeZ, StockVolume stockVolume, byte materialState, byte markedState, ToolType toolType) {
        this.safeZ = safeZ;
        this.stockVolume = stockVolume;
        this.materialState = materialState;
        this.markedState = markedState;
        this.toolType = toolType;
    }

    long overcutVoxelCount() {
        return overcutVoxelCount;
    }

    /**
     * A traverse is safe when a bit lowered to liftZ sweeps no blocking material; a move shorter
     * than 1e-3 in XY is always safe.
     */
    boolean isTraverseSafe(double x1, double y1, double x2, double y2, double liftZ, SweepProfile profile) {
        double dx = x2 - x1, dy = y2 - y1;
        if (dx * dx + dy * dy < 1e-6) return true;
        // The bit reaches from liftZ up to zero, so a lift of -2 gives a 2 unit tall bit.
        double bitHeight = -liftZ;
        double cornerRadius = profile.cornerRadius();
        double bottomRadius = Math.max(profile.tipRadius(), cornerRadius);
        double topRadius = Math.max(profile.radiusAtHeight(bitHeight), cornerRadius);
        Volume sweep = stockVolume.lineSweep(x1, y1, x2, y2, liftZ, liftZ, 0, bitHeight, bottomRadius, topRadius, cornerRadius);
        if (markedState != 0) {
            // Only unmarked material blocks the traverse.
            return !stockVolume.anyMatch(sweep, s -> (s & materialState) != 0 && (s & markedState) == 0);
        }
        return !stockVolume.anyMatch(sweep, s -> s == materialState);
    }

    /**
     * Returns the lowest lift between minLiftZ and safeZ that clears the material seen along the
     * move; with no material found it returns minLiftZ unchanged.
     */
    double findMinSafeLiftZ(double x1, double y1, double x2, double y2, double minLiftZ, SweepProfile profile) {
        if (minLiftZ >= safeZ) return safeZ;

        double resolution = stockVolume.getResolution();
        double dx = x2 - x1, dy = y2 - y1;
        double dist = Math.hypot(dx, dy);
        if (dist < 1e-9) return minLiftZ;

        // Samples every half voxel, so a 10 unit move at resolution 0.5 takes 40 steps and 41
        // stations.
        int steps = Math.max(1, (int) Math.ceil(dist / Math.max(resolution * 0.5, 1e-6)));
        double bitRadius = Math.max(profile.tipRadius(), profile.cornerRadius());
        // Unit normal to the move, used to sample both edges of the bit as well as its centre.
        double perpX = -dy / dist, perpY = dx / dist;

        double materialTopZ = scanMaterialTop(x1, y1, dx, dy, steps, bitRadius, perpX, perpY);
        if (Double.isInfinite(materialTopZ)) return minLiftZ;

        // Clearance equals safeZ above the highest material; with material at -3 and safeZ 5 the
        // lift is 2, and material at the top yields safeZ.
        double smart = materialTopZ + safeZ;
        if (smart >= safeZ) return safeZ;
        return Math.max(minLiftZ, smart);
    }

    /**
     * Returns negative infinity when no sampled column holds material, and zero when only the top
     * voxel holds unmarked material.
     */
    private double scanMaterialTop(double x1, double y1, double dx, double dy,
                                   int steps, double bitRadius, double perpX, double perpY) {
        double materialTopZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double cx = x1 + dx * t, cy = y1 + dy * t;
            for (int r = -1; r <= 1; r++) {
                double sx = cx + perpX * bitRadius * r;
                double sy = cy + perpY * bitRadius * r;
                double surface = findMaterialSurface(sx, sy);
                // A surface of zero means the top voxel or the one below it holds material, or the
                // column is empty, so those voxels are checked again to tell them apart.
                double below = -stockVolume.getResolution();
                if (surface < -1e-9) {
                    materialTopZ = Math.max(materialTopZ, surface);
                } else if (((stockVolume.get(sx, sy, 0) & materialState) != 0 && (stockVolume.get(sx, sy, 0) & markedState) == 0)
                        || (below >= stockVolume.getMinZ() && (stockVolume.get(sx, sy, below) & materialState) != 0)) {
                    materialTopZ = 0;
                }
            }
        }
        return materialTopZ;
    }

    /**
     * Scans down from Z zero and returns the top face of the first voxel holding material, capped
     * at zero; an empty column returns zero as well.
     */
    double findMaterialSurface(double x, double y) {
        double resolution = stockVolume.getResolution();
        double minZ = stockVolume.getMinZ();
        for (double z = 0.0; z >= minZ; z -= resolution) {
            byte state = stockVolume.get(x, y, z);
            if ((state & materialState) != 0) return Math.min(z + resolution, 0);
        }
        return 0;
    }

    /**
     * Counts the swept voxels still in the plain material state before clearing them, so the count
     * covers only voxels this segment removes.
     */
    void carveSegment(Point3D from, Point3D to, @Nullable ArcInfo arc, @Nullable SweepProfile profile, @Nullable Integer power) {
        if (toolType == ToolType.LASER && (power == null || power <= 0)) return; // laser off: nothing cut

        Volume sweep = segmentSweep(from, to, arc, profile);
        if (sweep == null) return;
        overcutVoxelCount += stockVolume.count(sweep, v -> v == materialState);
        stockVolume.clear(sweep, materialState);
    }

    /** The solid swept by a cutting segment, or {@code null} if it removes nothing. */
    @Nullable
    Volume segmentSweep(Point3D from, Point3D to, @Nullable ArcInfo arc, @Nullable SweepProfile profile) {
        if (profile == null) return null;
        if (toolType == ToolType.LASER) return laserSurfaceSweep(from, to, arc, profile);

        // The bit is sized from the segment's deeper end; a segment wholly at or above zero cuts
        // nothing.
        double bitHeight = -Math.min(from.z(), to.z());
        if (bitHeight <= 0) return null;
        double cornerRadius = profile.cornerRadius();
        double bottomRadius = Math.max(profile.tipRadius(), cornerRadius);
        double topRadius = Math.max(profile.radiusAtHeight(bitHeight), cornerRadius);

        if (arc != null) {
            double cx = arc.center().x(), cy = arc.center().y();
            double arcRadius = Math.hypot(from.x() - cx, from.y() - cy);
            double startAngle = Math.atan2(from.y() - cy, from.x() - cx);
            double endAngle = Math.atan2(to.y() - cy, to.x() - cx);
            // The atan2 difference lies within plus or minus pi, so it is shifted by a full turn
            // to follow the arc direction: clockwise needs a negative sweep, counter-clockwise a
            // positive one. Equal start and end angles give a full circle.
            double sweepAngle = endAngle - startAngle;
            if (arc.clockwise()) {
                if (sweepAngle >= 0) sweepAngle -= 2 * Math.PI;
            } else {
                if (sweepAngle <= 0) sweepAngle += 2 * Math.PI;
            }
            return stockVolume.arcSweep(cx, cy, arcRadius, startAngle, sweepAngle,
                    from.z(), to.z(), 0, bitHeight, bottomRadius, topRadius, cornerRadius);
        }
        return stockVolume.lineSweep(from.x(), from.y(), to.x(), to.y(),
                from.z(), to.z(), 0, bitHeight, bottomRadius, topRadius, cornerRadius);
    }

    /** The {@link LaserKerf} surface-burn solid for one laser segment. */
    @Nullable
    private Volume laserSurfaceSweep(Point3D from, Point3D to, @Nullable ArcInfo arc, SweepProfile profile) {
        double radius = profile.tipRadius();
        double bottomZ = Math.min(from.z(), to.z());
        if (arc != null) return LaserKerf.arcKerf(stockVolume, from.x(), from.y(), to.x(), to.y(),
                arc.center().x(), arc.center().y(), arc.clockwise(), radius, bottomZ);
        return LaserKerf.lineKerf(stockVolume, from.x(), from.y(), to.x(), to.y(), radius, bottomZ);
    }

    /** Checks every path against the stock voxels: drops fully-carved paths, zeroes already-burnt powered
     *  laser segments, and splits partly-carved paths into one run per contiguous cutting region. */
    List<CuttingPath> trimToMaterialCuts(List<CuttingPath> paths, @Nullable SweepProfile profile) {
        List<CuttingPath> out = new ArrayList<>(paths.size());
        for (CuttingPath path : paths) out.addAll(materialRuns(path, profile));
        return out;
    }

    /**
     * A null profile keeps every path as it is, since no sweep can be built.
     */
    private List<CuttingPath> materialRuns(CuttingPath path, @Nullable SweepProfile profile) {
        // Powered lines keep their shape; only their already-burnt segments are switched off.
        if (profile == null) return List.of(path);
        // Any segment with power set makes the path a laser line, which keeps its shape.
        if (path instanceof CuttingLine poweredLine
                && poweredLine.segments().stream().anyMatch(s -> s.power() != null)) {
            return List.of(zeroAlreadyBurntSegments(poweredLine, profile));
        }

        List<Seg> segs = path.segments();
        int segCount = segs.size();
        // An empty path has nothing to split.
        if (segCount < 1) return List.of(path);

        // Nothing cuts: drop the path; everything cuts: keep it whole.
        boolean[] cuts = new boolean[segCount];
        int cutting = markCuttingSegments(segs, profile, cuts);
        if (cutting == 0) return List.of();
        if (cutting == segCount) return List.of(path);

        // If the raised segments leave every segment kept, the path stays whole.
        if (keepRaisedSegments(segs, cuts)) return List.of(path);

        // Reached only when some segment does not cut, which the loop rotation in buildRuns
        // depends on.
        return buildRuns(segs, cuts, path instanceof CuttingLoop);
    }

    /** Marks every segment that rises above the path's lowest Z as cutting; returns whether every segment
     *  is then kept. */
    private static boolean keepRaisedSegments(List<Seg> segs, boolean[] cuts) {
        double minZ = Double.POSITIVE_INFINITY;
        for (Seg s : segs) minZ = Math.min(minZ, Math.min(s.start().z(), s.end().z()));
        boolean allKept = true;
        for (int i = 0; i < segs.size(); i++) {
            double segTop = Math.max(segs.get(i).start().z(), segs.get(i).end().z());
            if (segTop > minZ + 1e-6) cuts[i] = true;
            allKept &= cuts[i];
        }
        return allKept;
    }

    /** Fills {@code cuts[i]} with each segment's cutting verdict and returns how many are true. */
    private int markCuttingSegments(List<Seg> segs, SweepProfile profile, boolean[] cuts) {
        int cutting = 0;
        for (int i = 0; i < segs.size(); i++) {
            Seg s = segs.get(i);
            cuts[i] = segmentCuts(s.start(), s.end(), segArc(s), profile);
            if (cuts[i]) cutting++;
        }
        return cutting;
    }

    @Nullable
    private static ArcInfo segArc(Seg seg) {
        return seg instanceof Seg.Arc a ? a.arcInfo() : null;
    }

    /** Splits the cutting segments at the non-cutting ones into maximal runs of original segments, rotating
     *  a loop to start just after a non-cutting segment so a run is never split at the seam. */
    private static List<CuttingPath> buildRuns(List<Seg> segs, boolean[] cuts, boolean loop) {
        int segCount = segs.size();
        int start = 0;
        if (loop) {
            // At least one false entry exists, so this scan stops before running past the array.
            int firstAir = 0;
            while (cuts[firstAir]) firstAir++;
            start = (firstAir + 1) % segCount;
        }

        RunAccumulator acc = new RunAccumulator(segs);
        for (int k = 0; k < segCount; k++) {
            int i = loop ? (start + k) % segCount : k;
            if (cuts[i]) acc.append(i);
            else acc.flush();
        }
        acc.flush();
        return acc.runs();
    }

    /** Gathers a polyline's maximal cutting runs, starting a fresh {@link CuttingLine} after each gap. */
    private static final class RunAccumulator {
        private final List<Seg> segs;
        private final List<CuttingPath> runs = new ArrayList<>();
        private List<Seg> runSegs;

        RunAccumulator(List<Seg> segs) {
            this.segs = segs;
        }

        void append(int i) {
            if (runSegs == null) {
                runSegs = new ArrayList<>();
            }
            runSegs.add(segs.get(i));
        }

        void flush() {
            if (runSegs != null) {
                // Each run becomes an open line, including runs taken from a loop.
                runs.add(CuttingLine.ofSegments(runSegs));
                runSegs = null;
            }
        }

        List<CuttingPath> runs() {
            return runs;
        }
    }

    /** Zero the uncut powered segments of a laser path. */
    private CuttingLine zeroAlreadyBurntSegments(CuttingLine line, @Nullable SweepProfile profile) {
        List<Seg> segs = line.segments();
        List<Seg> updated = new ArrayList<>(segs.size());
        boolean changed = false;
        for (Seg s : segs) {
            Integer power = s.power();
            if (power != null && power > 0 && !segmentCuts(s.start(), s.end(), segArc(s), profile)) {
                updated.add(new Seg.Line(s.start(), s.end(), 0));
                changed = true;
            } else {
                updated.add(s);
            }
        }
        return changed ? CuttingLine.ofSegments(updated) : line;
    }

    /**
     * Whether this segment still cuts: its sweep touches material, or, for a laser, it touches no marked
     * voxel either. A segment without a sweep counts as cutting.
     */
    private boolean segmentCuts(Point3D from, Point3D to, @Nullable ArcInfo arc, @Nullable SweepProfile profile) {
        // The arc is adjusted before the sweep is built, so the verdict follows the corrected arc
        // geometry.
        Volume sweep = segmentSweep(from, to, ArcMath.adjustArc(from, to, arc), profile);
        if (sweep == null) return true;
        boolean hasMaterial = stockVolume.anyMatch(sweep, s -> (s & materialState) != 0);
        if (toolType == ToolType.LASER) {
            if (hasMaterial) return true;
            // A laser segment with no material still cuts unless it crosses a voxel already
            // marked.
            return markedState == 0 || !stockVolume.anyMatch(sweep, s -> (s & markedState) != 0);
        }
        return hasMaterial;
    }
}
