package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.Path;

/**
 * The distance and direction to travel along a {@link Path} between two distances
 * measured from the path start, taking the closed-loop wrap into account.
 *
 * <p>On a closed path the travel may cross the seam when that is shorter; a naive
 * {@code |a - b|} would always go the other way round.
 */
final class PathSegmentTravel {

    /** Travel distance (mm) along the path. */
    final double distance;
    private final boolean wrapsAround;
    private final double startDistance;
    private final double endDistance;
    private final double pathLength;

    private PathSegmentTravel(double distance, boolean wrapsAround, double startDistance,
                              double endDistance, double pathLength) {
        this.distance = distance;
        this.wrapsAround = wrapsAround;
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.pathLength = pathLength;
    }

    /**
     * Builds the travel from {@code startDistance} to {@code endDistance} along
     * {@code path}; for a closed path going backwards, the shorter of crossing the
     * seam and backtracking is taken.
     */
    static PathSegmentTravel between(Path path, double startDistance, double endDistance) {
        double pathLength = path.getLength();
        if (startDistance <= endDistance) {
            return new PathSegmentTravel(endDistance - startDistance, false,
                startDistance, endDistance, pathLength);
        }
        if (path.isClosed()) {
            // Cross the seam forward vs. backtrack along the loop.
            double forwardDist = pathLength - startDistance + endDistance;
            double backwardDist = startDistance - endDistance;
            // Ties go to crossing the seam. For example, with length 100, going from 90 to 10 is
            // 20 forward against 80 back, so the travel wraps.
            if (forwardDist <= backwardDist) {
                return new PathSegmentTravel(forwardDist, true, startDistance,
                    endDistance, pathLength);
            }
            return new PathSegmentTravel(backwardDist, false, startDistance,
                endDistance, pathLength);
        }
        // An open path cannot wrap, so going backwards is plain backtracking.
        return new PathSegmentTravel(startDistance - endDistance, false,
            startDistance, endDistance, pathLength);
    }

    /**
     * Distance along the path at fraction {@code t} of {@link #distance} from the
     * start distance, wrapping mod {@code pathLength} when the travel crosses the seam.
     */
    double sampleAt(double t) {
        if (wrapsAround) {
            double d = startDistance + distance * t;
            // Past the seam the distance is brought back into [0, pathLength), assuming the travel
            // does not exceed one loop.
            return d >= pathLength ? d - pathLength : d;
        }
        if (startDistance <= endDistance) {
            return startDistance + distance * t;
        }
        // For a non-wrapping backward travel the samples decrease from startDistance.
        return startDistance - distance * t;
    }
}
