package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Slotting/back-and-forth ramp entry strategy.
 *
 * <p>The tool goes down while moving forward along the path, then returns
 * to the start position while continuing down. This creates a slot-like entry that
 * follows the contour's X,Y coordinates. Uses the configured ramp angle
 * from AbstractPathEntry.</p>
 *
 * <h3>Requirements</h3>
 * <p>This strategy requires path information in the EntryContext; without it
 * {@link #generateEntry} throws an {@link UnsupportedOperationException}.</p>
 */
public class SlotEntry extends AbstractPathEntry {

    public SlotEntry() {
        super();
    }

    public SlotEntry(double rampAngle) {
        super(rampAngle);
    }

    @Override
    public String getName() {
        return "Slot";
    }

    @Override
    public List<PathSegment> generateEntry(EntryContext context) {
        if (!context.hasPath()) {
            throw new UnsupportedOperationException(
                    "Slot entry requires path information. Use an operation that provides path context.");
        }

        Path path = context.getPath();
        PathPoint entryPathPoint = context.getPathPoint();
        double startZ = context.getStartZ();
        double targetZ = context.getTargetZ();

        double pathLength = path.getLength();
        double entryDistance = entryPathPoint.getDistanceFromStart();

        // Half ramp distance (limited to half the path on closed contours)
        double maxHalf = path.isClosed() ? pathLength / 2 : pathLength - entryDistance;
        // Each leg covers half the ramp length, so the down-and-back slot descends at the
        // configured angle overall.
        double halfRampDistance = Math.min(calculateRampDistance(startZ, targetZ) / 2, maxHalf);

        // Forward distance along the path
        double forwardDistance = entryDistance + halfRampDistance;

        // Handle wrap-around for closed paths
        if (path.isClosed() && forwardDistance >= pathLength) {
            // Wraps the turnaround point into the 0..length range on closed paths.
            forwardDistance -= pathLength;
        }

        // Mid-point Z (half-way down)
        double midZ = (startZ + targetZ) / 2;

        List<PathSegment> segments = new ArrayList<>();

        // Phase 1: Go forward while going down (following the path)
        segments.addAll(generatePathSegments(path, entryDistance, forwardDistance, startZ, midZ));

        // Phase 2: Go back to the entry point while continuing down (following the path)
        segments.addAll(generatePathSegments(path, forwardDistance, entryDistance, midZ, targetZ));

        return segments;
    }

    @Override
    public String toString() {
        return "SlotEntry[angle=" + getRampAngle() + "\u00b0]";
    }
}
