/*
 * Wraps adding one part to a project as a reversible edit: redo adds the held part, undo removes
 * that same instance, and the label uses its name.
 */
package ca.lanrazo.cam.project.undo;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.project.Project;

/** Undoable addition of a part. */
public final class AddPartCommand implements UndoableCommand {

    private final Project project;
    private final Part part;

    public AddPartCommand(Project project, Part part) {
        this.project = project;
        this.part = part;
    }

    @Override
    public void redo() {
        project.addPart(part);
    }

    @Override
    public void undo() {
        // Removal targets the same instance redo added, so calls alternate starting with redo.
        project.removePart(part);
    }

    @Override
    public String description() {
        return "Add part " + part.getName();
    }
}
