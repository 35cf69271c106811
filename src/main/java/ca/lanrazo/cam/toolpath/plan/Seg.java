package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;

import javax.annotation.Nullable;

/// One segment of a cutting path's segment stream. Closed boundaries are
/// encoded *without* a duplicated closing vertex (a CuttingLoop's last
/// segment ends at its first); open paths keep their real final endpoint.
public sealed interface Seg {
	/**
	 * For a CuttingLoop, the last segment's end is the first segment's start, not a separate
	 * vertex.
	 */
	Point3D start();

	Point3D end();

	/// Per-segment spindle power, or null when the segment has none.
	@Nullable Integer power();

	/// A straight segment (power may be null).
	record Line(Point3D start, Point3D end, @Nullable Integer power) implements Seg {
		public Line(Point3D start, Point3D end) {
			// The cast picks the canonical constructor rather than this one.
			this(start, end, (Integer) null);
		}
	}

	/// A circular arc around `center` in the given direction (power may be
	/// null).
	record Arc(Point3D start, Point3D end, Point3D center, boolean clockwise, @Nullable Integer power) implements Seg {
		public Arc(Point3D start, Point3D end, Point3D center, boolean clockwise) {
			this(start, end, center, clockwise, (Integer) null);
		}

		/**
		 * Drops power and endpoints; only the centre and direction are kept.
		 */
		ArcInfo arcInfo() {
			return new ArcInfo(center, clockwise);
		}
	}
}
