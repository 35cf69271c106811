package ca.lanrazo.tenon.ui.cam;

import java.util.function.DoubleConsumer;
import java.util.function.ObjDoubleConsumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * JavaFX construction for the CAM panel's fill-mode (pocket vs v-carve) picker +
 * depth spinner and the separate on-the-line score-depth spinner. The pure
 * mode-coercion / default-depth / label-round-trip logic lives in {@link FillChoice}
 * (unit-tested); this class only builds the nodes and reports edits via callbacks.
 */
public final class FillControls {

  private FillControls() {
  }

  /**
   * A row with the shown fill-mode picker (pocket / v-carve, per {@link FillChoice}) +
   * the plunge-depth spinner. {@code onChange} fires on any edit with the newly-read
   * strategy and depth.
   */
  public static HBox build(String fillMode, double fillDepthMm, ObjDoubleConsumer<String> onChange) {
    ComboBox<String> mode = modePicker(fillMode);
    Spinner<Double> depth = depthSpinner(fillDepthMm);

    // The mode is coerced again on every edit so the callback only ever receives "pocket" or
    // "vcarve".
    mode.setOnAction(e -> onChange.accept(FillChoice.orPocket(mode.getValue()), depth.getValue()));
    // Uses the new value v from the event; depth.getValue() would return the same value here.
    depth.valueProperty().addListener((obs, old, v) -> onChange.accept(FillChoice.orPocket(mode.getValue()), v));

    Label name = new Label("Fill");
    name.setMinWidth(60);
    HBox row = new HBox(6, name, mode, depth, new Label("mm"));
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  /** The pocket / v-carve picker, seeded from the persisted {@code fillMode} (coerced via {@link FillChoice#orPocket}). */
  private static ComboBox<String> modePicker(String fillMode) {
    ComboBox<String> mode = new ComboBox<>();
    // Items are wire values, and the converter turns them into labels only for display.
    mode.getItems().addAll("pocket", "vcarve");
    mode.setConverter(new StringConverter<>() {
      @Override
      public String toString(String m) {
        return FillChoice.label(m);
      }

      @Override
      public String fromString(String label) {
        return FillChoice.fromLabel(label);
      }
    });
    // Seeding with setValue happens before build attaches setOnAction, so the initial value does
    // not fire onChange.
    mode.setValue(FillChoice.orPocket(fillMode));
    mode.setTooltip(new Tooltip(
        "How a router clears filled regions: Pocket (flat-bottom area clearing) or V-carve "
            + "(variable depth along the shape's spine, for crisp text/logos; needs a V-bit engrave tool)."));
    return mode;
  }

  /**
   * A spinner for the separate on-the-line score depth (a filled region's outline +
   * registration marker) — distinct from the fill depth. {@code onChange}
   * fires on any edit with the newly-read depth.
   */
  public static HBox buildScoreRow(double engraveDepthMm, DoubleConsumer onChange) {
    Spinner<Double> depth = new Spinner<>();
    // A stored depth above 25 mm is clamped by the value factory to the spinner range.
    depth.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(
        FillChoice.MIN_DEPTH_MM, FillChoice.MAX_DEPTH_MM, FillChoice.displayEngraveDepth(engraveDepthMm),
        FillChoice.STEP_MM));
    depth.setEditable(true);
    depth.setPrefWidth(90);
    depth.setTooltip(new Tooltip(
        "Depth (mm) a router cuts on-the-line score strokes to — a filled region's outline when "
            + "\"Outline filled regions\" is on, and the registration marker. Separate from the fill "
            + "depth; a laser sets its depth by power/passes instead."));
    // Fires only on a value change, so no callback is made for the initial seed.
    depth.valueProperty().addListener((obs, old, v) -> onChange.accept(v));

    Label name = new Label("Score");
    name.setMinWidth(60);
    HBox row = new HBox(6, name, depth, new Label("mm"));
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  /** The fill-depth spinner, seeded from the persisted {@code fillDepthMm} (0 = unset → default). */
  private static Spinner<Double> depthSpinner(double fillDepthMm) {
    Spinner<Double> depth = new Spinner<>();
    // A stored 0 shows the 0.3 mm default rather than 0, which sits below the 0.1 mm minimum.
    depth.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(
        FillChoice.MIN_DEPTH_MM, FillChoice.MAX_DEPTH_MM, FillChoice.displayDepth(fillDepthMm), FillChoice.STEP_MM));
    depth.setEditable(true);
    depth.setPrefWidth(90);
    depth.setTooltip(new Tooltip("Max routing depth (mm): the pocket floor, or the V-carve's deepest plunge."));
    return depth;
  }
}
