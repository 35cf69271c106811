package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.entry.EntryContext;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Owns the per-path entry / approach / overscan emission flow — resolving the
 * traversal entry vertex, emitting retract / position / descend / entry
 * moves with voxel carving, and the lifted follow along the previous path.
 */
final class EntryEmitter {

	private final double safeZ;
	private final VoxelPlanner voxels;

	EntryEmitter(double safeZ, VoxelPlanner voxels) {

		this.safeZ = safeZ;
		this.voxels = voxels;
	}

	/**
	 * The traversal entry point for a path — the start of a line, or the chosen
	 * rotation of a loop — and the path oriented accordingly.
	 */
	record PathEntry(CuttingPath orientedPath, Point3D entryPoint) {}

	/**
	 * Smart-follow candidate for the start of the next group's path: where on the
	 * previous path to begin tracing, and how far that trace costs.
	 */
	record FollowPlan(Point3D point, int segmentIdx, double walkDistance) {}

	/** Resolves the traversal entry point for a path, relative to the tool position. */
	PathEntry resolveEntry(CuttingPath path, double cx, double cy) {

		if (path instanceof CuttingLine line) {
			return new PathEntry(line, line.start());
		}

		if (path instanceof CuttingLoop loop) {
			// A loop is re-entered at its lowest-Z vertex nearest the tool, and rotated so the cut
			// starts and ends at that vertex.
			int idx = PlannerGeometry.closestVertexAtMinZ(loop, cx, cy);
			CuttingLoop rotated = loop.rotateFrom(idx);
			return new PathEntry(rotated, rotated.vertices().getFirst());
		}

		// Only lines and loops are handled; any other path type fails fast instead of being
		// emitted with no entry.
		throw new IllegalArgumentException("Unknown CuttingPath type: " + path.getClass().getName());
	}

	/**
	 * Emits the retract-to-safe-Z (if needed), the position move above the entry
	 * point, the rapid down to the material surface, and the entry strategy's
	 * segments with voxel carving. Returns the end position of the entry so the
	 * caller can continue from it.
	 */
	Point3D emitRetractAndEntry(List<ToolMove> moves, CuttingPath targetPath, Point3D entryPoint, double fromX,
			double fromY, double fromZ, boolean needRetract, double groupHFeedRate, double groupVFeedRate,
			EntryStrategy groupEntryStrategy, SweepProfile groupSweepProfile) {

		// The retract only happens when it is requested and the tool is below safe Z; a tool
		// already above safe Z stays at its height.
		if (needRetract && fromZ < safeZ) {
			moves.add(BaseToolMove.rapid(new Point3D(fromX, fromY, safeZ)));
		}

		// curZ must track where the tool actually is after the optional retract, so the next check
		// can tell whether a reposition is needed.
		double curZ = (needRetract && fromZ < safeZ) ? safeZ : fromZ;
		double entryX = entryPoint.x();
		double entryY = entryPoint.y();
		// The 1e-6 tolerance keeps float noise from emitting a zero-length rapid. Note that the
		// rapid always lands at safe Z, even if curZ was above it.
		if (Math.abs(entryX - fromX) > 1e-6 || Math.abs(entryY - fromY) > 1e-6 || Math.abs(safeZ - curZ) > 1e-6) {
			moves.add(BaseToolMove.rapid(new Point3D(entryX, entryY, safeZ)));
		}

		// Find where to plunge down — material surface at entry point
		Path geometryPath = CuttingPathConverter.toPath(targetPath);
		PathPoint pathPoint = geometryPath.getPointAtDistance(0);
		double targetZ = PlannerGeometry.resolveTargetZ(targetPath, entryPoint);
		// The rapid descends only to the current stock surface at the entry point, so earlier
		// carving can let the tool drop further at rapid speed.
		double entryStartZ = voxels.findMaterialSurface(entryX, entryY);

		// When the surface is at or above safe Z there is no rapid down, and the entry starts from
		// safe Z itself.
		if (entryStartZ < safeZ - 1e-6) {
			moves.add(BaseToolMove.rapid(new Point3D(entryX, entryY, entryStartZ)));
		}

		EntryContext entryContext = EntryContext.builder().entryPoint(entryPoint).startZ(entryStartZ).targetZ(targetZ)
				.feedRate(groupVFeedRate).path(geometryPath).pathPoint(pathPoint).build();

		List<? extends PathSegment> entrySegments = groupEntryStrategy.generateEntry(entryContext);

		double entryFeedRate = groupEntryStrategy.resolveEntryFeedRate(groupHFeedRate, groupVFeedRate);
		emitEntrySegments(moves, entrySegments, entryFeedRate, groupSweepProfile);

		// A strategy that returns no segments leaves the tool at the entry point as far as the
		// caller is concerned.
		if (entrySegments.isEmpty()) return entryPoint;

		PathSegment lastSeg = entrySegments.get(entrySegments.size() - 1);
		return new Point3D(lastSeg.end().x(), lastSeg.end().y(), lastSeg.end().z());
	}

