/*
 * Builds the placement spot combo, margin spinner, anchor combo and two offset spinners, seeds
 * them from the constructor arguments and only then attaches listeners, so building the panel
 * never fires onChange. Any later user edit runs onChange. A spot change also recomputes which
 * spinners are enabled before notifying. A null spot stands for "None" and leaves both offsets
 * enabled. clearPlacement is the one path that changes the spot without notifying.
 */
package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.ui.decal.BoxAnchor;
import ca.lanrazo.tenon.ui.decal.PlacementSpot;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * The object-placement controls of the decal panel — placement spot, margin,
 * anchor and relative offsets — and the rules tying them together: the margin
 * box matters only to a corner placement, each offset only when there is no
 * spot or the spot defines that axis, and changing the spot re-applies those
 * disabled states.
 */
final class DecalPlacementControls {

    private static final double GAP = 6;
    private static final double MARGIN_MAX = 1000;
    private static final double DEFAULT_MARGIN = 5.0;
    private static final double OFFSET_MIN = -1000;
    private static final double OFFSET_MAX = 1000;
    /**
     * Each spinner arrow click moves the value by this amount; typed or seeded values outside a
     * spinner's min and max are clamped by the value factory.
     */
    private static final double STEP = 1.0;

    private final ComboBox<PlacementSpot> placement = new ComboBox<>();
    private final Spinner<Double> margin = doubleSpinner(0, MARGIN_MAX, DEFAULT_MARGIN);
    private final ComboBox<BoxAnchor> anchor = new ComboBox<>();
    private final Spinner<Double> offsetX = doubleSpinner(OFFSET_MIN, OFFSET_MAX, 0);
    private final Spinner<Double> offsetY = doubleSpinner(OFFSET_MIN, OFFSET_MAX, 0);
    /**
     * Kept in a field so clearPlacement can remove and re-add this exact listener instance.
     */
    private final ChangeListener<PlacementSpot> placementListener;

    /**
     * @param onChange runs when the user edits any control
     */
    DecalPlacementControls(PlacementSpot seedSpot, double seedMargin,
                           BoxAnchor seedAnchor, double seedOffsetX,
                           double seedOffsetY, Runnable onChange) {
        // Enabled states are updated first, then the owner is notified of the new spot.
        this.placementListener = (o, a, b) -> {
            applyDisabledState(b);
            onChange.run();
        };
        // The leading null entry is the "None" choice, so spot() may return null.
        placement.getItems().add(null);
        placement.getItems().addAll(PlacementSpot.values());
        placement.setConverter(spotLabels());
        placement.setValue(seedSpot);
        placement.setMaxWidth(Double.MAX_VALUE);
        anchor.getItems().setAll(BoxAnchor.values());
        anchor.setConverter(anchorLabels());
        anchor.setValue(seedAnchor);
        anchor.setMaxWidth(Double.MAX_VALUE);
        // Seeds are set while no listeners are attached, so they cause no onChange calls.
        margin.getValueFactory().setValue(seedMargin);
        offsetX.getValueFactory().setValue(seedOffsetX);
        offsetY.getValueFactory().setValue(seedOffsetY);
        placement.valueProperty().addListener(placementListener);
        anchor.valueProperty().addListener((o, a, b) -> onChange.run());
        margin.valueProperty().addListener((o, a, b) -> onChange.run());
        offsetX.valueProperty().addListener((o, a, b) -> onChange.run());
        offsetY.valueProperty().addListener((o, a, b) -> onChange.run());
        // The placement listener was not attached when seedSpot was set, so the initial enabled
        // states must be applied here.
        applyDisabledState(seedSpot);
    }

    /** Append the controls as four rows of the panel's grid from {@code row}. */
    int addTo(GridPane grid, int row) {
        // Returns the next free row, for example row 3 fills rows 3 to 6 and returns 7.
        int r = row;
        grid.addRow(r++, caption("Placement"), placement);
        grid.addRow(r++, caption("Margin"), margin);
        grid.addRow(r++, caption("Anchor"), anchor);
        grid.addRow(r++, caption("Offset x, y"), new HBox(GAP, offsetX, offsetY));
        return r;
    }

    PlacementSpot spot() {
        return placement.getValue();
    }

    double margin() {
        return margin.getValue();
    }

    BoxAnchor anchor() {
        return anchor.getValue();
    }

    double offsetX() {
        return offsetX.getValue();
    }

    double offsetY() {
        return offsetY.getValue();
    }

    /** Reset the spot to "None" without firing a change. */
    void clearPlacement() {
        // Detaching stops setValue(null) from running onChange; because the listener is gone, the
        // enabled states are applied by hand before it is re-attached.
        placement.valueProperty().removeListener(placementListener);
        placement.setValue(null);
        applyDisabledState(null);
        placement.valueProperty().addListener(placementListener);
    }

    private void applyDisabledState(PlacementSpot value) {
        // Only the four corner spots use the margin, so CENTER, CENTER_H, CENTER_V and null all
        // disable it.
        boolean corner = value == PlacementSpot.TOP_LEFT || value == PlacementSpot.TOP_RIGHT
                || value == PlacementSpot.BOTTOM_LEFT || value == PlacementSpot.BOTTOM_RIGHT;
        margin.setDisable(!corner);
        // With a null spot both offsets stay enabled; otherwise an offset is disabled unless the
        // spot defines that axis.
        offsetX.setDisable(value != null && !value.definesX());
        offsetY.setDisable(value != null && !value.definesY());
    }

    private static Label caption(String text) {
        Label label = new Label(text);
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        return label;
    }

    private static Spinner<Double> doubleSpinner(double min, double max, double initial) {
        Spinner<Double> spinner = new Spinner<>();
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        spinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, initial, STEP));
        return spinner;
    }

    private static javafx.util.StringConverter<PlacementSpot> spotLabels() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(PlacementSpot spot) {
                return switch (spot) {
                    // Without the null case the switch would throw on the "None" entry.
                    case null -> "None (use x, y)";
                    case CENTER -> "Center";
                    case CENTER_H -> "Center horizontally";
                    case CENTER_V -> "Center vertically";
                    case TOP_LEFT -> "Top-left corner";
                    case TOP_RIGHT -> "Top-right corner";
                    case BOTTOM_LEFT -> "Bottom-left corner";
                    case BOTTOM_RIGHT -> "Bottom-right corner";
                };
            }
            // Neither combo is made editable here, so typed text is never converted back into a
            // value.
            @Override public PlacementSpot fromString(String text) {
                return null;
            }
        };
    }

    private static javafx.util.StringConverter<BoxAnchor> anchorLabels() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(BoxAnchor anchor) {
                return switch (anchor) {
                    // A null anchor shows as a blank label.
                    case null -> "";
                    case CENTER -> "Center";
                    case TOP_LEFT -> "Top-left";
                    case TOP_CENTER -> "Top-center";
                    case TOP_RIGHT -> "Top-right";
                    case MIDDLE_LEFT -> "Middle-left";
                    case MIDDLE_RIGHT -> "Middle-right";
                    case BOTTOM_LEFT -> "Bottom-left";
                    case BOTTOM_CENTER -> "Bottom-center";
                    case BOTTOM_RIGHT -> "Bottom-right";
                };
            }
            @Override public BoxAnchor fromString(String text) {
                return null;
            }
        };
    }
}
