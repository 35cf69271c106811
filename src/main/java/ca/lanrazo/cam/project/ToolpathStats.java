package ca.lanrazo.cam.project;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

/**
 * Cutting statistics for a generated {@link Toolpath}: how much distance is
 * spent cutting versus rapids/traverses, the estimated runtime, and how many
 * moves of each kind there are.
 *
 * <p>Units are millimetres and seconds. Time is an estimate derived from each
 * move's feed rate and distance, using a trapezoidal acceleration profile when
 * the machine defines axis accelerations and constant speed otherwise — good
 * enough to compare operations, not a substitute for a machine's own time
 * estimate.
 */
public final record ToolpathStats(
        /** millimetres spent cutting (LINEAR / ARC feed moves) */
        double totalCuttingDistanceMm,
        /** millimetres in rapid moves */
        double totalRapidDistanceMm,
        /** millimetres in traverse moves */
        double totalTraverseDistanceMm,
        /** estimated total runtime, seconds */
        double estimatedDurationSeconds,
        /** estimated time spent cutting, seconds */
        double estimatedCuttingTimeSeconds,
        /** estimated time spent in rapids/traverses, seconds */
        double estimatedRapidTimeSeconds,
        int totalMoves,
        int cuttingMoves,
        int rapidMoves,
        int toolChanges,
        /** cubic millimetres of total operation volume (marked voxels plus correctly cut voxels) */
        double operationVolumeMm3,
        /** cubic millimetres of cut volume (material correctly removed from stock) */
        double cutVolumeMm3,
        /** cubic millimetres of overcut volume (extra material removed beyond target) */
        double overcutVolumeMm3,
        /** true when most marked voxels lie on the marked/empty boundary — overcut may be inflated */
        boolean resolutionLimited
) {

    /** Empty stats for a project with no generated toolpath yet. */
    public static final ToolpathStats EMPTY =
            new ToolpathStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);

    /** Total tool travel distance (cutting + rapid + traverse), millimetres. */
    public double totalDistanceMm() {
        return totalCuttingDistanceMm + totalRapidDistanceMm + totalTraverseDistanceMm;
    }

    /**
     * Overall average speed in mm/min — total distance covered / total estimated
     * time. This is a derived figure (a single averaged number) rather than any
     * one machine's reported spindle/feed setting.
     */
    public double averageSpeedMmPerMin() {
        // Guards against dividing by zero for EMPTY or move-free toolpaths, which report no time.
        if (estimatedDurationSeconds <= 0.0) return 0.0;
        return (totalDistanceMm() / estimatedDurationSeconds) * 60.0;
    }

    /** Average speed formatted with a "mm/min" suffix. */
    public String formattedAverageSpeed() {
        return String.format("%.0f mm/min", averageSpeedMmPerMin());
    }

    /**
     * Estimated total runtime formatted for display: minutes only below an hour
     * ("12m"), or hours and minutes once an hour or more ("1h 5m").
     */
    public String formattedTotalTime() {
        // Round to the nearest whole minute; any non-zero run shows at least 1m.
        long totalMs = (long) (estimatedDurationSeconds * 1000.0);
        // Truncating to whole seconds before rounding means 89.9 s becomes 89 s and rounds to 1m,
        // while 90 s rounds to 2m.
        long totalSecs = totalMs / 1000L;
        long totalMinutes = (totalSecs + 30L) / 60L;
        // Runs under 30 s would round to zero minutes; this keeps any run of at least one second
        // showing as 1m.
        if (totalMinutes == 0L && totalSecs > 0L) totalMinutes = 1L;
        long minutes = totalMinutes;
        long hours = minutes / 60L;
        if (hours > 0L) {
            long remain = minutes % 60L;
            return String.format("%dh %dm", hours, remain);
        }
        return String.format("%dm", minutes);
    }

    /** Cutting distance formatted for display, choosing mm or metres. */
    public String formattedCuttingDistance() {
        if (totalCuttingDistanceMm >= 1000.0) {
            return String.format("%.2f m", totalCuttingDistanceMm / 1000.0);
        }
        return String.format("%.1f mm", totalCuttingDistanceMm);
    }

    /** Compute stats with move-based estimation only (no voxel data). */
    public static ToolpathStats compute(Toolpath toolpath, Machine machine) {
        MoveStats ms = computeMoveStats(toolpath, machine);
        return new ToolpathStats(
                ms.cuttingDist, ms.rapidDist, ms.traverseDist,
                ms.cuttingTime + ms.rapidTime, ms.cuttingTime, ms.rapidTime,
                ms.totalMoves, ms.cuttingMoves, ms.rapidMoves, ms.toolChanges,
                0, 0, 0, false);
    }

    /** Compute stats with move-based estimation plus voxel-derived volumes. */
    public static ToolpathStats compute(Toolpath toolpath, StockVolume stockVolume, Point3D stock,
            Machine machine, byte markedValue, byte materialValue, long overcutVoxelCount) {
        MoveStats ms = computeMoveStats(toolpath, machine);

        // Classify voxels in the stock box by material state; its margin never held material.
        Volume fullStock = stockVolume.box(0, 0, -stock.z(), stock.x(), stock.y(), 0);
        // Marked voxels that still hold material; the bitwise tests mean other flag bits in a
        // voxel do not affect either count.
        long markedCount = stockVolume.count(fullStock, v ->
                (v & markedValue) != 0 && (v & materialValue) != 0);
        // Marked voxels with no material left, which includes both correct cuts and the overcut
        // counted by the caller.
        long emptyCount = stockVolume.count(fullStock, v ->
                (v & markedValue) != 0 && (v & materialValue) == 0);
        long overcutCount = overcutVoxelCount;

        // Detect resolution-limited runs: when > 50% of marked voxels sit at the
        // boundary of the marked/empty region, the grid is too coarse and
        // overcut counts are inflated.
        boolean resLimited = false;
        if (markedCount > 0) {
            long interiorMarkedCount = stockVolume.countWithNoMatchingNeighbor(fullStock,
                    v -> (v & markedValue) != 0 && (v & materialValue) != 0,
                    v -> (v & markedValue) != 0 && (v & materialValue) == 0);
            // Interior voxels have no empty neighbour, so the rest touch the cut region; with 100
            // marked and 40 interior, 60% are boundary and the run is flagged.
            long boundaryMarkedCount = markedCount - interiorMarkedCount;
            resLimited = ((double) boundaryMarkedCount / markedCount) > 0.5;
        }

        // correctlyCut    = emptyCount - overcutCount
        // operationVolume = marked voxels + correctly cut voxels
        double res = stockVolume.getResolution();
        // Voxels are cubes of side resolution, so a 0.5 mm grid gives 0.125 mm³ per voxel.
        double voxelVolume = res * res * res;

        // The caller's overcut count is assumed to lie within the empty count; a larger value
        // makes this and the cut volume negative.
        long correctlyCut = emptyCount - overcutCount;
        double operationVol = (markedCount + correctlyCut) * voxelVolume;
        double cutVol = correctlyCut * voxelVolume;
        double overcutVol = overcutCount * voxelVolume;

        return new ToolpathStats(
                ms.cuttingDist, ms.rapidDist, ms.traverseDist,
                ms.cuttingTime + ms.rapidTime, ms.cuttingTime, ms.rapidTime,
                ms.totalMoves, ms.cuttingMoves, ms.rapidMoves, ms.toolChanges,
                operationVol, cutVol, overcutVol, resLimited);
    }

    private static final class MoveStats {
        double cuttingDist;
        double rapidDist;
        double traverseDist;
        double cuttingTime;
        double rapidTime;
        int totalMoves;
        int cuttingMoves;
        int rapidMoves;
        int toolChanges;
    }

    /** Motion parameters resolved once from the machine. */
    private record MotionModel(
            double xAccel, double yAccel, double zAccel,
            boolean hasAcceleration, double maxRapidRate) {

        static MotionModel from(Machine machine) {
            double xAccel = machine.getXAcceleration();
            double yAccel = machine.getYAcceleration();
            double zAccel = machine.getZAcceleration();
            double maxRapid = machine.getMaxFeedRate();
            // A missing or non-positive maximum feed rate falls back to 5000 mm/min, so later time
            // divisions never divide by zero.
            if (maxRapid <= 0) maxRapid = 5000.0;
            // Any single positive axis acceleration enables the trapezoidal model; axes left at
            // zero are skipped when weighting.
            boolean hasAccel = xAccel > 0 || yAccel > 0 || zAccel > 0;
            return new MotionModel(xAccel, yAccel, zAccel, hasAccel, maxRapid);
        }
    }

    private static MoveStats computeMoveStats(Toolpath toolpath, Machine machine) {
        MoveStats ms = new MoveStats();
        MotionModel m = MotionModel.from(machine);
        // Distances are measured from the origin until the first positional move sets a real start
        // point.
        Point3D current = new Point3D(0, 0, 0);

        for (ToolMove move : toolpath.getMoves()) {
            ms.totalMoves++;
            Point3D target = move.getTarget();

            if (move.isDwell()) {
                // Dwell time is booked as non-cutting time and adds no distance.
                ms.rapidTime += move.getDwellTimeMs() / 1000.0;
                continue;
            }
            if (move.getType() == ToolMove.MoveType.TOOL_CHANGE) {
                ms.toolChanges++;
                continue;
            }
            if (!move.isPositional()) {
                continue;
            }

            double dist = moveDistance(current, target, move);
            accumulateDistance(ms, move.getType(), dist);
            // Zero-length moves still count toward move totals but add no time, which also keeps
            // the trapezoid maths from dividing by zero.
            if (dist > 1e-9) {
                accumulateTime(ms, move, current, target, dist, m);
            }
            // Non-positional moves skip this, so the next move is measured from the last real
            // position.
            current = target;
        }
        return ms;
    }

    private static void accumulateDistance(MoveStats ms, ToolMove.MoveType type, double dist) {
        switch (type) {
            case RAPID -> { ms.rapidDist += dist; ms.rapidMoves++; }
            // Traverses keep their own distance but share the rapid move counter.
            case TRAVERSE -> { ms.traverseDist += dist; ms.rapidMoves++; }
            case LINEAR, ARC_CW, ARC_CCW -> { ms.cuttingDist += dist; ms.cuttingMoves++; }
            default -> {}
        }
    }

    private static void accumulateTime(MoveStats ms, ToolMove move, Point3D current,
            Point3D target, double dist, MotionModel m) {
        double feedRate;
        if (move.isRapid()) {
            feedRate = m.maxRapidRate;
        } else {
            feedRate = move.getFeedRate();
            // A feed move with no usable feed rate is timed at the rapid rate rather than dividing
            // by zero.
            if (feedRate <= 0) feedRate = m.maxRapidRate;
        }

        double moveTime;
        if (m.hasAcceleration) {
            double dx = Math.abs(target.x() - current.x());
            double dy = Math.abs(target.y() - current.y());
            double dz = Math.abs(target.z() - current.z());
            double accel = axisWeightedAcceleration(dx, dy, dz, dist,
                    m.xAccel, m.yAccel, m.zAccel);
            // Acceleration is zero when no axis moved enough to count, so the constant-speed
            // formula is used instead.
            moveTime = accel > 0
                    ? trapezoidalTime(dist, feedRate / 60.0, accel)
                    : dist / (feedRate / 60.0);
        } else {
            moveTime = dist / (feedRate / 60.0);
        }

        if (move.isCutting()) {
            ms.cuttingTime += moveTime;
        } else {
            ms.rapidTime += moveTime;
        }
    }

    private static double moveDistance(Point3D current, Point3D target, ToolMove move) {
        if (move.isDwell() || move.getType() == ToolMove.MoveType.TOOL_CHANGE) {
            return 0;
        }
        // An arc without a centre is measured as a straight chord.
        if (move.isArc() && move.getArcCenter() != null) {
            Point3D center = move.getArcCenter();
            double r1 = Math.hypot(current.x() - center.x(), current.y() - center.y());
            double r2 = Math.hypot(target.x() - center.x(), target.y() - center.y());
            // Averaging start and end radii absorbs small rounding differences between the two
            // endpoints.
            double radius = (r1 + r2) / 2.0;
            double startAngle = Math.atan2(current.y() - center.y(), current.x() - center.x());
            double endAngle = Math.atan2(target.y() - center.y(), target.x() - center.x());
            // The sweep is forced into the arc's direction, so a clockwise arc from 90° to 0°
            // spans 90° while a counter-clockwise one spans 270°; equal angles give a full circle.
            double sweep = endAngle - startAngle;
            boolean clockwise = move.getType() == ToolMove.MoveType.ARC_CW;
            if (clockwise) {
                if (sweep >= 0) sweep -= 2 * Math.PI;
            } else {
                if (sweep <= 0) sweep += 2 * Math.PI;
            }
            double arcLen = Math.abs(sweep) * radius;
            double dz = target.z() - current.z();
            // Helical moves combine the planar arc length with the Z change as a right triangle.
            return Math.sqrt(arcLen * arcLen + dz * dz);
        }
        return current.distance(target);
    }

    /** Returns the effective acceleration for a move based on axis weighting. */
    private static double axisWeightedAcceleration(double dx, double dy, double dz,
            double dist, double xAccel, double yAccel, double zAccel) {
        if (dist < 1e-9) return 0;

        double wx = dx / dist;
        double wy = dy / dist;
        double wz = dz / dist;

        double weightedSum = 0;
        double totalWeight = 0;

        // Axes contributing under 1% of the motion are ignored so a tiny component on a slow axis
        // does not dominate.
        if (wx > 0.01 && xAccel > 0) { weightedSum += wx / xAccel; totalWeight += wx; }
        if (wy > 0.01 && yAccel > 0) { weightedSum += wy / yAccel; totalWeight += wy; }
        if (wz > 0.01 && zAccel > 0) { weightedSum += wz / zAccel; totalWeight += wz; }

        if (totalWeight < 0.01 || weightedSum < 1e-12) return 0;
        // Weighted harmonic mean: equal X and Y shares at 1000 and 500 mm/s² give about 667 mm/s².
        return totalWeight / weightedSum;
    }

    /** Time for a trapezoidal acceleration profile (accel → cruise → decel). */
    private static double trapezoidalTime(double dist, double vMax, double accel) {
        double accelDist = (vMax * vMax) / (2 * accel);
        // When accelerating to full speed and braking back would take the whole move, the profile
        // is a triangle that never reaches vMax.
        if (2 * accelDist >= dist) {
            // Peak speed reached after accelerating over half the distance, from v² =
            // 2·a·(dist/2).
            double vPeak = Math.sqrt(dist * accel);
            return 2 * vPeak / accel;
        }
        double accelTime = vMax / accel;
        double cruiseDist = dist - 2 * accelDist;
        double cruiseTime = cruiseDist / vMax;
        return 2 * accelTime + cruiseTime;
    }
}
