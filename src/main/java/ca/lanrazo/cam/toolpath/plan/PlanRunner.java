package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.BaseToolpath;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Mutable per-run machine state and the dispatch loop that walks
 * groups and paths to accumulate the final move list.
 *
 * <p>The runner holds:
 * <ul>
 *   <li>Move list (the eventual {@link BaseToolpath} contents).</li>
 *   <li>Current machine position (x, y, z) — written by move emitters.</li>
 *   <li>Tool / rpm tracking for change and spindle-speed emission.</li>
 *   <li>First-path / previous-cut-path state used by the follow + entry paths.</li>
 *   <li>References to the {@link #voxels}, {@link #moveEmitter},
 *       and {@link #entryEmitter} collaborators.</li>
 * </ul>
 */
final class PlanRunner {

    /** Per-group settings the move loop reads on every path. */
    private record GroupPlan(
            double hFeed,
            double vFeed,
            double microRetract,
            double overscan,
            EntryStrategy entryStrategy,
            double targetEngagement,
            SweepProfile sweepProfile,
            @Nullable Integer power,
            EngagementAnalyzer engagement,
            @Nullable PolygonSet keepInside
    ) {}

    private final double safeZ;
    private final StockVolume stockVolume;
    private final Machine machine;
    private final ToolType toolType;
    private final boolean skipRedundantCuts;
    private final VoxelPlanner voxels;
    private final MoveEmitter moveEmitter;
    private final EntryEmitter entryEmitter;

    private final List<ToolMove> moves = new ArrayList<>();
    private double currentX;
    private double currentY;
    private double currentZ;
    private boolean firstPath = true;
    private CuttingPath previousCutPath;
    /** What each pass so far cut, keyed by operation name and paths, so a repeated pass is known. */
    private final Map<Map.Entry<String, List<CuttingPath>>, List<CuttingPath>> cutPasses = new HashMap<>();
    private UUID currentToolId;
    private Integer currentRpm;

    PlanRunner(
            double safeZ,
            StockVolume stockVolume,
            Machine machine,
            ToolType toolType,
            boolean skipRedundantCuts,
            VoxelPlanner voxels,
            boolean collinearMergeEnabled,
            double collinearTolerance) {
        this.safeZ = safeZ;
        this.stockVolume = stockVolume;
        this.machine = machine;
        this.toolType = toolType;
        this.skipRedundantCuts = skipRedundantCuts;
        this.voxels = voxels;
        this.moveEmitter = new MoveEmitter(machine, collinearMergeEnabled, collinearTolerance);
        this.entryEmitter = new EntryEmitter(safeZ, voxels);
    }

    /**
     * Walk the group list, emit machine moves, and return the final
     * {@link BaseToolpath}. Optional callbacks:
     *
     * @param progressCallback invoked after each completed group with a
     *                         partial toolpath (may be null).
     * @param cancelCheck      invoked at group + path boundaries; throws
     *                         if the operation should abort (may be null).
     * @param groupProgress    invoked before each group with
     *                         {@code (currentIndex1Based, totalGroups)} (may be null).
     */
    Toolpath run(
            List<CuttingGroup> groups,
            Point3D startPosition,
            @Nullable Consumer<Toolpath> progressCallback,
            @Nullable Runnable cancelCheck,
            @Nullable BiConsumer<Integer, Integer> groupProgress) {
        // With no groups the result has no moves at all, not even a final retract.
        if (groups.isEmpty()) {
            return new BaseToolpath(toolType);
        }

        currentX = startPosition.x();
        currentY = startPosition.y();
        currentZ = safeZ;

        int totalGroups = groups.size();
        int groupIndex = 0;
        for (CuttingGroup group : groups) {
            if (cancelCheck != null) cancelCheck.run();
            groupIndex++;
            if (groupProgress != null) groupProgress.accept(groupIndex, totalGroups);
            planGroup(group, cancelCheck);
            if (progressCallback != null) {
                // Each callback gets a fresh toolpath over the shared move list; later groups add
                // to that same list.
                progressCallback.accept(new BaseToolpath(moves, toolType));
            }
        }

        // Lift to safe Z at the end unless no moves were emitted or the tool is already at or
        // above it.
        if (!moves.isEmpty() && currentZ < safeZ) {
            moves.add(BaseToolMove.rapid(new Point3D(currentX, currentY, safeZ)));
        }

        return new BaseToolpath(moves, toolType);
    }

    // -------------------------------------------------------------------------
    // Group planning
    // -------------------------------------------------------------------------

    private void planGroup(CuttingGroup group, @Nullable Runnable cancelCheck) {
        if (!group.hasSettings()) {
            throw new IllegalStateException("Group must have settings populated");
        }

        EntryStrategy groupEntryStrategy = group.entryStrategy();
        if (groupEntryStrategy == null) {
            throw new IllegalStateException("Group must have an entry strategy");
        }

        double maxGroupDepth = PlannerGeometry.maxCuttingHeight(group.paths());
        EngagementAnalyzer engagementAnalyzer =
                new EngagementAnalyzer(stockVolume, group.sweepProfile(), maxGroupDepth);

        GroupPlan gp = new GroupPlan(
                group.hFeedRate(), group.vFeedRate(),
                group.microRetract(), group.overscan(), groupEntryStrategy,
                group.targetEngagement(), group.sweepProfile(), group.power(),
                engagementAnalyzer, group.keepInsideRegion());

        emitToolChange(group);
        emitSpindleSpeed(group);
        if (group.label() != null) {
            moves.add(BaseToolMove.comment(group.label()));
        }

        // An operation's repeat of one of its own passes (a spring pass) cuts again what that
        // pass cut, so it is ordered from those paths, which may be none, and not trimmed.
        String label = group.label();
        boolean multiPass = BaseOperation.isMultiPassLabel(label);
        Map.Entry<String, List<CuttingPath>> pass = multiPass ? Map.entry(
                label.substring(0, label.lastIndexOf(BaseOperation.PASS_LABEL_INFIX)), group.paths()) : null;
        List<CuttingPath> repeated = pass == null ? null : cutPasses.get(pass);
        List<CuttingPath> orderedPaths = repeated != null && repeated.isEmpty() ? repeated
                : PathOrderer.resolveGroupPathOrder(repeated == null ? group : group.withPaths(repeated),
                        new Point3D(currentX, currentY));

        // Optionally trim the paths against the current stock model so cuts
        // through already-removed material are dropped. A laser operation's passes are left
        // whole: they burn the same kerf again on purpose, which the model takes as burnt.
        if (skipRedundantCuts && repeated == null && !(toolType == ToolType.LASER && multiPass)) {
            // Trimming follows ordering, so a trimmed path keeps its slot even if it now starts
            // somewhere else.
            orderedPaths = voxels.trimToMaterialCuts(orderedPaths, group.sweepProfile());
        }
        if (pass != null) {
            cutPasses.putIfAbsent(pass, orderedPaths);
        }

        for (CuttingPath path : orderedPaths) {
            if (cancelCheck != null) cancelCheck.run();
            processPath(path, gp);
        }
    }

    private void emitToolChange(CuttingGroup group) {
        // A null tool id leaves the current tool and rpm unchanged; the same id again emits
        // nothing.
        if (group.toolId() == null || group.toolId().equals(currentToolId)) return;
        // Before any tool change the tool is lifted to safe Z, except ahead of the first change.
        if (currentToolId != null && currentZ < safeZ) {
            moves.add(BaseToolMove.rapid(new Point3D(currentX, currentY, safeZ)));
            currentZ = safeZ;
        }
        boolean leading = currentToolId == null;
        boolean manual = group.manualToolChange();
        // Only the first tool, on a machine without tool changes and not marked manual, gets a
        // silent change.
        boolean silent = leading && !machine.supportsToolChange() && !manual;
        Point3D pos = new Point3D(currentX, currentY, safeZ);
        moves.add(silent
                ? BaseToolMove.silentToolChange(pos, group.toolNumber(), group.toolName())
                : BaseToolMove.toolChange(pos, group.toolNumber(), group.toolName(), manual));
        currentToolId = group.toolId();
        // Clearing the rpm forces the next emitSpindleSpeed to re-emit the speed after each tool
        // change.
        currentRpm = null;
    }

    private void emitSpindleSpeed(CuttingGroup group) {
        if (group.rpm() == null || group.rpm().equals(currentRpm)) return;
        moves.add(BaseToolMove.spindleSpeed(group.rpm()));
        currentRpm = group.rpm();
    }

    // -------------------------------------------------------------------------
    // Per-path planning
    // -------------------------------------------------------------------------

    private void processPath(CuttingPath path, GroupPlan gp) {
        // 1. Resolve orientation + entry point.
        EntryEmitter.PathEntry entry = entryEmitter.resolveEntry(path, currentX, currentY);
        CuttingPath orientedPath = entry.orientedPath();
        Point3D entryPoint = entry.entryPoint();

        // 2. Mode routing — overscan vs normal transition.
        //
        // Overscan applies only to open paths (CuttingLine).
        boolean useOverscan = gp.overscan() > 0 && orientedPath instanceof CuttingLine;
        if (useOverscan) {
            entryEmitter.emitOverscanEntry(moves, orientedPath, entryPoint, firstPath,
                    currentX, currentY, currentZ, gp.overscan());
        } else {
            orientedPath = emitTransition(orientedPath, entryPoint, gp);
        }

        // 3. Emit the cutting moves for each segment.
        emitCuttingPath(orientedPath, gp);

        // 4. Overscan exit segment (only when overscan was active for this path).
        if (useOverscan) {
            entryEmitter.emitOverscanExit(moves, orientedPath, gp.overscan());
        }

        // 5. Update machine state. Exit XY accounts for overscan.
        Point3D exitPt = PlannerGeometry.exitPoint(orientedPath, gp.overscan());
        currentX = exitPt.x();
        currentY = exitPt.y();
        currentZ = exitPt.z();
        firstPath = false;
        // Kept so the next transition can follow this loop while lifted.
        previousCutPath = orientedPath;
    }

    /**
     * Emit the entry/transition moves into {@code entryPoint} for the
     * non-overscan path. Decides between:
     *
     * <ul>
     *   <li><strong>First path</strong> — full retract / traverse / plunge.</li>
     *   <li><strong>Zero microRetract</strong> — bare move to the (possibly
     *       split) entry; a rapid for lasers, a feed traverse otherwise.</li>
     *   <li><strong>Non-zero microRetract</strong> — handled by
     *       {@link #emitMicroLift}: lift + follow or direct traverse if safe,
     *       else full retract + plunge.</li>
     * </ul>
     *
     * @return the path the callers should continue cutting from. May be the
     *         same instance as {@code orientedPath}, or a split version of a
     *         closed loop (see {@link ArcMath#splitLoopAtPoint}).
     */
    private CuttingPath emitTransition(CuttingPath orientedPath, Point3D entryPoint, GroupPlan gp) {
        double xyDist = PlannerGeometry.xyDistance(currentX, currentY, entryPoint);
        double thresholdWidth = PlannerGeometry.toolWidthAtZ(entryPoint.z(), gp.sweepProfile());

        // Mid-loop entry projection (closed loops only). If the loop's point
        // nearest the current position is clearly closer than the entry point
        // and lies on a line segment, enter there and split the loop at it.
        Point3D targetEntry = entryPoint;
        CuttingPath targetPath = orientedPath;
        // On the first path there is no earlier position to project from, so the full-entry branch
        // below uses the unsplit path and its entry.
        if (!firstPath && orientedPath instanceof CuttingLoop loop) {
            PlannerGeometry.ClosestOnPath midSeg = PlannerGeometry.closestPointOnPath(loop, currentX, currentY);
            double midSegDist = Math.sqrt(midSeg.distSq());
            // The projection must beat the entry distance by 10% of the tool width at entry Z, so
            // small gains do not cause a split.
            if (midSegDist < xyDist - thresholdWidth * 0.1) {
                int segIdx = midSeg.segmentStartIdx();
                // Only line segments are split; an arc hit keeps the original entry.
                if (loop.segments().get(segIdx) instanceof Seg.Line) {
                    targetPath = ArcMath.splitLoopAtPoint(loop, segIdx, midSeg.point());
                    targetEntry = midSeg.point();
                }
            }
        }

        // First path always needs the full retract-traverse-plunge sequence.
        if (firstPath) {
            Point3D entryEnd = entryEmitter.emitRetractAndEntry(moves, orientedPath, entryPoint, currentX, currentY,
                    currentZ, false, gp.hFeed(), gp.vFeed(), gp.entryStrategy(),
                    gp.sweepProfile());
            return continueLoopFromEntryEnd(orientedPath, entryPoint, entryEnd);
        }

        // No microRetract → just move straight to the entry.
        if (gp.microRetract() == 0) {
            // Lasers rapid between cuts; other tools move at horizontal feed because they stay at
            // cutting depth.
            moves.add(toolType == ToolType.LASER
                    ? BaseToolMove.rapid(targetEntry)
                    : BaseToolMove.traverse(targetEntry, gp.hFeed()));
            return targetPath;
        }

        // Non-zero microRetract — lift, follow, smart-lift, or fall back to the
        // full-retract sequence.
        return emitMicroLift(targetPath, targetEntry, gp);
    }

    /**
     * For a closed loop whose entry move ended away from the entry start
     * (e.g. after a ramp), return the loop rotated or split to start at the
     * entry end, so cutting continues from where the entry finished.
     */
    private CuttingPath continueLoopFromEntryEnd(CuttingPath path, Point3D entryStart, Point3D entryEnd) {
        if (path instanceof CuttingLoop loop) {
            // Entries ending within 1e-6 of their start keep the loop as is.
            if (PlannerGeometry.xyDistance(entryStart.x(), entryStart.y(), entryEnd) >= 1e-6) {
                PlannerGeometry.ClosestOnPath at = PlannerGeometry.closestPointOnPath(loop, entryEnd.x(), entryEnd.y());
                int segIdx = at.segmentStartIdx();
                List<Point3D> verts = loop.vertices();
                int n = verts.size();
                // If the entry end is on a vertex the loop is rotated, not split, to avoid a
                // zero-length segment.
                if (PlannerGeometry.xyDistance(verts.get(segIdx).x(), verts.get(segIdx).y(), entryEnd) < 1e-6) {
                    return loop.rotateFrom(segIdx);
                }
                // Wraps to vertex 0 from the last segment of the loop.
                int next = (segIdx + 1) % n;
                if (PlannerGeometry.xyDistance(verts.get(next).x(), verts.get(next).y(), entryEnd) < 1e-6) {
                    return loop.rotateFrom(next);
                }
                return ArcMath.splitLoopAtPoint(loop, segIdx, entryEnd);
            }
        }
        return path;
    }

    /**
     * Emit a microRetract-bearing transition: lift to {@code currentZ +
     * microRetract}, traverse to the target entry (or follow the previous
     * loop while lifted when the walk is short), then descend back to cutting
     * Z, or fall back to a full retract + plunge.
     *
     * <p>When following, a closed target loop may be re-entered at its point
     * nearest the follow end (see {@link #refineTarget}).
     *
     * <p>Safety check uses the refined target. If unsafe: a
     * {@link VoxelPlanner#findMinSafeLiftZ} probe upgrades to a per-move smart
     * lift when a safe Z below safe height exists; otherwise we fall back to
     * {@link EntryEmitter#emitRetractAndEntry}.
     */
    private CuttingPath emitMicroLift(CuttingPath initialTarget, Point3D initialEntry, GroupPlan gp) {
        double liftThreshold = PlannerGeometry.toolWidthAtZ(currentZ, gp.sweepProfile());

        EntryEmitter.FollowPlan follow = computeFollow(initialEntry, liftThreshold);
        Target target = refineTarget(initialTarget, initialEntry, follow, liftThreshold);
        CuttingPath targetPath = target.path();
        Point3D targetEntry = target.entry();

        // Non-zero microRetract guaranteed by the caller's dispatch; derive lift Z directly.
        double launchX = (follow != null) ? follow.point().x() : currentX;
        double launchY = (follow != null) ? follow.point().y() : currentY;
        double liftZ = currentZ + gp.microRetract();

        // The stay-inside check uses the tool radius after lift, not just the
        // centerline, so the tool body cannot overhang the boundary.
        double liftRadius = PlannerGeometry.toolWidthAtZ(liftZ, gp.sweepProfile()) / 2.0;
        // A lifted traverse is only allowed while the lift Z is still below 0, the top of the
        // stock in this frame; at or above it the code tries the smart lift or the full retract.
        boolean traverseSafe = liftZ < 0.0
                && voxels.isTraverseSafe(launchX, launchY, targetEntry.x(), targetEntry.y(),
                        liftZ, gp.sweepProfile())
                && RegionTraverseCheck.staysInRegion(launchX, launchY, targetEntry.x(), targetEntry.y(),
                        liftRadius, gp.keepInside());
        double commitLiftZ = liftZ;

        if (!traverseSafe) {
            // The smart lift rises straight up from the current position, so it is probed from there.
            double smartLiftZ = voxels.findMinSafeLiftZ(currentX, currentY,
                    targetEntry.x(), targetEntry.y(), liftZ, gp.sweepProfile());
            // The smart lift is used only if strictly between the micro-lift Z and safe Z (1e-6
            // margins); otherwise the full retract costs the same.
            if (smartLiftZ < safeZ - 1e-6 && smartLiftZ > liftZ + 1e-6) {
                commitLiftZ = smartLiftZ;
                traverseSafe = true;
                launchX = currentX;
                launchY = currentY;
                // Clearing follow keeps emitSafeTraverse on the straight-up branch.
                follow = null; // Smart lift goes straight up instead of following the loop.
            }
        }

        if (traverseSafe) {
            emitSafeTraverse(follow, launchX, launchY, targetEntry, liftZ, commitLiftZ, gp);
            return targetPath;
        }

        // Full retract-traverse-plunge as last resort.
        Point3D entryEnd = entryEmitter.emitRetractAndEntry(moves, targetPath, targetEntry,
                currentX, currentY, currentZ, true, gp.hFeed(), gp.vFeed(),
                gp.entryStrategy(), gp.sweepProfile());
        return continueLoopFromEntryEnd(targetPath, targetEntry, entryEnd);
    }

    /** Result of {@link #refineTarget} — possibly-split path paired with its entry. */
    private record Target(CuttingPath path, Point3D entry) {}

    /** Decide whether to walk along the prior loop or straight-lift to the target. */
    @Nullable
    private EntryEmitter.FollowPlan computeFollow(Point3D targetEntry, double liftThreshold) {
        if (!(previousCutPath instanceof CuttingLoop)) return null;
        EntryEmitter.FollowPlan follow = EntryEmitter.computeFollowPlan(previousCutPath, currentX, currentY, targetEntry);
        // Follows longer than 1.5 tool widths at current Z are dropped in favour of a straight
        // lift.
        if (follow != null && follow.walkDistance() > liftThreshold * 1.5) {
            return null;
        }
        return follow;
    }

    /**
     * When following the previous loop into a closed target loop, re-enter the
     * target at its point nearest the follow end if that point is clearly
     * closer and lies on a line segment. Otherwise the target passes through
     * unchanged.
     */
    private Target refineTarget(CuttingPath targetPath, Point3D targetEntry,
                                @Nullable EntryEmitter.FollowPlan follow, double liftThreshold) {
        if (follow != null && targetPath instanceof CuttingLoop refineLoop) {
            PlannerGeometry.ClosestOnPath refined = PlannerGeometry.closestPointOnPath(refineLoop, follow.point().x(), follow.point().y());
            // Closeness compares against the distance from the current position, not from the
            // follow end, with a margin of 10% of the lift-threshold width.
            boolean closer = Math.sqrt(refined.distSq()) < PlannerGeometry.xyDistance(currentX, currentY, targetEntry) - liftThreshold * 0.1;
            boolean linear = refineLoop.segments().get(refined.segmentStartIdx()) instanceof Seg.Line;
            if (closer && linear) {
                return new Target(ArcMath.splitLoopAtPoint(refineLoop, refined.segmentStartIdx(), refined.point()),
                        refined.point());
            }
            return new Target(targetPath, targetEntry);
        }
        return new Target(targetPath, targetEntry);
    }

    /**
     * Emit the lifted traverse: follow the prior loop while lifted (or rise
     * to the smart-lift Z), traverse to the entry, plunge into cutting Z, and
     * carve the traverse segment into the voxel grid.
     */
    private void emitSafeTraverse(@Nullable EntryEmitter.FollowPlan follow,
                                  double launchX, double launchY, Point3D targetEntry,
                                  double liftZ, double commitLiftZ, GroupPlan gp) {
        // Commit Z above the plain lift Z marks a smart lift.
        boolean smartLift = commitLiftZ > liftZ + 1e-6;
        Point3D traverseFrom;
        if (follow != null) {
            EntryEmitter.emitLiftedFollow(previousCutPath, currentX, currentY, follow.point(),
                    commitLiftZ, moves, gp.hFeed());
            traverseFrom = new Point3D(launchX, launchY, commitLiftZ);
            moves.add(BaseToolMove.rapid(targetEntry.withZ(commitLiftZ)));
        } else if (smartLift) {
            moves.add(BaseToolMove.rapid(new Point3D(currentX, currentY, commitLiftZ)));
            traverseFrom = new Point3D(launchX, launchY, commitLiftZ);
            moves.add(BaseToolMove.rapid(targetEntry.withZ(commitLiftZ)));
        } else {
            // In the plain case no separate lift move is emitted; the rapid to the entry at lift Z
            // climbs on the way, so the carve starts at cutting Z.
            traverseFrom = new Point3D(currentX, currentY, currentZ);
            moves.add(BaseToolMove.rapid(targetEntry.withZ(commitLiftZ)));
        }
        // The last plunge to cutting Z runs at vertical feed.
        moves.add(BaseToolMove.linear(targetEntry, gp.vFeed()));
        // The traverse is carved with no arc and no power so the stock model records the tool's
        // path through the air.
        voxels.carveSegment(traverseFrom, targetEntry.withZ(commitLiftZ), null, gp.sweepProfile(), null);
    }

    // -------------------------------------------------------------------------
    // Cutting-path emission
    // -------------------------------------------------------------------------

    private void emitCuttingPath(CuttingPath orientedPath, GroupPlan gp) {
        for (Seg seg : orientedPath.segments()) {
            ArcInfo arc = (seg instanceof Seg.Arc a) ? a.arcInfo() : null;
            // A segment's own power overrides the group power; both may be null.
            Integer power = seg.power() != null ? seg.power() : gp.power();
            emitOneCut(seg.start(), seg.end(), arc, power, gp);
        }
    }

    private void emitOneCut(Point3D from, Point3D target, @Nullable ArcInfo arc,
                            @Nullable Integer power, GroupPlan gp) {
        ArcInfo adjustedArc = ArcMath.adjustArc(from, target, arc);
        double feedRate = MoveEmitter.engagementAdjustedFeed(
                gp.engagement(), from, target, gp.hFeed(), gp.targetEngagement());
        // Beam-off moves (power exactly 0) skip the arc feed cap.
        if (!isBeamOff(power)) {
            feedRate = moveEmitter.capArcFeedForAccel(feedRate, from, adjustedArc);
        }
        moveEmitter.emitCuttingMove(moves, target, adjustedArc, feedRate, power);
        // Carving happens after each emitted move so later engagement checks see the stock
        // removed.
        voxels.carveSegment(from, target, adjustedArc, gp.sweepProfile(), power);
    }

    private static boolean isBeamOff(@Nullable Integer power) {
        return power != null && power == 0;
    }

}
