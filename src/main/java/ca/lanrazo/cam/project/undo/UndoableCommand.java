package ca.lanrazo.cam.project.undo;

/** A reversible edit. */
public interface UndoableCommand {

    /** Performs the edit (or its redo). */
    void redo();

    /** Reverses the edit. */
    void undo();

    /** A human-readable label for the edit. */
    default String description() {
        // Commands that give no label fall back to their simple class name.
        return getClass().getSimpleName();
    }
}
