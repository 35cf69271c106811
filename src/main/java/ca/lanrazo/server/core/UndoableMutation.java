package ca.lanrazo.server.core;

import ca.lanrazo.cam.project.Project;

/**
 * A mutation packaged with its inverse, so
 * {@code UndoManager} can roll it back.
 *
 * <p>Implementations capture whatever state is needed to invert
 * themselves — counts, prior-values, deleted objects — and emit
 * matching events in both directions. The forward change is applied
 * by {@link #applyForward(Project)}, which returns its {@link Event}.
 * When the user hits undo, the same instance's
 * {@link #applyInverse(Project)} runs and returns the inverse event.
 */
public interface UndoableMutation {

    /** Human-readable label for the UI ("add op", "rename part",
     *  "delete tool", ...). */
    String description();

    /** Mutate the project forward and return the resulting event. */
    Event applyForward(Project project);

    /** Mutate the project back to the pre-{@link #applyForward}
     *  state and return the compensating event. */
    Event applyInverse(Project project);
}
