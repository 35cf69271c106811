package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates tab intervals along the machined curve of a contour edge.
 *
 * <p>Positions are arc-length distances along the path, resolved through
 * {@code Path}'s point math ({@code getPointAtDistance}, {@code closestPointTo}).
 */
public final class TabCalculator {

    private TabCalculator() {}

    public record TabInterval(double startDistance, double endDistance) {}

    /**
     * Calculate tab intervals for a path, accounting for tool diameter.
     * Intervals crossing the start of a closed path are split, and
     * overlapping intervals are merged.
     */
    public static List<TabInterval> calculateIntervals(Path path, Tabs tabs, double toolDiameter) {
        if (tabs == null || !tabs.isEnabled()) return List.of();

        double pathLength = path.getLength();
        // The interval is widened by the tool radius on each side, so with width 4 and a 6 mm tool
        // the half-width is 5.
        double halfWidth = tabs.getWidth() / 2.0 + toolDiameter / 2.0;
        boolean isClosed = path.isClosed();

        List<TabInterval> intervals = new ArrayList<>();
        for (double center : resolveTabCenters(path, tabs, pathLength, isClosed)) {
            intervals.addAll(createTabInterval(center, halfWidth, pathLength, isClosed));
        }
        return normalize(intervals);
    }

    /**
     * Compute one marker point per tab center, on the edge itself (no
     * tool-diameter offset), tagged with the origin matching the tab mode.
     */
    public static List<TabMarker> computeTabMarkers(Path path, Tabs tabs) {
        if (tabs == null || !tabs.isEnabled()) return List.of();

        double pathLength = path.getLength();
        boolean isClosed = path.isClosed();
        TabOrigin origin = tabs.getMode() == TabMode.MANUAL ? TabOrigin.MANUAL : TabOrigin.AUTO;

        List<TabMarker> markers = new ArrayList<>();
        for (double center : resolveTabCenters(path, tabs, pathLength, isClosed)) {
            // Closed paths wrap centers past either end, so -3 on a 100-long path becomes 97; open
            // paths clamp to the ends instead.
            double onPath = isClosed ? wrap(center, pathLength) : clamp(center, pathLength);
            markers.add(new TabMarker(path.getPointAtDistance(onPath).getPoint(path), origin));
        }
        return markers;
    }

    /**
     * Resolve tab centers as arc-length distances along the edge for any mode.
     */
    private static List<Double> resolveTabCenters(Path path, Tabs tabs, double pathLength, boolean isClosed) {
        if (tabs.getMode() == TabMode.AUTO) {
            return AutoTabPlacer.centers(
                    path, tabs.getCount(), tabs.getWidth(), pathLength, isClosed);
        } else if (tabs.getMode() == TabMode.MANUAL) {
            List<Double> centers = new ArrayList<>();
            for (Point3D pos : tabs.getManualPositions()) {
                // A manual position is projected to the nearest point on the path, which need not
                // lie on the path itself.
                centers.add(path.closestPointTo(pos).getDistanceFromStart());
            }
            return centers;
        }
        return List.of();
    }

    private static double wrap(double d, double pathLength) {
        double m = d % pathLength;
        return m < 0 ? m + pathLength : m;
    }

    private static double clamp(double d, double pathLength) {
        return Math.max(0, Math.min(pathLength, d));
    }

    /** Sort and merge overlapping or adjacent tab intervals. */
    public static List<TabInterval> normalize(List<TabInterval> intervals) {
        // Lists with fewer than two entries are returned as the same instance, unsorted.
        if (intervals.size() < 2) return intervals;

        List<TabInterval> sorted = new ArrayList<>(intervals);
        sorted.sort((a, b) -> Double.compare(a.startDistance(), b.startDistance()));

        List<TabInterval> merged = new ArrayList<>();
        TabInterval current = sorted.get(0);

        for (int i = 1; i < sorted.size(); i++) {
            TabInterval next = sorted.get(i);
            // Touching intervals merge as well, since equal start and end counts as overlap.
            if (next.startDistance() <= current.endDistance()) {
                current = new TabInterval(
                        current.startDistance(),
                        Math.max(current.endDistance(), next.endDistance())
                );
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    private static List<TabInterval> createTabInterval(
            double center, double halfWidth, double pathLength, boolean isClosed) {
        double start = center - halfWidth;
        double end = center + halfWidth;

        if (!isClosed) {
            return List.of(new TabInterval(Math.max(0, start), Math.min(pathLength, end)));
        }

        // A tab crossing the seam of a closed path is split in two; center 2 with half-width 5 on
        // a 100-long path gives 0..7 and 97..100.
        if (start < 0 && end <= pathLength) {
            return List.of(
                    new TabInterval(0, end),
                    new TabInterval(pathLength + start, pathLength)
            );
        } else if (start >= 0 && end > pathLength) {
            return List.of(
                    new TabInterval(0, end - pathLength),
                    new TabInterval(start, pathLength)
            );
        }

        // An interval wider than the whole closed path passes here unsplit and may extend past
        // either end.
        return List.of(new TabInterval(start, end));
    }
}
