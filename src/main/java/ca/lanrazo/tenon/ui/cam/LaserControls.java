package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.LaserOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * JavaFX construction for the CAM panel's per-pass laser power/speed override
 * rows. The pure spinner↔{@link LaserOverride} mapping lives in {@link LaserFields}
 * (unit-tested); this class only builds the spinners and reports edits via
 * callbacks.
 */
public final class LaserControls {

  private LaserControls() {
  }

  /**
   * The per-pass laser power/speed override rows for the machines in use — empty
   * for an all-router job. Each emits a {@link LaserFields#fromSpinners result}
   * through the pass's callback.
   */
  public static List<Node> rows(String engraveMachine, String cutMachine,
      LaserOverride engrave, LaserOverride fill, LaserOverride cut,
      Consumer<LaserOverride> onEngrave, Consumer<LaserOverride> onFill, Consumer<LaserOverride> onCut) {
    List<Node> rows = new ArrayList<>(3);
    // Fill runs on the engrave machine, so the fill row appears only when engrave is on a laser.
    if (MachineChoice.LASER.equals(engraveMachine)) {
      rows.add(row("Engrave laser", engrave, onEngrave));
      rows.add(row("Fill laser", fill, onFill));
    }
    // An all-router job returns an empty list, and the caller then adds no laser rows.
    if (MachineChoice.LASER.equals(cutMachine)) {
      rows.add(row("Cut laser", cut, onCut));
    }
    return rows;
  }

  /**
   * One laser pass's override row: a power % spinner + a speed spinner, wired to
   * parse through {@link LaserFields} and emit to {@code onChange}. 0/0 (the
   * defaults) resolves to the tool's preset.
   */
  private static HBox row(String label, LaserOverride current, Consumer<LaserOverride> onChange) {
    Spinner<Integer> power = new Spinner<>();
    // Minimum 0 is kept reachable because 0 means use the tool preset.
    power.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, LaserFields.MAX_POWER_PERCENT,
        LaserFields.powerField(current)));
    power.setEditable(true);
    power.setPrefWidth(80);
    power.setTooltip(new Tooltip("Laser power % for this pass; 0 = use the tool preset."));
    Spinner<Double> speed = new Spinner<>();
    speed.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0d, LaserFields.MAX_SPEED_MM,
        LaserFields.speedField(current), LaserFields.SPEED_STEP_MM));
    speed.setEditable(true);
    speed.setPrefWidth(90);
    speed.setTooltip(new Tooltip("Cutting speed (mm/min) for this pass; 0 = use the tool preset."));
    // Both spinners are re-read on every edit, so each emit carries the full power and speed pair.
    Runnable emit = () -> onChange.accept(LaserFields.fromSpinners(power.getValue(), speed.getValue()));
    power.valueProperty().addListener((obs, old, v) -> emit.run());
    speed.valueProperty().addListener((obs, old, v) -> emit.run());
    Label name = new Label(label);
    name.setMinWidth(60);
    HBox row = new HBox(6, name, power, new Label("%"), speed, new Label("mm/min"));
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }
}
