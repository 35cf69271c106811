/*
 * Builds a cutting line that descends at a steady rate from startZ to endZ over several passes
 * around a path, and holds the tool at a tab height wherever a tab interval lies below that
 * height. build sets up the fixed HelixParams and a mutable Walk, then for each pass resets tab
 * tracking in startRevolution and feeds the segments in order to walkSegment. Z depends on the
 * total distance travelled, so vertices must be appended in path order. Tab intervals are
 * distances within one pass and are scanned again from the first one on every pass.
 */
package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.ArcInfo;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

final class HelicalLineBuilder {

    private HelicalLineBuilder() {}

    private record HelixParams(
            double startZ,
            double zDrop,
            double totalLength,
            @Nullable Double tabZ,
            @Nullable List<TabCalculator.TabInterval> tabIntervals,
            boolean hasTabs
    ) {
        /**
         * The descent is linear in distance: with startZ 0, endZ -6 and a 100-long path cut in 3
         * passes (totalLength 300), distance 150 gives -3.
         */
        double zAt(double distance) {
            return startZ - zDrop * (distance / totalLength);
        }
    }

    /**
     * State shared across segments and passes. arcInfos gets one entry for each vertex after the
     * first, describing the move that ends at that vertex; the entry is null for straight or
     * vertical moves.
     */
    private static final class Walk {
        final List<Point3D> vertices = new ArrayList<>();
        final List<ArcInfo> arcInfos = new ArrayList<>();
        boolean hasArcs = false;
        double globalDistance = 0;
        int tabIndex = 0;
        boolean inTab = false;
    }

    static CuttingLine build(
            Path toolPath,
            double startZ,
            double endZ,
            int revolutions,
            @Nullable Double tabZ,
            @Nullable List<TabCalculator.TabInterval> tabIntervals) {
        double totalLength = toolPath.getLength() * revolutions;
        double zDrop = startZ - endZ;

        // Intervals are sorted and merged because processTabsInSegment only moves forward through
        // them using tabIndex.
        var normalized = tabIntervals != null && tabIntervals.size() > 1
                ? TabCalculator.normalize(tabIntervals) : tabIntervals;
        // Tab handling runs only when both a tab height and at least one interval are given;
        // otherwise the result is a plain helix.
        boolean hasTabs = tabZ != null && normalized != null && !normalized.isEmpty();

        var p = new HelixParams(startZ, zDrop, totalLength, tabZ, normalized, hasTabs);
        var w = new Walk();

        List<PathSegment> segments = toolPath.getSegments();
        for (int rev = 0; rev < revolutions; rev++) {
            startRevolution(w, p, segments);
            // Restarts at zero on each pass because tab distances are measured within a single
            // loop of the path.
            double revDistance = 0;
            for (var seg : segments) {
                revDistance = walkSegment(w, p, seg, revDistance);
            }
        }

        return w.hasArcs ? new CuttingLine(w.vertices, w.arcInfos) : new CuttingLine(w.vertices);
    }

    private static void startRevolution(Walk w, HelixParams p, List<PathSegment> segments) {
        boolean wasInTab = w.inTab;
        w.tabIndex = 0;
        w.inTab = false;
        // An interval starting at about zero means the pass begins inside a tab. If the helix has
        // already reached tabZ, the tool starts held, and a vertical move up to tabZ is added when
        // the previous pass ended outside a tab.
        if (p.hasTabs() && p.tabIntervals().get(0).startDistance() <= 0.001) {
            double helicalZ = p.zAt(w.globalDistance);
            if (helicalZ <= p.tabZ()) {
                if (!wasInTab && !w.vertices.isEmpty()) {
                    var last = w.vertices.get(w.vertices.size() - 1);
                    w.vertices.add(last.withZ(p.tabZ()));
                    w.arcInfos.add(null);
                }
                w.inTab = true;
            }
        }
    }

    private static double walkSegment(Walk w, HelixParams p, PathSegment seg, double segStart) {
        double segLen = seg.getLength();
        double segEnd = segStart + segLen;
        ArcInfo segArc = arcInfoForSeg(seg);
        if (segArc != null) w.hasArcs = true;

        // Seeds the line at the start of the very first segment only.
        if (w.vertices.isEmpty()) {
            double z = p.zAt(w.globalDistance);
            w.vertices.add(w.inTab ? seg.start().withZ(p.tabZ()) : seg.start().withZ(z));
        }

        if (!p.hasTabs()) {
            w.globalDistance += segLen;
            w.vertices.add(seg.end().withZ(p.zAt(w.globalDistance)));
            w.arcInfos.add(segArc);
            return segEnd;
        }

        processTabsInSegment(w, p, seg, segArc, segStart, segEnd, segLen);

        w.globalDistance += segLen;
        // If a tab continues past this segment, its end stays at tabZ and the exit is handled in a
        // later segment.
        if (w.inTab) {
            w.vertices.add(seg.end().withZ(p.tabZ()));
        } else {
            w.vertices.add(seg.end().withZ(p.zAt(w.globalDistance)));
        }
        w.arcInfos.add(segArc);
        return segEnd;
    }

