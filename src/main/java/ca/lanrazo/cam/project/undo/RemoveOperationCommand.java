package ca.lanrazo.cam.project.undo;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;

import java.util.ArrayList;
import java.util.List;

/** Undoable removal of an operation. */
public final class RemoveOperationCommand implements UndoableCommand {

    private final Project project;
    private final Operation operation;
    /** Position the operation held before redo removed it; -1 until redo runs. */
    private int index = -1;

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
        // Redo removes the operation; undo adds the same instance back at the recorded position.
        index = project.getOperations().indexOf(operation);
        project.removeOperation(operation);
    }

    @Override
    public void undo() {
        // Restores the removed instance to the project, then moves it back to its old position.
        project.addOperation(operation);
        List<Operation> ordered = new ArrayList<>(project.getOperations());
        if (index >= 0 && index < ordered.size() && ordered.remove(operation)) {
            ordered.add(index, operation);
            project.getRootGroup().reorderChildren(ordered);
        }
    }

    @Override
    public String description() {
        return "Remove operation " + operation.getName();
    }
}
