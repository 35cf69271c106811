package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

/// Pure, stateless geometry helpers shared across the [ToolpathPlanner]
/// planner.
final class PlannerGeometry {
	/// Floor (mm) for the tool width reported by [#toolWidthAtZ].
	static final double MIN_THRESHOLD_WIDTH = 1.0;

	private PlannerGeometry() {}

	/// XY Euclidean distance from (cx, cy) to a point.
	static double xyDistance(final double cx, final double cy, final Point3D p) {
		// Sign of dx and dy is irrelevant because both are squared; Z is ignored, so points
		// stacked at different depths measure 0 apart.
		double dx = p.x() - cx;
		double dy = p.y() - cy;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/// Squared XY distance from (cx, cy) to a point.
	static double xyDistanceSq(final double cx, final double cy, final Point3D p) {
		double dx = p.x() - cx;
		double dy = p.y() - cy;
		return dx * dx + dy * dy;
	}

	/**
	 * Squared XY distance from `ref` to the path's first vertex. An empty path returns positive
	 * infinity so it sorts after every real candidate.
	 */
	static double startDistanceSq(final CuttingPath path, final Point3D ref) {
		var vertices = path.vertices();
		if (vertices.isEmpty()) {
			return Double.POSITIVE_INFINITY;
		}
		var pt = vertices.get(0);
		double dx = pt.x() - ref.x();
		double dy = pt.y() - ref.y();
		return dx * dx + dy * dy;
	}

	/// Length of a path (arcs measure along the arc).
	static double pathLength(final CuttingPath path) {
		// Converts the whole path on every call, so callers inside loops pay for a conversion each
		// time.
		return CuttingPathConverter.toPath(path).getLength();
	}

	/// Length from the start of `path` to a point `point` known to lie on
	/// segment `segIdx`, using the segment's closest parameter for `point`.
	static double pathLengthTo(final CuttingPath path, final int segIdx, final Point3D point) {
		var segs = CuttingPathConverter.toPath(path).getSegments();
		double len = 0.0;
		for (int i = 0; i < segIdx; i++) {
			len += segs.get(i).getLength();
		}
		var seg = segs.get(segIdx);
		len += seg.getLength() * seg.getClosestParameter(point);
		return len;
	}

	/**
	 * Returns Double.MAX_VALUE for an empty list; callers must treat that as "no vertex".
	 */
	static double closestVertexDistSq(final List<Point3D> vertices, final double cx, final double cy) {
		double minDistSq = Double.MAX_VALUE;
		for (var v : vertices) {
			double d = xyDistanceSq(cx, cy, v);
			if (d < minDistSq) minDistSq = d;
		}
		return minDistSq;
	}

	/**
	 * Throws on an empty list via getFirst. Ties keep the earlier vertex because the comparison is
	 * strict.
	 */
	static Point3D closestVertex(final List<Point3D> vertices, final double cx, final double cy) {
		Point3D best = vertices.getFirst();
		double bestDist = Double.MAX_VALUE;
		for (var v : vertices) {
			double d = xyDistanceSq(cx, cy, v);
			if (d < bestDist) {
				bestDist = d;
				best = v;
			}
		}
		return best;
	}

	/// Index of the lowest-Z vertex closest (in XY) to the current position,
	/// falling back to the loop's closest vertex index. Distinct from
	/// `closestVertex` (nearest ANY vertex) so a ramped loop enters at its
	/// low point.
	static int closestVertexAtMinZ(final CuttingLoop loop, final double cx, final double cy) {
		var vertices = loop.vertices();
		double minZ = vertices.stream().mapToDouble(Point3D::z).min().orElse(Double.NEGATIVE_INFINITY);
		int bestIdx = -1;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < vertices.size(); i++) {
			var v = vertices.get(i);
			// Vertices within 0.001 of the minimum Z all count as the low point, so float noise on
			// a flat bottom does not leave a single arbitrary vertex as the only candidate.
			if (Math.abs(v.z() - minZ) <= 0.001) {
				double dist = xyDistanceSq(cx, cy, v);
				if (dist < bestDist) {
					bestDist = dist;
					bestIdx = i;
				}
			}
		}
		// bestIdx stays -1 only when no vertex qualifies, for example an empty vertex list.
		return bestIdx >= 0 ? bestIdx : loop.closestVertexIndex(new Point3D(cx, cy));
	}

