/*
 * Wraps adding one operation to a project as a reversible edit: redo adds the held operation, undo
 * removes that same instance, and the label carries its name.
 */
package ca.lanrazo.cam.project.undo;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;

/** Undoable addition of an operation. */
public final class AddOperationCommand implements UndoableCommand {

    private final Project project;
    private final Operation operation;

    public AddOperationCommand(Project project, Operation operation) {
        this.project = project;
        this.operation = operation;
    }

    @Override
    public void redo() {
        project.addOperation(operation);
    }

    @Override
    public void undo() {
        // Undo removes the very instance redo added, so calls should alternate, starting with
        // redo.
        project.removeOperation(operation);
    }

    @Override
    public String description() {
        return "Add operation " + operation.getName();
    }
}
