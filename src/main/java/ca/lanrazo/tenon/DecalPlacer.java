package ca.lanrazo.tenon;

import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.outline.PartPick;
import ca.lanrazo.tenon.ui.outline.PlacementTarget;

import java.util.Optional;

/**
 * Places decals by clicking a part on the preview: once armed, the next sheet click is mapped back to a part and a point
 * on it, which is handed to the armed target.
 */
final class DecalPlacer {
    private final TenonClient client;
    private final AppContext host;

    /** The armed target while the placer captures the next preview click, empty when a click does ordinary selection. */
    private Optional<PlacementTarget> armed = Optional.empty();

    DecalPlacer(TenonClient client, AppContext host) {
        this.client = client;
        this.host = host;
    }

    /** Arms placement for {@code target}: the next click on the preview places it. */
    void arm(PlacementTarget target) {
        // Arming again replaces any earlier target, and only the latest one receives the next
        // click.
        armed = Optional.of(target);
        host.status("Click the part on the preview to place the decal.");
    }

    /**
     * Maps the click's sheet coordinates to a part (via the open design's placements) and hands the hit to the armed
     * target. The placer is disarmed by the click whether or not a part is hit; the lookup runs off the FX thread.
     */
    void onSheetClick(double sheetX, double sheetY) {
        String id = host.designId();
        if (armed.isEmpty() || id == null) {
            return;
        }
        PlacementTarget target = armed.orElseThrow();
        // The placer is disarmed before the lookup starts, so a second click during the lookup
        // does ordinary selection.
        armed = Optional.empty();
        // Placements are fetched on every click, so the hit test uses the server's current layout.
        host.async(() -> PartPick.under(client.placements(id), sheetX, sheetY), hit -> hit.ifPresentOrElse(found -> {
            target.placeAt(found.part(), found.x(), found.y());
            host.status("Placed on " + found.part() + " — set the artwork, then Add decal.");
        }, () -> host.status("No part there — click on a part to place the decal.")), err ->
                host.status("Error: " + err.getMessage()));
    }
}