	/**
	 * Emits a sequence of entry segments at {@code feedRate} — arcs as G2/G3 where
	 * they can be adjusted, everything else as G1 — and carves each into the voxels.
	 * The tool is already at the first segment's start when this runs.
	 */
	private void emitEntrySegments(List<ToolMove> moves, List<? extends PathSegment> segments, double feedRate,
			SweepProfile profile) {

		for (PathSegment seg : segments) {
			Point3D start = seg.start();
			Point3D end = seg.end();

			if (seg instanceof ArcSegment arc) {
				// The arc centre is taken at the end's Z; an arc that can't be adjusted
				// falls back to a linear move and a linear carve.
				Point3D rawCenter = new Point3D(arc.getCenter().x(), arc.getCenter().y(), end.z());
				// adjustArc returning null means the arc is unusable as G2/G3; the move and the
				// carve both degrade to a straight line so they stay consistent.
				ArcInfo adjusted = ArcMath.adjustArc(start, end, new ArcInfo(rawCenter, arc.isClockwise()));
				if (adjusted == null) {
					moves.add(BaseToolMove.linear(end, feedRate));
					voxels.carveSegment(start, end, null, profile, null);
					continue;
				}

				if (adjusted.clockwise()) {
					moves.add(BaseToolMove.arcCW(end, adjusted.center(), feedRate));
				}
				else {
					moves.add(BaseToolMove.arcCCW(end, adjusted.center(), feedRate));
				}

				// The carve uses the adjusted arc, so the voxel removal matches the emitted G2/G3
				// rather than the raw segment.
				voxels.carveSegment(start, end, adjusted, profile, null);
			}
			else {
				moves.add(BaseToolMove.linear(end, feedRate));
				voxels.carveSegment(start, end, null, profile, null);
			}
		}
	}

	/**
	 * Projects the target entry onto the previous loop and measures the walk
	 * distance from the loop start to that point. Returns null when the previous
	 * path is not a loop or the tool is already at the projected point.
	 */
	@Nullable
	static FollowPlan computeFollowPlan(CuttingPath previousPath, double currentX, double currentY,
			Point3D targetEntry) {

		// Only loops can be traced from start to an arbitrary point; lines get no follow plan.
		if (!(previousPath instanceof CuttingLoop)) return null;

		// Project the target entry onto the previous path so we trace exactly to it.
		PlannerGeometry.ClosestOnPath closest = PlannerGeometry.closestPointOnPath(previousPath, targetEntry.x(),
				targetEntry.y());

		Point3D closest_ = closest.point();
		// Skip when the tool is already essentially at the target entry — no quality
		// win from a zero-distance partial trace.
		double dx = closest_.x() - currentX;
		double dy = closest_.y() - currentY;
		// The squared distance is compared against 1e-6, so the tool counts as already there
		// within about 0.001 units.
		if (dx * dx + dy * dy < 1e-6) return null;

		// Sum arc-length from path start to the closest point.
		List<Point3D> verts = previousPath.vertices();
		int n = verts.size();
		double walkDist = 0;
		// This sums the whole segments before the hit segment, wrapping via modulo onto the
		// closing edge. Lengths are XY chords, so arcs are measured as straight lines.
		for (int i = 0; i < closest.segmentStartIdx(); i++) {
			int next = (i + 1) % n;
			double sdx = verts.get(next).x() - verts.get(i).x();
			double sdy = verts.get(next).y() - verts.get(i).y();
			walkDist += Math.sqrt(sdx * sdx + sdy * sdy);
		}

		Point3D segStart = verts.get(closest.segmentStartIdx());
		double pdx = closest_.x() - segStart.x();
		double pdy = closest_.y() - segStart.y();
		walkDist += Math.sqrt(pdx * pdx + pdy * pdy);

		return new FollowPlan(closest_, closest.segmentStartIdx(), walkDist);
	}

