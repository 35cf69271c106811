package ca.lanrazo.tenon.server.api;

import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.server.design.DesignSession;

/**
 * Map a session's live state to the {@link DesignView} wire record — shared by the
 * design endpoints and file persistence, which return the same view.
 */
final class DesignViews {

    private DesignViews() {}

    /** The full, current state of a design session. */
    static DesignView fromSession(DesignSession s) {
        // Items keep the session's order. Readouts are rebuilt as wire Readout records, and decals
        // go through DecalMapping.
        var items = s.items().stream()
                .map(i -> new DesignItemView(
                        i.id(), i.product(), i.quantity(), i.params(),
                        i.readouts().stream()
                                .map(r -> new ca.lanrazo.tenon.api.Readout(r.label(), r.value())).toList(),
                        DecalMapping.toApi(i.decals())))
                .toList();
        // Revision, stock and cam are passed through as read at this call. The view is a snapshot,
        // not a live reference.
        return new DesignView(s.id(), s.revision(), s.stock(), items, s.cam());
    }
}
