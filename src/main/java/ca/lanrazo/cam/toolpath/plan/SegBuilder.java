package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/// Builds [Seg] streams from constructor inputs and folds (possibly
/// modified) [Seg]s back into vertex tables — the place the constructor
/// conventions (closed vertices not duplicated; open paths keep the real
/// final endpoint) are applied.
final class SegBuilder {
	private SegBuilder() {}

	/**
	 * One segment per vertex. The modulo closes the loop from the last vertex back to vertex 0, so
	 * the closing vertex must not be repeated in the input.
	 */
	static List<Seg> loopSegments(final List<Point3D> vertices, final @Nullable List<ArcInfo> arcs) {
		if (vertices == null || vertices.size() < 2) {
			throw new IllegalArgumentException("CuttingLoop requires at least 2 vertices");
		}
		int n = vertices.size();
		// For a loop, arcs are indexed per vertex, and arcs[i] shapes the segment from vertex i to
		// vertex i+1.
		if (arcs != null && arcs.size() != n) {
			throw new IllegalArgumentException("arcs size (" + arcs.size() + ") must equal vertices size (" + n + ")");
		}
		List<Seg> segs = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			var next = vertices.get((i + 1) % n);
			// Loop segments never carry power; only open lines accept per-segment powers.
			segs.add(toSeg(vertices.get(i), next, arc(arcs, i), null));
		}
		return segs;
	}

	/**
	 * An open path with n vertices has n-1 segments; arcs and powers must each have exactly that
	 * length when given.
	 */
	static List<Seg> lineSegments(
		final List<Point3D> vertices, final @Nullable List<ArcInfo> arcs,
		final @Nullable List<Integer> powers
	) {
		if (vertices == null || vertices.size() < 2) {
			throw new IllegalArgumentException("CuttingLine requires at least 2 vertices");
		}
		int edges = vertices.size() - 1;
		if (arcs != null && arcs.size() != edges) {
			throw new IllegalArgumentException("arcs size (" + arcs.size() + ") must equal vertices size - 1 (" + edges + ")");
		}
		if (powers != null && powers.size() != edges) {
			throw new IllegalArgumentException("segmentPowers size (" + powers.size() + ") must equal vertices size - 1 (" + edges + ")");
		}
		List<Seg> segs = new ArrayList<>(edges);
		for (int i = 0; i < edges; i++) {
			segs.add(toSeg(vertices.get(i), vertices.get(i + 1), arc(arcs, i), power(powers, i)));
		}
		return segs;
	}

	@Nullable
	private static ArcInfo arc(final @Nullable List<ArcInfo> arcs, final int i) {
		return arcs != null ? arcs.get(i) : null;
	}

	@Nullable
	private static Integer power(final @Nullable List<Integer> powers, final int i) {
		return powers != null ? powers.get(i) : null;
	}

	private static Seg toSeg(
		final Point3D s, final Point3D e, final @Nullable ArcInfo arc,
		final @Nullable Integer power
	) {
		return arc == null ? new Seg.Line(s, e, power) : new Seg.Arc(s, e, arc.center(), arc.clockwise(), power);
	}

	/// Vertex table of a closed loop = each segment's start.
	static List<Point3D> loopVertices(final List<Seg> segments) {
		List<Point3D> v = new ArrayList<>(segments.size());
		for (var s : segments) v.add(s.start());
		return Collections.unmodifiableList(v);
	}

	/// Vertex table of an open path = each segment's start plus the real
	/// final endpoint.
	static List<Point3D> lineVertices(final List<Seg> segments) {
		List<Point3D> v = new ArrayList<>(segments.size() + 1);
		for (var s : segments) v.add(s.start());
		// Throws on an empty list; the builders above never produce one.
		v.add(segments.get(segments.size() - 1).end());
		return Collections.unmodifiableList(v);
	}

	/// Move one segment to a new depth, preserving its arc and power.
	static Seg atDepth(final Seg seg, final double z) {
		if (seg instanceof Seg.Arc a) {
			// The arc centre keeps its Z, so only the endpoints move to the new depth.
			return new Seg.Arc(a.start().withZ(z), a.end().withZ(z), a.center(), a.clockwise(), a.power());
		}
		return new Seg.Line(seg.start().withZ(z), seg.end().withZ(z), seg.power());
	}
}