	/**
	 * Traces {@code previousPath} from its start up to {@code followPoint} at
	 * {@code liftZ}. Lifts the tool to {@code liftZ} at its current XY, walks the
	 * whole segments before the follow point's segment, then moves to the follow point.
	 */
	static void emitLiftedFollow(CuttingPath previousPath, double currentX, double currentY, Point3D followPoint,
			double liftZ, List<ToolMove> moves, double feedRate) {

		List<Seg> segs = previousPath.segments();

		// Find which segment the follow point lives on.
		PlannerGeometry.ClosestOnPath closest = PlannerGeometry.closestPointOnPath(previousPath, followPoint.x(),
				followPoint.y());
		int targetSegIdx = closest.segmentStartIdx();

		// This lifts vertically at the current XY first, so the trace runs entirely at liftZ.
		moves.add(BaseToolMove.traverse(new Point3D(currentX, currentY, liftZ), feedRate));

		// Segments before the follow point's segment are walked in full, starting from segment 0.
		// The tool is taken to already be at the loop's start.
		for (int i = 0; i < targetSegIdx; i++) {
			Seg seg = segs.get(i);
			Point3D start = seg.start().withZ(liftZ);
			Point3D target = seg.end().withZ(liftZ);
			ArcInfo arc = seg instanceof Seg.Arc arcSeg ? arcSeg.arcInfo() : null;
			emitFollowSegment(moves, start, target, arc, liftZ, feedRate);
		}

		Point3D followAtLiftZ = followPoint.withZ(liftZ);

		// On the partial target segment we stop at followAtLiftZ rather than emit
		// the whole segment. For a line, skip the move when the follow point sits
		// at the segment's start, where the tool already is.
		if (segs.get(targetSegIdx) instanceof Seg.Arc) {
			// A partial arc is not re-emitted as an arc — traverse straight to the follow point.
			moves.add(BaseToolMove.traverse(followAtLiftZ, feedRate));
		}
		else {
			Point3D segStart = segs.get(targetSegIdx).start().withZ(liftZ);
			double dx = followAtLiftZ.x() - segStart.x();
			double dy = followAtLiftZ.y() - segStart.y();
			if (dx * dx + dy * dy > 1e-6) {
				moves.add(BaseToolMove.traverse(followAtLiftZ, feedRate));
			}
		}
	}

	/** One segment of a lifted follow trace, at {@code liftZ}: arcs are re-emitted
	 *  with their centre moved to the lift plane where the adjuster accepts them,
	 *  and fall back to a straight traverse otherwise. */
	private static void emitFollowSegment(List<ToolMove> moves, Point3D start, Point3D target,
			@Nullable ArcInfo arc, double liftZ, double feedRate) {

		// The centre is moved to liftZ so the arc is planar at the lift height before the adjuster
		// validates it.
		ArcInfo adjusted = arc != null
				? ArcMath.adjustArc(start, target, new ArcInfo(arc.center().withZ(liftZ), arc.clockwise()))
				: null;

		if (adjusted != null) {
			if (adjusted.clockwise()) {
				moves.add(BaseToolMove.arcCW(target, adjusted.center(), feedRate));
			}
			else {
				moves.add(BaseToolMove.arcCCW(target, adjusted.center(), feedRate));
			}
		}
		else {
			moves.add(BaseToolMove.traverse(target, feedRate));
		}
	}

	/** Emits the overscan extension before the body, then lands on the original entry. */
	void emitOverscanEntry(List<ToolMove> moves, CuttingPath path, Point3D entryPoint, boolean firstPath,
			double currentX, double currentY, double currentZ, double groupOverscan) {

		Point3D extStart = PlannerGeometry.computeOverscanStart(path, groupOverscan);

		// The first path comes from the initial position, so it gets no retract here; later paths
		// lift to safe Z before crossing over.
		if (!firstPath && currentZ < safeZ) {
			moves.add(BaseToolMove.rapid(new Point3D(currentX, currentY, safeZ)));
		}

		moves.add(BaseToolMove.rapid(extStart.withZ(safeZ)));
		// The rapids run down to the overscan start at its own Z, then on to the entry point, and
		// no feed move is emitted between them.
		moves.add(BaseToolMove.rapid(extStart));
		moves.add(BaseToolMove.rapid(entryPoint));
	}

	/** Emits the overscan extension after the body. */
	void emitOverscanExit(List<ToolMove> moves, CuttingPath path, double groupOverscan) {

		moves.add(BaseToolMove.rapid(PlannerGeometry.computeOverscanEnd(path, groupOverscan)));
	}
}
