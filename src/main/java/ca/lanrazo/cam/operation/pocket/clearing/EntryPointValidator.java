package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Validates entry points against the final valid region.
 *
 * <p>The valid region is the inset clearing region
 * {@code originalRegion.offset(-effectiveRadius)}.
 */
public final class EntryPointValidator {

    /**
     * Auto-select tries the start plus 35 more evenly spaced spots, one every 1/36 of the path
     * length.
     */
    private static final int AUTO_SELECT_CANDIDATES = 36;
    /**
     * This caps the sample count per checked span, whatever the span's length.
     */
    private static final int RAMP_SAMPLES_PER_SEGMENT = 10;

    private EntryPointValidator() {
        // Utility class
    }

    /**
     * Validates a ramp plunge entry point.
     *
     * <p>The path is ramped (Z changes along it). We verify that both the
     * forward and backward ramp visit paths stay within the final valid region
     * and do not cross island boundaries.
     *
     * @param path             the existing clearing path to ramp along
     * @param entryDistance    arc-length distance where ramp begins on the path
     * @param rampAngle        ramp angle in degrees
     * @param zChange          total Z change for the ramp (sign is ignored)
     * @param validRegion      inset clearing region, or null to skip validation
     * @return validation result
     */
    public static EntryValidationResult validateRampEntry(Path path, double entryDistance, 
                                                           double rampAngle, double zChange,
                                                           CachedValidRegion validRegion) {
        if (path == null) {
            return EntryValidationResult.unsafe(entryDistance, "Path is null");
        }

        // With no region to check against, every entry is accepted.
        if (validRegion == null || validRegion.isEmpty()) {
            return EntryValidationResult.safe(entryDistance);
        }

        double pathLength = path.getLength();
        
        // Calculate ramp distance based on angle and Z change
        double rampDistance = calculateRampDistance(rampAngle, zChange);
        
        // Two passes of the ramp path:
        // "Forward": entryDistance → +rampDistance (machine goes deeper along path)
        // "Backward": +rampDistance → entryDistance (machine re-machines the ramp zone)
        double rampEndDistance = entryDistance + rampDistance;
        // On a closed path the ramp wraps past the start: length 100, entry 90 and ramp 25 end at
        // 15.
        if (path.isClosed()) {
            rampEndDistance = rampEndDistance % pathLength;
        } else if (rampEndDistance > pathLength) {
            // On an open path the ramp is cut short at the path end.
            rampEndDistance = pathLength;
        }

        // 1. Forward pass: check points between entryDistance and rampEndDistance
        String forwardResult = checkPathSegmentSafe(path, entryDistance, rampEndDistance, validRegion);
        if (forwardResult != null) {
            return EntryValidationResult.unsafe(entryDistance, 
                    "Forward ramp path crosses invalid region: " + forwardResult);
        }

        // 2. Backward pass: check points between rampEndDistance and entryDistance
        String backwardResult = checkPathSegmentSafe(path, rampEndDistance, entryDistance, validRegion);
        if (backwardResult != null) {
            return EntryValidationResult.unsafe(entryDistance, 
                    "Backward ramp path crosses invalid region: " + backwardResult);
        }

        return EntryValidationResult.safe(entryDistance);
    }

    /**
     * Validates a plunge (vertical) entry point.
     *
     * <p>For plunging, only check that the entry point is inside the inset
     * region. No path checks needed since X/Y doesn't move during approach.
     *
     * @param path             the existing clearing path
     * @param entryDistance    arc-length distance where plunge occurs
     * @param validRegion      inset clearing region, or null to skip validation
     * @return validation result
     */
    public static EntryValidationResult validatePlungeEntry(
            Path path,
            double entryDistance,
            CachedValidRegion validRegion) {
        if (path == null) {
            return EntryValidationResult.unsafe(entryDistance, "Path is null");
        }

        if (validRegion == null || validRegion.isEmpty()) {
            return EntryValidationResult.safe(entryDistance);
        }

        // Just check that entry point is inside the valid region
        PathPoint pathPoint = path.getPointAtDistance(entryDistance);
        // Only X and Y are tested; the Z of the point has no effect.
        Point3D point = pathPoint.getPoint(path);
        
        if (!validRegion.containsPoint(point.x(), point.y())) {
            return EntryValidationResult.unsafe(entryDistance, 
                    "Entry point is outside valid region or on island boundary");
        }

        return EntryValidationResult.safe(entryDistance);
    }