	record ClosestOnPath(int segmentStartIdx, Point3D point, double distSq) {}

	/// Arc-aware nearest point on a path from (cx, cy). `segmentStartIdx`
	/// locates the containing segment for arc-length accounting.
	static ClosestOnPath closestPointOnPath(final CuttingPath path, final double cx, final double cy) {
		Path geom = CuttingPathConverter.toPath(path);
		PathPoint pp = geom.closestPointTo(new Point3D(cx, cy, 0));
		Point3D pt = pp.getPoint(geom);
		double dx = pt.x() - cx;
		double dy = pt.y() - cy;
		return new ClosestOnPath(pp.getSegmentIndex(), pt, dx * dx + dy * dy);
	}

	/**
	 * Steps back from the first vertex by `groupOverscan` along the reverse of the first edge,
	 * keeping the start Z. Example: start (0,0), next (10,0), overscan 2 gives (-2,0). A single
	 * vertex or a zero-length first edge returns the start unchanged.
	 */
	static Point3D computeOverscanStart(final CuttingPath path, final double groupOverscan) {
		var vertices = path.vertices();
		var start = vertices.getFirst();
		if (vertices.size() < 2) {
			return start;
		}
		var next = vertices.get(1);
		double dx = next.x() - start.x();
		double dy = next.y() - start.y();
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-9) {
			return start;
		}
		return new Point3D(
			start.x() - (dx / len) * groupOverscan,
			start.y() - (dy / len) * groupOverscan,
			start.z());
	}

	/**
	 * Mirror of computeOverscanStart: extends past the last vertex along the final edge direction
	 * by `groupOverscan`.
	 */
	static Point3D computeOverscanEnd(final CuttingPath path, final double groupOverscan) {
		var vertices = path.vertices();
		var end = vertices.getLast();
		if (vertices.size() < 2) {
			return end;
		}
		var prev = vertices.get(vertices.size() - 2);
		double dx = end.x() - prev.x();
		double dy = end.y() - prev.y();
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-9) {
			return end;
		}
		return new Point3D(
			end.x() + (dx / len) * groupOverscan,
			end.y() + (dy / len) * groupOverscan,
			end.z());
	}

	/// Where the toolpath exits the group (overscan end for lines when
	/// overscan is set, the loop's start vertex for closed loops, otherwise
	/// the last vertex).
	static Point3D exitPoint(final CuttingPath path, final double groupOverscan) {
		// Lines go past their end only when overscan is positive; a loop always exits at its first
		// vertex because it closes back there.
		if (groupOverscan > 0 && path instanceof CuttingLine) {
			return computeOverscanEnd(path, groupOverscan);
		} else if (path instanceof CuttingLoop) {
			return path.vertices().getFirst();
		}
		return path.vertices().getLast();
	}

	/// The path's target depth. A line's depth is its entry point's own Z
	/// (a ramped line has mixed Z).
	static double resolveTargetZ(final CuttingPath path, final Point3D entryPoint) {
		if (path instanceof CuttingLine) {
			return entryPoint.z();
		}
		// Depth is the deepest cut along the path, not just the entry point.
		return path.vertices().stream().mapToDouble(Point3D::z).min().orElse(entryPoint.z());
	}

	/// Effective cut width at a cut depth (input Z is negative), never less
	/// than [#MIN_THRESHOLD_WIDTH]. Null profile = 1 mm.
	static double toolWidthAtZ(final double z, final SweepProfile profile) {
		if (profile == null) return MIN_THRESHOLD_WIDTH;
		// Z below the stock top is negative, so h is the positive depth. Example: z = -3 gives h =
		// 3.
		double h = -z;
		if (h <= 0) return Math.max(2.0 * profile.tipRadius(), MIN_THRESHOLD_WIDTH);
		return Math.max(2.0 * profile.radiusAtHeight(h), MIN_THRESHOLD_WIDTH);
	}

	/// Deepest cut in the job as a positive height. 0 for a purely planar
	/// job.
	static double maxCuttingHeight(final List<CuttingPath> paths) {
		// Starting at 0 means vertices above Z 0 never count, so the result is never negative.
		double deepest = 0;
		for (var path : paths) {
			for (var pt : path.vertices()) {
				if (pt.z() < deepest) {
					deepest = pt.z();
				}
			}
		}
		return -deepest;
	}

}
