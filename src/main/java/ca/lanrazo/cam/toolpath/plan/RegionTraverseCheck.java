package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.PolygonSet;

import javax.annotation.Nullable;

/// Containment test: "can the tool centre sweep from `(x1,y1)` to
/// `(x2,y2)` while the tool stays inside the job region?" The tool is a
/// *sampled corridor*: every [#SAMPLE_SPACING_MM] of centre motion the
/// centre point and the two ±`toolRadius` points perpendicular to the
/// move direction must lie inside or on the edge of the region.
/// `toolRadius` 0 = centre-line check; a null region always passes.
final class RegionTraverseCheck {
	/// Containment samples run every this many mm of centre motion.
	private static final double SAMPLE_SPACING_MM = 0.1;

	private RegionTraverseCheck() {
		// utility
	}

	static boolean staysInRegion(
		double x1, double y1, double x2, double y2,
		double toolRadius, final @Nullable PolygonSet region
	) {
		if (region == null) return true;
		double dx = x2 - x1;
		double dy = y2 - y1;
		double dist = Math.hypot(dx, dy);
		if (dist < 1e-9) return contains(region, x1, y1);
		// Corridor edges: the sampled centre line widens to the full
		// tool radius each way so the tool is checked on both flanks,
		// not just under its centre.
		double px = -dy / dist;
		double py = dx / dist;
		// A negative radius is clamped to 0, which turns this into a centre-line check.
		double r = Math.max(0.0, toolRadius);
		// At least one step, so both endpoints are always sampled. Example: a 1 mm move gives 10
		// steps and 11 samples per line.
		int steps = Math.max(1, (int) Math.ceil(dist / SAMPLE_SPACING_MM));
		for (int i = 0; i <= steps; i++) {
			double t = i / (double) steps;
			double cx = x1 + dx * t;
			double cy = y1 + dy * t;
			if (!contains(region, cx, cy)) return false;
			if (
				r > 0 && (
					!contains(region, cx + px * r, cy + py * r) ||
						!contains(region, cx - px * r, cy - py * r)
				)
			) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(PolygonSet region, double x, double y) {
		PointLocation loc = region.contains(new Point(x, y));
		// Points on the boundary count as inside, so a tool flank touching the region edge passes.
		return loc == PointLocation.INSIDE || loc == PointLocation.ON_EDGE;
	}
}
