package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.DesignView;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.stage.Stage;

/**
 * The slice of {@link App} the companion collaborators ({@link CamPane}, {@link ComponentActions}) call back into —
 * background asynchrony, status, dirty-marking, and applying a server-returned design. Kept to the cross-cutting plumbing
 * only: the view-specific operations each subsystem needs belong to that subsystem's own hooks.
 */
interface AppContext {

    /** The open design's id, or {@code null} when none is loaded. */
    String designId();

    /** The window, for owning dialogs. */
    Stage stage();

    /** Shows a status-line message. */
    void status(String text);

    /** Records an edit since the last save. */
    void markDirty();

    /** Adopts a server-returned design. */
    void applyDesign(DesignView view);

    /** Runs {@code work} off the FX thread, delivering the result or the error to the given callbacks. */
    <T> void async(java.util.function.Supplier<T> work,
                   java.util.function.Consumer<T> onResult,
                   java.util.function.Consumer<Throwable> onError);
}
