/*
 * Returns a new, stateless VBox for each call, stacking a bold part-name header, a wrapped grey
 * hint and an add button; the only behaviour is the button handing the owning item's id and this
 * PartInfo to the hooks.
 */
package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.DesignItemView;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Properties for a selected part: an "Add decal" action plus a brief how-to-use hint. */
public final class PartProperties {

    private static final double GAP = 6;

    private PartProperties() {
    }

    public static VBox build(DesignItemView item, PartInfo part, OutlineHooks hooks) {
        Label header = new Label("Part: " + part.name());
        header.setStyle("-fx-font-weight: bold;");

        Label hint = new Label("Add branding (a QR code, text, or SVG) to this part.");
        hint.setStyle("-fx-text-fill: #666; -fx-font-size: 11;");
        hint.setWrapText(true);

        Button add = new Button("+ Add decal");
        // item.id() is read when the button is clicked, not when the box is built.
        add.setOnAction(e -> hooks.onAddDecal(item.id(), part));

        VBox box = new VBox(GAP, header, hint, add);
        box.setPadding(new Insets(10));
        return box;
    }
}
