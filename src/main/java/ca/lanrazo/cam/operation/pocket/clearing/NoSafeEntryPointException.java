package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.Path;

import java.util.List;

/**
 * Thrown when no safe entry point can be found on a cutting path.
 *
 * <p>This exception indicates that the path cannot be safely entered
 * given the current tool and material constraints. The caller should
 * either:
 * <ul>
 *   <li>Use a different tool (smaller diameter)</li>
 *   <li>Select a different path or operation</li>
 *   <li>Add helical entry capability</li>
 * </ul>
 */
public class NoSafeEntryPointException extends RuntimeException {

    private final Path path;
    private final List<EntryValidationResult> attemptedPoints;

    /**
     * Creates a new exception with path and attempted points.
     *
     * @param path the path that couldn't be entered safely
     * @param attemptedPoints results from validating candidate points
     */
    public NoSafeEntryPointException(Path path, List<EntryValidationResult> attemptedPoints) {
        // The message is built before the fields are set. A null path is reported as "unknown",
        // but a null list throws here.
        super(buildMessage(path, attemptedPoints));
        this.path = path;
        // A defensive immutable copy keeps later changes to the caller's list out of the
        // exception. List.copyOf rejects null elements.
        this.attemptedPoints = List.copyOf(attemptedPoints);
    }

    private static String buildMessage(Path path, List<EntryValidationResult> attemptedPoints) {
        StringBuilder sb = new StringBuilder();
        sb.append("No safe entry point found on path '");
        sb.append(path != null ? path.getName() : "unknown");
        sb.append("' after trying ");
        sb.append(attemptedPoints.size());
        sb.append(" candidate points");
        return sb.toString();
    }

    /**
     * Returns the path that couldn't be entered safely.
     *
     * @return the problematic path
     */
    public Path getPath() {
        return path;
    }

    /**
     * Returns the results from validating all candidate points.
     *
     * @return list of attempted points with rejection reasons
     */
    public List<EntryValidationResult> getAttemptedPoints() {
        return attemptedPoints;
    }
}
