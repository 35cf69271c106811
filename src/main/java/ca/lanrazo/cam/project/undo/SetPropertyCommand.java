package ca.lanrazo.cam.project.undo;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Generic undoable "set a value" command: a get/set lambda pair captures the
 * old value on first redo and can restore it, so a single field edit is
 * undoable without a dedicated command class per field.
 *
 * @param <T> the property type
 */
public final class SetPropertyCommand<T> implements UndoableCommand {

    private final String description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T newValue;
    private T oldValue;
    private boolean captured;

    public SetPropertyCommand(String description, Supplier<T> getter, Consumer<T> setter, T newValue) {
        this.description = description;
        this.getter = getter;
        this.setter = setter;
        this.newValue = newValue;
    }

    @Override
    public void redo() {
        // Only the first redo reads the old value, so later redos after an undo keep the original
        // value rather than capturing the new one.
        if (!captured) {
            oldValue = getter.get();
            captured = true;
        }
        setter.accept(newValue);
    }

    @Override
    public void undo() {
        // Undo before any redo sets the property to null, since nothing has been captured yet.
        setter.accept(oldValue);
    }

    @Override
    public String description() {
        return description;
    }
}
