package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.TabCalculator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/// Converts a [Path] to a [CuttingLoop] while walking tab intervals.
/// One walk per segment, using [PathSegment#getPointAt]: `inTab`
/// alternates (full -> tab -> full -> tab -> ...) as distance along the
/// path advances, and breakpoints land at cut/tab boundaries.
final class TabbedLoopConverter {
	private TabbedLoopConverter() {}

	static CuttingLoop withTabs(
		final Path path, final double depth, final double tabZ,
		final List<TabCalculator.TabInterval> tabIntervals
	) {
		if (tabIntervals == null || tabIntervals.isEmpty()) {
			// With no tabs, the whole path is cut at full depth.
			return CuttingPathConverter.toLoop(path, depth);
		}
		// The intervals are normalised first; Walk and boundary() assume they are ordered by
		// distance.
		var w = new Walk(TabCalculator.normalize(tabIntervals));
		for (var seg : path.getSegments()) {
			walkSegment(w, seg, depth, tabZ);
		}
		return w.build();
	}

	private static void walkSegment(
		final Walk w, final PathSegment seg, final double depth, final double tabZ
	) {
		double segLen = seg.getLength();
		double segEnd = w.dist + segLen;
		// Segment start point, the t=0 span start.
		var arc = arcInfoFor(seg, depth);
		if (arc != null) w.hasArcs = true;
		double t = 0;
		// Split at every interval boundary inside this segment.
		while (w.tabIdx < w.intervals.size()) {
			double boundary = w.boundary();
			// A boundary at or past this segment's end is left for the next segment. `w.dist`
			// carries across segments.
			if (boundary >= segEnd) break;
			if (boundary <= w.dist) {
				// Boundary already reached: flip in place.
				w.toggle();
				continue;
			}
			// Fraction of this segment reached at the boundary. Example: dist 10, segLen 5,
			// boundary 12 gives 0.4.
			double tSplit = (boundary - w.dist) / segLen;
			// The span start keeps the segment's arc...
			w.verts.add(seg.getPointAt(t).withZ(w.inTab ? tabZ : depth));
			w.arcs.add(arc);
			// ...the split point carries no arc.
			w.verts.add(seg.getPointAt(tSplit).withZ(w.inTab ? tabZ : depth));
			w.arcs.add(null);
			t = tSplit;
			w.toggle();
		}
		// The last span runs from `t` to the segment end; the end point is not added here because
		// the next segment's start, or the loop closure, supplies it.
		w.verts.add(seg.getPointAt(t).withZ(w.inTab ? tabZ : depth));
		w.arcs.add(arc);
		w.dist = segEnd;
	}

	/// Variable-width variant: full-depth spans follow `depthPath` at
	/// `depth` and keep the segment's arc; tab spans are projected onto
	/// `tabPath` at `tabZ` and carry no arcs.
	static CuttingLoop withVariableWidthTabs(
		final Path depthPath, final Path tabPath, final double depth, final double tabZ,
		final List<TabCalculator.TabInterval> tabIntervals
	) {
		if (tabIntervals == null || tabIntervals.isEmpty()) {
			return CuttingPathConverter.toLoop(depthPath, depth);
		}
		var w = new Walk(TabCalculator.normalize(tabIntervals));
		for (var seg : depthPath.getSegments()) {
			walkSegmentVariable(w, seg, tabPath, depth, tabZ);
		}
		return w.build();
	}

	private static void walkSegmentVariable(
		final Walk w, final PathSegment seg, final Path tabPath, final double depth,
		final double tabZ
	) {
		double segLen = seg.getLength();
		double segEnd = w.dist + segLen;
		var arc = arcInfoFor(seg, depth);
		if (arc != null) w.hasArcs = true;
		double t = 0;
		while (w.tabIdx < w.intervals.size()) {
			double boundary = w.boundary();
			if (boundary >= segEnd) break;
			if (boundary <= w.dist) {
				w.toggle();
				continue;
			}
			double tSplit = (boundary - w.dist) / segLen;
			var splitPt = seg.getPointAt(tSplit);
			if (w.inTab) {
				// Tab span: points projected onto the tab path, joined by
				// straight chords.
				w.verts.add(tabPath.closestPointTo(seg.getPointAt(t)).getPoint(tabPath).withZ(tabZ));
				w.arcs.add(null);
				w.verts.add(tabPath.closestPointTo(splitPt).getPoint(tabPath).withZ(tabZ));
				w.arcs.add(null);
			} else {
				w.verts.add(seg.getPointAt(t).withZ(depth));
				w.arcs.add(arc);
				w.verts.add(splitPt.withZ(depth));
				w.arcs.add(null);
			}
			t = tSplit;
			w.toggle();
		}
		if (w.inTab) {
			w.verts.add(tabPath.closestPointTo(seg.getPointAt(t)).getPoint(tabPath).withZ(tabZ));
			w.arcs.add(null);
		} else {
			w.verts.add(seg.getPointAt(t).withZ(depth));
			w.arcs.add(arc);
		}
		w.dist = segEnd;
	}

	/// Walk state shared by the two tab-splitting loops.
	private static final class Walk {
		final List<Point3D> verts = new ArrayList<>();
		final List<ArcInfo> arcs = new ArrayList<>();
		final List<TabCalculator.TabInterval> intervals;
		boolean hasArcs = false;
		double dist = 0;
		int tabIdx = 0;
		boolean inTab;

		Walk(final List<TabCalculator.TabInterval> intervals) {
			this.intervals = intervals;
			// A first tab starting within 0.0001 of 0 means the walk begins inside a tab.
			inTab = intervals.get(0).startDistance() <= 0.0001;
		}

		/// Cut/tab boundary for the current interval by parity.
		double boundary() {
			var tab = intervals.get(tabIdx);
			return inTab ? tab.endDistance() : tab.startDistance();
		}

		/// Cross the current boundary (advances the interval on leaving a
		/// tab).
		void toggle() {
			inTab = !inTab;
			// An interval ends only when its tab is left, so each interval gives two boundaries:
			// start, then end.
			if (!inTab) tabIdx++;
		}

		CuttingLoop build() {
			// Arcs are passed only when a segment was an arc; otherwise the all-null list is
			// dropped.
			return hasArcs ? new CuttingLoop(verts, arcs) : new CuttingLoop(verts);
		}
	}

	@Nullable
	private static ArcInfo arcInfoFor(final PathSegment seg, final double depth) {
		if (!(seg instanceof ArcSegment arc)) return null;
		return new ArcInfo(arc.getCenter().withZ(depth), arc.isClockwise());
	}
}