    private static void processTabsInSegment(
            Walk w, HelixParams p, PathSegment seg, ArcInfo segArc,
            double segStart, double segEnd, double segLen) {
        double processedTo = segStart;
        var tabIntervals = p.tabIntervals();
        // tabIndex persists across the segments of a pass, so each interval is handled once.
        while (w.tabIndex < tabIntervals.size()) {
            var tab = tabIntervals.get(w.tabIndex);
            if (tab.endDistance() <= processedTo) { w.tabIndex++; continue; }
            if (tab.startDistance() >= segEnd) break;
            double zAtTabStart = p.zAt(w.globalDistance + (tab.startDistance() - segStart));
            if (canEnterTab(w, tab, zAtTabStart, p.tabZ(), processedTo, segEnd)) {
                enterTab(w, seg, segArc, tab, zAtTabStart, p.tabZ(), segStart, segLen);
                processedTo = tab.startDistance();
            }
            // An interval the tool did not enter is passed over; later intervals are still checked.
            if (!w.inTab) { w.tabIndex++; continue; }
            // If the tab ends beyond this segment, stop here and leave inTab set for the next
            // segment.
            if (!canExitTab(w, tab, processedTo, segEnd)) break;
            exitTab(w, p, seg, segArc, tab, segStart, segLen);
            processedTo = tab.endDistance();
        }
    }

    /**
     * A tab is entered only when the tool is not already held, the helix is at or below tabZ at
     * the interval start, and that start lies after processedTo and within this segment.
     */
    private static boolean canEnterTab(
            Walk w, TabCalculator.TabInterval tab,
            double zAtTabStart, double tabZ,
            double processedTo, double segEnd) {
        return !w.inTab && zAtTabStart <= tabZ
                && tab.startDistance() > processedTo && tab.startDistance() < segEnd;
    }

    private static void enterTab(
            Walk w, PathSegment seg, ArcInfo segArc,
            TabCalculator.TabInterval tab,
            double zAtTabStart, double tabZ,
            double segStart, double segLen) {
        var pt = seg.getPointAt(clampFraction((tab.startDistance() - segStart) / segLen));
        // Cuts along the segment to the tab start at the helical Z, then moves straight up to tabZ
        // (null arc).
        w.vertices.add(pt.withZ(zAtTabStart));
        w.arcInfos.add(segArc);
        w.vertices.add(pt.withZ(tabZ));
        w.arcInfos.add(null);
        w.inTab = true;
    }

    private static boolean canExitTab(
            Walk w, TabCalculator.TabInterval tab,
            double processedTo, double segEnd) {
        return w.inTab && tab.endDistance() > processedTo && tab.endDistance() <= segEnd;
    }

    private static void exitTab(
            Walk w, HelixParams p, PathSegment seg, ArcInfo segArc,
            TabCalculator.TabInterval tab,
            double segStart, double segLen) {
        // Mirrors enterTab: runs along at tabZ to the tab end, then drops back to the helical Z
        // there.
        var pt = seg.getPointAt(clampFraction((tab.endDistance() - segStart) / segLen));
        double zAtTabEnd = p.zAt(w.globalDistance + (tab.endDistance() - segStart));
        w.vertices.add(pt.withZ(p.tabZ()));
        w.arcInfos.add(segArc);
        w.vertices.add(pt.withZ(zAtTabEnd));
        w.arcInfos.add(null);
        w.inTab = false;
        w.tabIndex++;
    }

    /**
     * Keeps rounding errors from selecting a point outside the segment.
     */
    private static double clampFraction(double t) {
        return Math.max(0, Math.min(1, t));
    }

    /**
     * Only arc segments carry centre and direction; null marks a straight move.
     */
    @Nullable
    private static ArcInfo arcInfoForSeg(PathSegment seg) {
        if (seg instanceof ArcSegment arc) {
            return new ArcInfo(arc.getCenter(), arc.isClockwise());
        }
        return null;
    }
}
