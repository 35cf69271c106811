/*
 * Builds the panel for a selected item as a vertical stack: a header with the product name, a
 * quantity spinner and a remove button, then an optional size-preset row, one grey line per
 * readout, and a parameter form. No state is kept between calls. Each control reports straight to
 * the hooks with the item's id, so the readout lines and header show values as of this build.
 */
package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.api.Readout;
import ca.lanrazo.tenon.api.SizePresetView;
import ca.lanrazo.tenon.ui.form.ParamForm;
import ca.lanrazo.tenon.ui.form.SchemaField;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The editor shown when a whole item is selected: a quantity spinner plus a form
 * generated from the item's parameter schema fields. Every control edit
 * reports back through {@link OutlineHooks}.
 */
public final class ItemProperties {

    private static final double GAP = 6;
    /**
     * Upper bound for the quantity spinner; the lower bound is 1.
     */
    private static final int MAX_QUANTITY = 999;
    private static final double QTY_WIDTH = 70;

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private ItemProperties() {}

    public static VBox build(DesignItemView item, List<SchemaField> fields,
                             List<SizePresetView> presets, OutlineHooks hooks) {
        Label name = new Label(item.product());
        name.setStyle("-fx-font-weight: bold;");

        Spinner<Integer> qty = new Spinner<>();
        qty.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, MAX_QUANTITY, item.quantity()));
        qty.setPrefWidth(QTY_WIDTH);
        // Each step reports the new quantity at once; there is no separate commit.
        qty.valueProperty().addListener((obs, old, value) -> hooks.onQuantity(item.id(), value));

        Button remove = new Button("Remove item");
        remove.setOnAction(e -> hooks.onRemoveItem(item.id()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(GAP, name, spacer, new Label("×"), qty, remove);

        VBox box = new VBox(GAP, header);
        box.setPadding(new Insets(10));

        // With no presets the row is left out entirely rather than shown empty.
        if (!presets.isEmpty()) {
            box.getChildren().add(presetRow(item, presets, hooks));
        }

        for (Readout readout : item.readouts()) {
            Label line = new Label(readout.label() + ": " + readout.value());
            line.setStyle("-fx-text-fill: #666; -fx-font-size: 11;");
            box.getChildren().add(line);
        }

        // The form receives the schema fields and the current parameter values, and forwards each
        // change with its parameter name.
        box.getChildren().add(new ParamForm(fields, item.params(),
                (n, value) -> hooks.onParam(item.id(), n, value)));
        return box;
    }

    /** A row that applies a labelled size preset to the item through the hooks. */
    private static HBox presetRow(DesignItemView item, List<SizePresetView> presets, OutlineHooks hooks) {
        ComboBox<SizePresetView> combo = new ComboBox<>();
        combo.getItems().setAll(presets);
        combo.setPromptText("Choose…");
        combo.setConverter(presetLabels());
        combo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(combo, Priority.ALWAYS);
        combo.valueProperty().addListener((obs, old, preset) -> {
            // This null check skips the change caused by clearing the selection below, so clearing
            // never applies a preset.
            if (preset != null) {
                // The preset is applied first, and the selection is cleared later on the FX
                // thread, after this change notification has finished.
                hooks.onApplyPreset(item.id(), preset);
                // Clear the selection so the same size can be applied again, and reset the prompt.
                Platform.runLater(() -> combo.getSelectionModel().clearSelection());
            }
        });
        return new HBox(GAP, new Label("Size:"), combo);
    }

    private static StringConverter<SizePresetView> presetLabels() {
        return new StringConverter<>() {
            @Override
            public String toString(SizePresetView value) {
                return value == null ? "" : value.label();
            }

            @Override
            public SizePresetView fromString(String text) {
                // The combo is not editable, so typed text is never converted back into a preset.
                return null;
            }
        };
    }
}
