package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.ComponentSummary;
import ca.lanrazo.tenon.client.ComponentClient;
import ca.lanrazo.tenon.ui.ComponentPrompts;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;

/**
 * Tenon's components collaborator: saving the selection (or the whole design) as a reusable component and adding one
 * into the open design. Both are small dialog flows ({@code ComponentPrompts} + a
 * {@link ca.lanrazo.tenon.client.ComponentClient} call) that report via status or {@code applyDesign}.
 */
final class ComponentActions {
    private final ComponentClient client;
    private final Hooks host;

    ComponentActions(ComponentClient client, Hooks host) {
        this.client = client;
        this.host = host;
    }

    /**
     * Prompts for a name and saves the selected item as a reusable component; with no selection the whole design is
     * saved. On success shows a confirmation and does not touch the dirty flag.
     */
    void saveSelection() {
        String id = host.designId();
        if (id == null) {
            return;
        }
        // The selection is read before the dialog opens, so a change made while it is open does
        // not affect what is saved.
        String shapeId = host.selectedItemId();
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(host.stage());
        dialog.setTitle("Save as component");
        dialog.setHeaderText(ComponentPrompts.saveHeader(shapeId));
        dialog.setContentText("Name:");
        Optional<String> raw = dialog.showAndWait();
        // An empty result from cleanName is treated the same as a cancel.
        Optional<String> name = raw.flatMap(ComponentPrompts::cleanName);
        if (name.isEmpty()) {
            return; // cancelled or blank — nothing to save
        }
        // A blank/absent selection means no scope: save everything.
        String itemIds = shapeId != null && !shapeId.isBlank() ? shapeId : null;
        // The confirmation uses the name returned by the server, which can differ from what was
        // typed.
        host.async(() -> client.save(id, name.get(), itemIds).name(),
                saved -> host.status("Saved component “" + saved + "”"),
                err -> host.status("Couldn't save component: " + err.getMessage()));
    }

    /** Lists the saved components and adds the chosen one into the open design. */
    void addComponent() {
        String id = host.designId();
        if (id == null) {
            return;
        }
        // Only the names are kept, and the later add request sends the picked name.
        host.async(() -> client.list().stream().map(ComponentSummary::name).toList(),
                names -> pickAndAdd(id, names),
                err -> host.status("Couldn't list components: " + err.getMessage()));
    }

    private void pickAndAdd(String id, List<String> names) {
        if (names.isEmpty()) {
            host.status("No saved components yet — save one first.");
            return;
        }
        // The first saved component is preselected.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(names.get(0), names);
        dialog.initOwner(host.stage());
        dialog.setTitle("Add component");
        dialog.setHeaderText("Add a saved component to this design");
        dialog.setContentText("Component:");
        // Cancelling the dialog sends nothing.
        dialog.showAndWait().ifPresent(name ->
                host.async(() -> client.add(id, name), host::applyDesign,
                        err -> host.status("Couldn't add component: " + err.getMessage())));
    }

    /** What the components actions read from {@link App}. */
    interface Hooks extends AppContext {
        /** The selected item's id for a selection-scoped save, or null when none is selected. */
        String selectedItemId();
    }
}