    /**
     * Finds a safe entry point for a ramp plunge operation.
     *
     * <p>If preferredDistance is specified, validates it and throws if unsafe.
     * If null, auto-selects from evenly spaced path positions.
     *
     * @param path             the existing clearing path
     * @param preferredDistance user-specified entry distance, or null for auto-select
     * @param rampAngle        ramp angle in degrees
     * @param zChange          total Z change for the ramp
     * @param validRegion      inset clearing region, or null to skip validation
     * @return the chosen entry distance
     * @throws NoSafeEntryPointException if no safe entry point is found
     * @throws IllegalArgumentException  if path is null
     */
    public static double findSafeEntryPointForRamp(
            Path path,
            Double preferredDistance,
            double rampAngle,
            double zChange,
            CachedValidRegion validRegion) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }

        // If preferred distance specified, validate it
        if (preferredDistance != null) {
            // A given distance is never replaced by another; if it is unsafe this throws with that
            // single result.
            EntryValidationResult result = validateRampEntry(path, preferredDistance, rampAngle, zChange, validRegion);
            if (result.isSafe()) {
                return preferredDistance;
            }
            throw new NoSafeEntryPointException(path, List.of(result));
        }

        // Auto-select: try candidates in order (start, then evenly distributed)
        List<EntryValidationResult> attempts = new ArrayList<>();
        double pathLength = path.getLength();

        // Try start of path first
        EntryValidationResult startResult = validateRampEntry(path, 0.0, rampAngle, zChange, validRegion);
        if (startResult.isSafe()) {
            return 0.0;
        }
        attempts.add(startResult);

        // Try other evenly distributed candidates
        for (int i = 1; i < AUTO_SELECT_CANDIDATES; i++) {
            // For example, a path 360 long gives candidates 10, 20, ..., 350; the path end itself
            // is never tried.
            double distance = pathLength * i / AUTO_SELECT_CANDIDATES;
            EntryValidationResult result = validateRampEntry(path, distance, rampAngle, zChange, validRegion);
            if (result.isSafe()) {
                return distance;
            }
            attempts.add(result);
        }

        throw new NoSafeEntryPointException(path, attempts);
    }

    /**
     * Finds a safe entry point for a plunge (vertical) operation.
     *
     * @param path             the existing clearing path
     * @param preferredDistance user-specified entry distance, or null for auto-select
     * @param validRegion      inset clearing region, or null to skip validation
     * @return the chosen entry distance
     * @throws NoSafeEntryPointException if no safe entry point is found
     * @throws IllegalArgumentException  if path is null
     */
    public static double findSafeEntryPointForPlunge(
            Path path,
            Double preferredDistance,
            CachedValidRegion validRegion) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }

        // If preferred distance specified, validate it
        if (preferredDistance != null) {
            EntryValidationResult result = validatePlungeEntry(path, preferredDistance, validRegion);
            if (result.isSafe()) {
                return preferredDistance;
            }
            throw new NoSafeEntryPointException(path, List.of(result));
        }

        // Auto-select: try candidates
        List<EntryValidationResult> attempts = new ArrayList<>();
        double pathLength = path.getLength();

        // Try start of path first
        EntryValidationResult startResult = validatePlungeEntry(path, 0.0, validRegion);
        if (startResult.isSafe()) {
            return 0.0;
        }
        attempts.add(startResult);

        // Try other evenly distributed candidates
        for (int i = 1; i < AUTO_SELECT_CANDIDATES; i++) {
            double distance = pathLength * i / AUTO_SELECT_CANDIDATES;
            EntryValidationResult result = validatePlungeEntry(path, distance, validRegion);
            if (result.isSafe()) {
                return distance;
            }
            attempts.add(result);
        }

        throw new NoSafeEntryPointException(path, attempts);
    }

    private static double calculateRampDistance(double rampAngle, double zChange) {
        // Ramp distance = Z change / tan(angle)
        double angleRadians = Math.toRadians(rampAngle);
        double tanAngle = Math.tan(angleRadians);
        // Angles near zero or at 90 degrees or more would give a huge or negative distance; the
        // floor limits this to |zChange| * 1000.
        if (tanAngle < 0.001) {
            tanAngle = 0.001;
        }
        // For example, a 2.0 drop at 45 degrees needs a ramp 2.0 long.
        return Math.abs(zChange) / tanAngle;
    }

    @Nullable
    private static String checkPathSegmentSafe(Path path, double startDistance, double endDistance,
                                               CachedValidRegion validRegion) {
        PathSegmentTravel travel = PathSegmentTravel.between(path, startDistance, endDistance);

        // Sample points along this segment
        int numSamples = Math.max(2, (int) (travel.distance / 5.0) + 1);
        numSamples = Math.min(numSamples, RAMP_SAMPLES_PER_SEGMENT);

        for (int i = 0; i <= numSamples; i++) {
            double t = (double) i / numSamples;
            double distance = travel.sampleAt(t);
            PathPoint pp = path.getPointAtDistance(distance);
            Point3D point = pp.getPoint(path);

            if (!validRegion.containsPoint(point.x(), point.y())) {
                return String.format("point at distance %.2f (%.2f, %.2f) is outside valid region",
                        distance, point.x(), point.y());
            }
        }

        // Also check direct lines between consecutive samples for island crossings
        for (int i = 0; i < numSamples; i++) {
            PathPoint startPP = path.getPointAtDistance(travel.sampleAt((double) i / numSamples));
            PathPoint endPP = path.getPointAtDistance(travel.sampleAt((double) (i + 1) / numSamples));
            // The tool follows the path, so only a chord lying on one straight segment is the
            // tool's track; a chord across a bend or an arc is not checked.
            if (startPP.getSegmentIndex() != endPP.getSegmentIndex()
                    || !(path.getSegments().get(startPP.getSegmentIndex()) instanceof LineSegment)) {
                continue;
            }
            Point3D startPoint = startPP.getPoint(path);
            Point3D endPoint = endPP.getPoint(path);

            // Sampling alone can step over a thin island between samples, so the straight run
            // between each pair of neighbouring samples is checked as well.
            if (!RapidPathChecker.isPathSafe(startPoint, endPoint, validRegion)) {
                return "direct line between samples crosses invalid region";
            }
        }

        return null;
    }

}
