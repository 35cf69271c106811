package ca.lanrazo.cam.project.undo;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;

/** Undoable removal of an operation. */
public final class RemoveOperationCommand implements UndoableCommand {

    private final Project project;
    private final Operation operation;

    /**
     * The project and operation are held by reference, so undo can restore this same operation
     * object.
     */
    public RemoveOperationCommand(Project project, Operation operation) {
        this.project = project;
        this.operation = operation;
    }

    @Override
    public void redo() {
        // Redo removes the operation; undo adds the same instance back.
        project.removeOperation(operation);
    }

    @Override
    public void undo() {
        // Restores the removed instance to the project.
        project.addOperation(operation);
    }

    @Override
    public String description() {
        return "Remove operation " + operation.getName();
    }
}
