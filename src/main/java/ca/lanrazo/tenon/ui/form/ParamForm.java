package ca.lanrazo.tenon.ui.form;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** A dynamic per-plugin parameter form: groups fields by {@code x-group} under section headers
 *  and builds one control per {@link SchemaField} (number -> labelled spinner, enum -> combo,
 *  file -> path field + Browse button). The layout is a two-column label/control grid so labels
 *  and their controls align like a tool-options panel. Reports every edit through
 *  {@code onChange}. */
public final class ParamForm extends VBox {

    /**
     * Arrow-key and button step of every numeric spinner, in the field's own units (1 per click).
     */
    private static final double STEP_MM = 1.0;
    /** Spacing inside a section's grid: between the rows and the label/control columns. */
    private static final double GAP = 6.0;
    /** Breathing room between sections and around the form. */
    private static final double PADDING = 10.0;
    /** Grid column holding each field's control (column 0 holds the label). */
    private static final int VALUE_COLUMN = 1;
    /** Share of the grid width given to the (wrapping) label column; the rest is the control. */
    private static final double LABEL_COLUMN_PERCENT = 52;

    /**
     * Fields render in list order within their section; values supplies current settings keyed by
     * field name, and onChange receives (name, new value) for every committed edit.
     */
    public ParamForm(List<SchemaField> fields, Map<String, Object> values,
                     BiConsumer<String, Object> onChange) {
        super(GAP);
        setPadding(new Insets(PADDING));
        // Sections appear in the order their group was first seen among the fields.
        for (Map.Entry<String, List<SchemaField>> e : bySection(fields).entrySet()) {
            getChildren().add(section(e.getKey(), e.getValue(), values, onChange));
        }
    }

    /** Group fields by their section, preserving first-seen section order. Pure (unit-testable). */
    private static Map<String, List<SchemaField>> bySection(List<SchemaField> fields) {
        Map<String, List<SchemaField>> sections = new LinkedHashMap<>();
        for (SchemaField f : fields) {
            // Fields sharing a group string land in one section even when they are not adjacent in
            // the list.
            sections.computeIfAbsent(f.group(), g -> new ArrayList<>()).add(f);
        }
        return sections;
    }

    private static VBox section(String title, List<SchemaField> fields, Map<String, Object> values,
                                BiConsumer<String, Object> onChange) {
        Label header = new Label(title);
        header.setStyle("-fx-font-weight: bold;");

        GridPane grid = new GridPane();
        grid.setHgap(GAP);
        grid.setVgap(GAP);
        // A wrapping label column + a fill control column so long labels neither clip nor blob the
        // controls into separate ragged columns.
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setPercentWidth(LABEL_COLUMN_PERCENT);
        ColumnConstraints valueCol = new ColumnConstraints();
        // The percentages total 100, so the grid width is fully split: 52% label and 48% control.
        valueCol.setPercentWidth(100 - LABEL_COLUMN_PERCENT);
        grid.getColumnConstraints().addAll(labelCol, valueCol);

        int row = 0;
        for (SchemaField f : fields) {
            Label lbl = new Label(f.label());
            lbl.setWrapText(true);
            grid.add(lbl, 0, row);
            grid.add(control(f, values, onChange), VALUE_COLUMN, row);
            row++;
        }
        VBox box = new VBox(GAP, header, grid);
        box.setPadding(new Insets(0, 0, PADDING, 0));
        return box;
    }

    private static Node control(SchemaField f, Map<String, Object> values,
                                BiConsumer<String, Object> onChange) {
        // The sealed SchemaField hierarchy makes this switch exhaustive, so a new field type fails
        // to compile until it gets a control here.
        return switch (f) {
            case NumberField n -> spinner(n, values, onChange);
            case ChoiceField c -> combo(c, values, onChange);
            case TextEntry t -> text(t, values, onChange);
        };
    }

    /** Text entry; a {@code file} widget adds a Browse button opening the native file chooser.
     *  Commits on Enter or focus loss so an edit always reaches the model. */
    private static Node text(TextEntry t, Map<String, Object> values,
                             BiConsumer<String, Object> onChange) {
        // A stored value that is not a String, or is absent, falls back to the schema default.
        TextField field = new TextField(asString(values.get(t.name()), t.defaultValue()));
        Runnable commit = () -> onChange.accept(t.name(), field.getText());
        field.setOnAction(e -> commit.run());
        field.focusedProperty().addListener((obs, was, now) -> {
            // Commits only on the focus-lost edge (true to false), not when focus is gained.
            if (Boolean.TRUE.equals(was) && !now) {
                commit.run();
            }
        });
        // Only the "file" widget gets a Browse button; "text" and any other hint yield the bare
        // field.
        if (!"file".equals(t.widget())) {
            return field;
        }
        Button browse = new Button("Browse…");
        browse.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            // This branch only runs for "file", which forWidget treats as unknown, so the chooser
            // gets the generic all/svg/fonts set.
            for (FileFilter filter : FileFilters.forWidget(t.widget())) {
                fc.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter(filter.description(), filter.globs()));
            }
            // A field not yet in a scene opens the chooser with no owner window.
            Window owner = field.getScene() == null ? null : field.getScene().getWindow();
            File chosen = fc.showOpenDialog(owner);
            if (chosen != null) {
                field.setText(chosen.getAbsolutePath());
                // A picked file is committed at once rather than waiting for Enter or focus loss;
                // cancelling leaves the text and model untouched.
                commit.run();
            }
        });
        HBox row = new HBox(GAP, field, browse);
        HBox.setHgrow(field, Priority.ALWAYS);
        return row;
    }

    private static Spinner<Double> spinner(NumberField f, Map<String, Object> values,
                                           BiConsumer<String, Object> onChange) {
        // Non-numeric or absent stored values fall back to the schema default.
        double initial = asDouble(values.get(f.name()), f.defaultValue());
        Spinner<Double> spinner = new Spinner<>();
        spinner.setEditable(true);
        spinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(f.min(), f.max(), initial, STEP_MM));
        // Fires on every value change, including each arrow step, so each step reaches onChange.
        spinner.valueProperty().addListener((obs, old, val) -> onChange.accept(f.name(), val));
        // Let the spinner fill its column so it reads as a clean numeric field next to its label.
        spinner.setMaxWidth(Double.MAX_VALUE);
        return spinner;
    }

    private static ComboBox<Choice> combo(ChoiceField f, Map<String, Object> values,
                                          BiConsumer<String, Object> onChange) {
        ComboBox<Choice> combo = new ComboBox<>();
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.getItems().setAll(f.options());
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Choice c) {
                return c == null ? "" : c.label();
            }

            @Override
            public Choice fromString(String s) {
                // Typed text never maps to a choice; combo values only come from selecting an
                // option.
                return null;
            }
        });
        String current = asString(values.get(f.name()), f.defaultValue());
        // If the current value matches no option the combo starts empty, and nothing is sent until
        // the user picks one.
        f.options().stream().filter(c -> c.value().equals(current)).findFirst()
                .ifPresent(combo::setValue);
        combo.valueProperty().addListener((obs, old, val) -> {
            // A cleared selection is not reported, so the model keeps its last value.
            if (val != null) {
                onChange.accept(f.name(), val.value());
            }
        });
        return combo;
    }

    private static double asDouble(Object v, double dflt) {
        // Accepts any Number (Integer, Long, Double) from the values map.
        return v instanceof Number n ? n.doubleValue() : dflt;
    }

    private static String asString(Object v, String dflt) {
        return v instanceof String s ? s : dflt;
    }
}
