/*
 * A command built by append adds an item to a shared list on redo and removes the last item on
 * undo. The list therefore mirrors the undo stack, and assertions can read the history from its
 * contents. The tests cover undo, redo and dropping redo history on a new command, the cap on
 * history depth, and undoing an operation's removal from a project.
 */
package ca.lanrazo.cam.project.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

    private static UndoableCommand append(List<String> log, String item) {
        return new UndoableCommand() {
            @Override public void redo() { log.add(item); }
            // Removing the last item is correct only if commands are undone in reverse order,
            // which the UndoManager's stack order provides.
            @Override public void undo() { log.remove(log.size() - 1); }
            @Override public String description() { return "add " + item; }
        };
    }

    @Test
    void undoRedoAndANewCommandDropsTheRedoHistory() {
        List<String> log = new ArrayList<>();
        UndoManager undo = new UndoManager(10);
        undo.execute(append(log, "a"));
        undo.execute(append(log, "b"));
        undo.undo();
        assertEquals(List.of("a"), log);
        assertEquals(Optional.of("add b"), undo.nextRedoDescription());
        undo.redo();
        assertEquals(List.of("a", "b"), log);
        undo.undo();
        // Executing "c" after undoing "b" must discard "b" from the redo side.
        undo.execute(append(log, "c"));
        assertFalse(undo.canRedo());
        assertEquals(Optional.of("add c"), undo.nextUndoDescription());
    }

    @Test
    void historyIsCappedAtItsDepth() {
        List<String> log = new ArrayList<>();
        // A depth of 2 keeps only the last two commands. After "a", "b" and "c", only "c" and "b"
        // can be undone, which leaves "a" in the log.
        UndoManager undo = new UndoManager(2);
        for (String s : List.of("a", "b", "c")) {
            undo.execute(append(log, s));
        }
        undo.undo();
        undo.undo();
        assertEquals(List.of("a"), log);
        assertFalse(undo.canUndo());
        // Undo with an empty history throws IllegalStateException instead of doing nothing.
        assertThrows(IllegalStateException.class, undo::undo);
        assertTrue(undo.canRedo());
    }

    @Test
    void undoingARemovalPutsTheOperationBackInItsPlace() {
        Project project = new Project("p", "MDF", BaseMachine.createDefault("m"), new Point3D(50, 50, 10));
        project.generation().setAutoGenerateToolpaths(false);
        Operation a = new OperationGroup("a");
        Operation b = new OperationGroup("b");
        Operation c = new OperationGroup("c");
        project.addOperation(a);
        project.addOperation(b);
        project.addOperation(c);
        UndoManager undo = new UndoManager(10);
        // Removes the middle operation so that where it is restored can be checked.
        undo.execute(new RemoveOperationCommand(project, b));
        undo.undo();
        // Undo must put b back at index 1, between a and c, not at the end.
        assertEquals(List.of(a, b, c), project.getOperations());
    }
}
