package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;
import ca.lanrazo.voxel.Volumes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Estimates the material a laser removes over a burn move, as a {@link Volume}.
 *
 * <p>The kerf is a fixed-width sweep of {@code spotRadius} along the move: a line
 * sweep for straight moves, an arc sweep for arcs. Its depth runs down to the
 * bottom Z, but is never less than one resolution voxel. A non-positive
 * {@code spotRadius} yields {@code null}.
 */
public final class LaserKerf {

	private LaserKerf() {}

	/**
	 * The kerf of a straight laser move from {@code (x1,y1)} to {@code (x2,y2)}, or
	 * {@code null} when the spot is absent.
	 */
	@Nullable
	public static Volume lineKerf(StockVolume stock, double x1, double y1, double x2, double y2,
			double spotRadius, double bottomZ) {

		if (spotRadius <= 0) return null;

		double depth = depth(stock, bottomZ);
		// The kerf spans the full depth from the surface at Z = 0 down to -depth with a constant
		// spot radius, giving a straight-walled cut.
		return stock.lineSweep(x1, y1, x2, y2, -depth, -depth, 0, depth, spotRadius, spotRadius, 0);
	}

	/**
	 * The kerf of a laser arc from {@code (x1,y1)} to {@code (x2,y2)} about
	 * {@code (cx,cy)}, or {@code null} when the spot is absent. The swept angle runs
	 * up to a full turn in the arc's direction.
	 */
	@Nullable
	public static Volume arcKerf(StockVolume stock, double x1, double y1, double x2, double y2,
			double cx, double cy, boolean clockwise, double spotRadius, double bottomZ) {

		if (spotRadius <= 0) return null;

		double depth = depth(stock, bottomZ);
		double arcRadius = Math.hypot(x1 - cx, y1 - cy);
		// atan2 gives angles in (-π, π], so the raw difference can point the wrong way and must be
		// normalised below.
		double startAngle = Math.atan2(y1 - cy, x1 - cx);
		double endAngle = Math.atan2(y2 - cy, x2 - cx);

		// arcSweep takes the swept angle in the arc's direction, so normalize the
		// raw endpoint difference into one full turn the matching way.
		double sweepAngle = endAngle - startAngle;
		if (clockwise) {
			// For example, a clockwise arc from 10° to 30° has a raw +20°, which becomes -340°,
			// the long way round. Coincident endpoints give a full circle.
			if (sweepAngle >= 0) sweepAngle -= 2.0 * Math.PI;
		}
		else {
			if (sweepAngle <= 0) sweepAngle += 2.0 * Math.PI;
		}

		return stock.arcSweep(cx, cy, arcRadius, startAngle, sweepAngle,
				-depth, -depth, 0, depth, spotRadius, spotRadius, 0);
	}

	/**
	 * The combined kerf of every centreline — one {@link Volume} for all segments.
	 * Returns {@code null} when no segment produced a kerf.
	 */
	@Nullable
	public static Volume pathVolume(StockVolume stock, List<Path> centrelines, double spotRadius, double bottomZ) {

		if (centrelines == null || spotRadius <= 0) return null;

		List<Volume> volumes = new ArrayList<>();
		for (Path path : centrelines) {
			// Null paths inside the list are skipped rather than failing the whole union.
			if (path == null) continue;
			for (PathSegment seg : path.getSegments()) {
				Volume v = segmentKerf(stock, seg, spotRadius, bottomZ);
				if (v != null) volumes.add(v);
			}
		}

		if (volumes.isEmpty()) return null;
		// A single volume is returned directly, which skips the union step.
		return volumes.size() == 1 ? volumes.get(0) : Volumes.union(volumes);
	}

	/** One centreline segment as a kerf, routed by its authored geometry. */
	@Nullable
	private static Volume segmentKerf(StockVolume stock, PathSegment seg, double spotRadius, double bottomZ) {

		Point3D s = seg.start(), e = seg.end();
		if (seg instanceof ArcSegment arc) {
			return arcKerf(stock, s.x(), s.y(), e.x(), e.y(), arc.getCenter().x(),
					arc.getCenter().y(), arc.isClockwise(), spotRadius, bottomZ);
		}

		return lineKerf(stock, s.x(), s.y(), e.x(), e.y(), spotRadius, bottomZ);
	}

	/** Kerf depth: down to {@code bottomZ}, but at least one resolution voxel. */
	private static double depth(StockVolume stock, double bottomZ) {

		// For example, a bottomZ of 0 with 0.2 resolution still gives 0.2 depth, so the burn
		// always removes at least one voxel layer.
		return Math.max(-bottomZ, stock.getResolution());
	}
}
