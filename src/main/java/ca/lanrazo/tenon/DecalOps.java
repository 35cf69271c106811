package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.decal.DecalEdits;
import ca.lanrazo.tenon.ui.outline.OutlineSelection;
import ca.lanrazo.tenon.ui.outline.PartInfo;

import java.util.List;

/**
 * Adds, edits, and removes decals on a design item. Each change writes the item's whole decal list server-side.
 */
final class DecalOps {
    /** Size passed for a freshly-added default text decal. */
    private static final double DEFAULT_SIZE = 20;

    private final TenonClient client;
    private final Hooks host;

    DecalOps(TenonClient client, Hooks host) {
        this.client = client;
        this.host = host;
    }

    /** Drops a default text decal on the given part and selects it. */
    void add(String itemId, PartInfo part) {
        if (host.designId() == null) {
            return;
        }
        // Decals are read from the design as currently loaded, so an item that is no longer
        // present starts from an empty list.
        List<Decal> current = decalsOf(itemId);
        Decal decal = DecalEdits.defaultText(part.name(), part.localWidth(), part.localHeight(), DEFAULT_SIZE);
        // Select before the push so the new decal is selected once the result is applied.
        host.select(new OutlineSelection(itemId, part.name(), current.size()));
        push(itemId, DecalEdits.withAdded(current, decal), true);
    }

    /** Replaces the decal at {@code index}. */
    void edit(String itemId, int index, Decal decal) {
        if (host.designId() == null) {
            return;
        }
        // An empty result from withReplaced means nothing is sent, and neither the dirty mark nor
        // the status changes.
        DecalEdits.withReplaced(decalsOf(itemId), index, decal).ifPresent(next -> push(itemId, next, false));
    }

    /** Removes the decal at {@code index}. */
    void remove(String itemId, int index) {
        if (host.designId() == null) {
            return;
        }
        // The list is captured before removal, so the part name can still be read at the removed
        // index.
        List<Decal> current = decalsOf(itemId);
        DecalEdits.withRemoved(current, index).ifPresent(next -> {
            // A decal index of -1 keeps the part selected without selecting any of its decals.
            host.select(new OutlineSelection(itemId, current.get(index).part(), -1));
            push(itemId, next, true);
        });
    }

    /** The decals currently on {@code itemId}, read from the open design (empty if the item is gone). */
    private List<Decal> decalsOf(String itemId) {
        // The first item with a matching id is used.
        return host.items().stream()
                .filter(item -> item.id().equals(itemId))
                .findFirst()
                .map(DesignItemView::decals)
                .orElse(List.of());
    }

    /** Writes the whole updated decal list server-side, off the FX thread. */
    private void push(String itemId, List<Decal> decals, boolean structural) {
        // The design id is read again at push time; the public methods have already checked that
        // it is not null.
        String id = host.designId();
        host.markDirty();
        host.status("Updating decals …");
        // Only the decal list is given; the two null arguments are passed as they stand.
        host.async(() -> client.setItem(id, itemId, null, null, decals), view -> host.applied(view, structural),
                err -> host.status("Error: " + err.getMessage()));
    }

    /** What the decal operations read from {@link App}. */
    interface Hooks extends AppContext {
        /** The loaded design's items — the source of an item's current decals. */
        List<DesignItemView> items();

        /** Selects {@code selection}. */
        void select(OutlineSelection selection);

        /** Applies the server's updated design; {@code structural} marks an added or removed decal. */
        void applied(DesignView view, boolean structural);
    }
}
