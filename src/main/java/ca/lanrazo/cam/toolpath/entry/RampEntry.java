package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Ramp entry strategy.
 *
 * <p>The tool follows the contour path's X,Y coordinates as it descends to
 * depth. Uses the configured ramp angle from AbstractPathEntry.</p>
 *
 * <h3>Requirements</h3>
 * <p>This strategy requires path information in the EntryContext; without it
 * {@link #generateEntry} throws an {@link UnsupportedOperationException}.</p>
 */
public class RampEntry extends AbstractPathEntry {

    public RampEntry() {
        super();
    }

    public RampEntry(double rampAngle) {
        super(rampAngle);
    }

    @Override
    public String getName() {
        return "Ramp";
    }

    @Override
    public List<PathSegment> generateEntry(EntryContext context) {
        // Checked first, because the path and pathPoint used below are null without path context.
        if (!context.hasPath()) {
            throw new UnsupportedOperationException(
                    "Ramp entry requires path information. Use an operation that provides path context.");
        }

        Path path = context.getPath();
        PathPoint entryPathPoint = context.getPathPoint();
        double startZ = context.getStartZ();
        double targetZ = context.getTargetZ();

        double pathLength = path.getLength();
        double entryDistance = entryPathPoint.getDistanceFromStart();

        // Calculate ramp distance (limited to half the path on closed contours,
        // and to the remaining length on open ones)
        double maxRamp = path.isClosed() ? pathLength / 2 : pathLength - entryDistance;
        // Capped so the ramp cannot run past an open path's end or more than halfway round a
        // closed one; the cap makes the ramp steeper than configured.
        double rampDistance = Math.min(calculateRampDistance(startZ, targetZ), maxRamp);

        // Calculate end distance following the path
        double rampEndDistance = entryDistance + rampDistance;

        // Handle wrap-around for closed paths
        if (path.isClosed() && rampEndDistance >= pathLength) {
            // Brings the end back into the 0..length range; generatePathSegments then takes the
            // shorter way.
            rampEndDistance -= pathLength;
        }

        List<PathSegment> segments = new ArrayList<>();

        // Forward ramp down
        segments.addAll(generatePathSegments(path, entryDistance, rampEndDistance, startZ, targetZ));

        // For open paths, return to the entry point at the bottom depth
        if (!path.isClosed()) {
            // Open paths cannot continue past the ramp end, so the tool travels back at full depth
            // to reach the entry point.
            segments.addAll(generatePathSegments(path, rampEndDistance, entryDistance, targetZ, targetZ));
        }

        return segments;
    }

    @Override
    public String toString() {
        return "RampEntry[angle=" + getRampAngle() + "\u00b0]";
    }
}
