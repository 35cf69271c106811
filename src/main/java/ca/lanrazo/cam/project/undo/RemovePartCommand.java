/*
 * Wraps removing one part from a project as a reversible edit: redo removes the held part, undo
 * adds that same instance back.
 */
package ca.lanrazo.cam.project.undo;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.project.Project;

/** Undoable removal of a part. */
public final class RemovePartCommand implements UndoableCommand {

    private final Project project;
    private final Part part;

    public RemovePartCommand(Project project, Part part) {
        this.project = project;
        this.part = part;
    }

    @Override
    public void redo() {
        project.removePart(part);
    }

    @Override
    public void undo() {
        // No earlier position is recorded, so the part goes back wherever addPart puts it.
        project.addPart(part);
    }

    @Override
    public String description() {
        return "Remove part " + part.getName();
    }
}
