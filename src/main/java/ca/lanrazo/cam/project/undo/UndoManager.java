package ca.lanrazo.cam.project.undo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Undo/redo history of {@link UndoableCommand}s. Executing a command runs it,
 * pushes it on the undo stack and forgets every redo; the oldest entries are
 * dropped once the history holds more than the configured depth.
 */
public class UndoManager {

    private final int maxDepth;
    private final Deque<UndoableCommand> undoStack = new ArrayDeque<>();
    private final Deque<UndoableCommand> redoStack = new ArrayDeque<>();

    /**
     * @param maxDepth how many commands the undo history keeps (at least 1)
     */
    public UndoManager(int maxDepth) {
        if (maxDepth < 1) {
            throw new IllegalArgumentException("Undo depth must be at least 1");
        }
        this.maxDepth = maxDepth;
    }

    /** Runs the command and records it for undo. A command that throws is not recorded. */
    public void execute(UndoableCommand command) {
        // The command runs before any stack changes, so a command that throws leaves the history
        // untouched.
        command.redo();
        undoStack.push(command);
        // A new command makes the undone branch unreachable, so it is discarded.
        redoStack.clear();
        // push adds to the front, so removeLast drops the oldest entry. With depth 2, executing a,
        // b, c leaves [c, b].
        while (undoStack.size() > maxDepth) {
            undoStack.removeLast();
        }
    }

    /** Reverses the most recent command. */
    public void undo() {
        if (undoStack.isEmpty()) {
            throw new IllegalStateException("nothing to undo");
        }
        UndoableCommand command = undoStack.pop();
        command.undo();
        // Redo entries only come from the undo stack, and execute clears them, so the two stacks
        // together never exceed maxDepth.
        redoStack.push(command);
    }

    /** Re-applies the most recently undone command. */
    public void redo() {
        if (redoStack.isEmpty()) {
            throw new IllegalStateException("nothing to redo");
        }
        UndoableCommand command = redoStack.pop();
        command.redo();
        undoStack.push(command);
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /** Label of the command {@link #undo()} would reverse. */
    public Optional<String> nextUndoDescription() {
        // peek returns null on an empty stack, which becomes an empty Optional.
        return Optional.ofNullable(undoStack.peek()).map(UndoableCommand::description);
    }

    /** Label of the command {@link #redo()} would re-apply. */
    public Optional<String> nextRedoDescription() {
        return Optional.ofNullable(redoStack.peek()).map(UndoableCommand::description);
    }

    /** Forgets the whole history. */
    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
