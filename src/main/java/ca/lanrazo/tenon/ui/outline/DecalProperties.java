/*
 * Edits one decal on one part and reports each valid change back to the host. The constructor
 * seeds every control from the given decal before any listener is attached, so seeding never emits
 * an edit. Every listener funnels into fireEdit, which rebuilds a placement and draft from the
 * current control values, then passes either a validation message to status or the rebuilt decal
 * to onDecalEdit. The two centre spinners share one listener that clears placement anchoring.
 * Placement-control changes recompute the centre and write it back with that listener detached,
 * and placeAt lets a preview click set the centre.
 */
package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.ui.decal.BoxAnchor;
import ca.lanrazo.tenon.ui.decal.DecalDraft;
import ca.lanrazo.tenon.ui.decal.DecalFrame;
import ca.lanrazo.tenon.ui.decal.DecalKind;
import ca.lanrazo.tenon.ui.decal.DecalPlacement;
import ca.lanrazo.tenon.ui.decal.PlacementSpot;
import ca.lanrazo.tenon.ui.decal.SvgPayload;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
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
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The editor for one selected decal: a kind + payload, font controls, and an
 * exact-placement grid that edits the centre point and size numerically. Each
 * change rebuilds the decal from the fields and offers it through the hooks.
 */
public final class DecalProperties extends VBox implements PlacementTarget {

    private static final double GAP = 6;
    /**
     * Lower and upper limits of the centre spinners, symmetric about zero.
     */
    private static final double COORD_MIN = -10_000;
    private static final double COORD_MAX = 10_000;
    /**
     * Upper limit for width and height; their range starts at STEP, which is 1.
     */
    private static final double SIZE_MAX = 10_000;
    /**
     * Increment of every double spinner and also the minimum size.
     */
    private static final double STEP = 1;

    private final DesignItemView item;
    private final PartInfo part;
    /**
     * Position of this decal within the part's decal stack, sent with every edit and delete.
     */
    private final int decalIndex;
    private final OutlineHooks hooks;

    private final ComboBox<DecalKind> kind = new ComboBox<>();
    private final TextField payload = new TextField();
    private final Label payloadHint = new Label();
    private final Button browse = new Button("Choose SVG…");
    private final Spinner<Double> centreX = coordSpinner();
    private final Spinner<Double> centreY = coordSpinner();
    private final Spinner<Double> width = sizeSpinner();
    private final Spinner<Double> height = sizeSpinner();
    /**
     * Quarter-turn count, limited to 0 through 3 by its value factory.
     */
    private final Spinner<Integer> turns = turnSpinner();
    private final TextField block = new TextField();
    private final DecalPlacementControls placementControls;
    private final DecalFontControls font;

    /** The vector markup of an imported SVG icon; {@code ""} for a text kind. */
    private String svgMarkup = "";

    /**
     * Held in a field so that onPlacementChange can detach and reattach this exact listener
     * instance.
     */
    private final ChangeListener<Double> centreListener = (obs, old, value) -> onCentreEdited();

    public DecalProperties(DesignItemView item, PartInfo part, int decalIndex, Decal decal,
            List<String> engravingFonts, OutlineHooks hooks) {
        super(GAP);
        this.item = item;
        this.part = part;
        this.decalIndex = decalIndex;
        // The window is looked up through a supplier because this node has no scene while it is
        // being built; the supplier yields null until the panel is shown.
        this.font = new DecalFontControls(engravingFonts,
                () -> getScene() == null ? null : getScene().getWindow(), this::fireEdit);
        this.hooks = hooks;
        // Starts from the decal's stored spot, margin, anchor and offsets; any change routes to
        // onPlacementChange.
        this.placementControls = new DecalPlacementControls(
                PlacementSpot.from(decal.placement()),
                decal.placementMargin(), BoxAnchor.from(decal.anchor()),
                decal.offsetX(), decal.offsetY(), this::onPlacementChange);
        setPadding(new Insets(10));

        // Seeding runs before wireEdits, so setting the initial combo and spinner values neither
        // fires an edit nor clears the placement.
        seed(decal);
        getChildren().addAll(headerRow(), form());
        wireEdits();
    }

    private void seed(Decal decal) {
        kind.getItems().setAll(DecalKind.values());
        kind.setConverter(kindLabels());
        kind.setMaxWidth(Double.MAX_VALUE);
        DecalKind resolved = DecalKind.from(decal.kind());
        kind.setValue(resolved);
        // For a file-based kind the payload is SVG markup kept in svgMarkup, and the field later
        // shows only a placeholder; other kinds show the payload text directly.
        if (resolved.fileBased()) {
            svgMarkup = decal.payload();
        } else {
            payload.setText(decal.payload());
        }
        centreX.getValueFactory().setValue(decal.x());
        centreY.getValueFactory().setValue(decal.y());
        width.getValueFactory().setValue(decal.width());
        height.getValueFactory().setValue(decal.height());
        turns.getValueFactory().setValue(decal.quarterTurns());
        block.setText(decal.block());
        font.seed(resolved, decal.font());
        // The payload field is still enabled here, so applyKind treats the previous kind as
        // non-file: a text kind keeps the seeded text and an SVG kind shows the placeholder.
        applyKind(resolved);
    }

    private HBox headerRow() {
        Label name = new Label("Decal on " + part.name());
        name.setStyle("-fx-font-weight: bold;");
        return new HBox(GAP, name);
    }

    private GridPane form() {
        GridPane grid = new GridPane();
        grid.setHgap(GAP);
        grid.setVgap(GAP);
        // Captions hold their full width; value fields take the rest.
        ColumnConstraints captionColumn = new ColumnConstraints();
        captionColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints valueColumn = new ColumnConstraints();
        valueColumn.setHgrow(Priority.ALWAYS);
        valueColumn.setFillWidth(true);
        grid.getColumnConstraints().setAll(captionColumn, valueColumn);
        int row = 0;
        grid.addRow(row++, caption("Kind"), kind);

        HBox payloadRow = new HBox(GAP, payload, browse);
        HBox.setHgrow(payload, Priority.ALWAYS);
        // The caption for the payload row is the hint label, whose text changes with the kind.
        grid.addRow(row++, keepFullWidth(payloadHint), payloadRow);
        grid.addRow(row++, font.caption(), font.row());

        // The placement controls add their own rows and return the next free row index.
        row = placementControls.addTo(grid, row);
        grid.addRow(row++, caption("Centre x, y"), new HBox(GAP, centreX, centreY));
        grid.addRow(row++, caption("Size w, h"), new HBox(GAP, width, height));
        grid.addRow(row++, caption("Quarter-turns"), turns);
        grid.addRow(row++, caption("Block"), block);

        Button pick = new Button("Pick on preview");
        pick.setMaxWidth(Double.MAX_VALUE);
        pick.setOnAction(e -> hooks.armPlacement(this));
        Button delete = new Button("Delete decal");
        delete.setMaxWidth(Double.MAX_VALUE);
        delete.setOnAction(e -> hooks.onDecalRemove(item.id(), decalIndex));
        VBox buttons = new VBox(GAP, pick, delete);
        // The buttons span both columns in the final row.
        grid.add(buttons, 0, row, 2, 1);
        return grid;
    }

    private static Label caption(String text) {
        return keepFullWidth(new Label(text));
    }

    private static Label keepFullWidth(Label label) {
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    private void wireEdits() {
        kind.valueProperty().addListener((obs, old, value) -> onKind(value));
        browse.setOnAction(e -> chooseSvg());
        commitOnBlur(payload);
        commitOnBlur(block);
        centreX.valueProperty().addListener(centreListener);
        centreY.valueProperty().addListener(centreListener);
        width.valueProperty().addListener((obs, old, value) -> fireEdit());
        height.valueProperty().addListener((obs, old, value) -> fireEdit());
        turns.valueProperty().addListener((obs, old, value) -> fireEdit());
    }

    /** A hand-typed centre point is a free placement, so it clears any anchor. */
    private void onCentreEdited() {
        placementControls.clearPlacement();
        fireEdit();
    }

    /**
     * A placement-control change re-resolves the centre from the placement
     * controls and writes it back into the centre spinners.
     */
    private void onPlacementChange() {
        DecalPlacement current;
        try {
            // Quarter-turns are given as 0 because only the resolved x and y are read back;
            // fireEdit later uses the real turn count.
            current = new DecalPlacement(centreX.getValue(), centreY.getValue(),
                    width.getValue(), height.getValue(), 0);
        } catch (IllegalArgumentException e) {
            // An invalid current placement is reported and the centre stays unchanged.
            hooks.status(e.getMessage());
            return;
        }
        // Resolution works in the part's local width and height, using the spot, margin, anchor
        // and offsets now set in the placement controls.
        DecalPlacement resolved = DecalFrame.resolve(current, part.localWidth(), part.localHeight(),
                placementControls.spot(), placementControls.margin(), placementControls.anchor(),
                placementControls.offsetX(), placementControls.offsetY());
        // Write the resolved centre back without re-triggering as a free placement.
        centreX.valueProperty().removeListener(centreListener);
        centreY.valueProperty().removeListener(centreListener);
        centreX.getValueFactory().setValue(resolved.x());
        centreY.getValueFactory().setValue(resolved.y());
        centreX.valueProperty().addListener(centreListener);
        centreY.valueProperty().addListener(centreListener);
        // One edit is fired after both coordinates are set, instead of one per spinner.
        fireEdit();
    }

    private void onKind(DecalKind value) {
        // A cleared combo is displayed as text, but fireEdit then returns early because the combo
        // value itself is still null.
        applyKind(value == null ? DecalKind.TEXT : value);
        fireEdit();
    }

    private void applyKind(DecalKind value) {
        payloadHint.setText(value.payloadLabel());
        browse.setVisible(value.fileBased());
        browse.setManaged(value.fileBased());
        // A disabled field still shows the placeholder or file name of a file-based kind.
        boolean wasFileBased = payload.isDisable();
        payload.setDisable(value.fileBased());
        // Switching from SVG back to a text kind runs while the combo already holds the new kind,
        // so the field, which still shows the placeholder or file name, is cleared instead.
        payload.setText(value.fileBased() ? "(SVG file)" : wasFileBased ? "" : payloadText());
        font.apply(value);
    }

    private String payloadText() {
        // Empty while the combo holds a file-based kind, since the field then shows only a
        // placeholder or file name.
        return kind.getValue() != null && kind.getValue().fileBased() ? "" : payload.getText();
    }

    private void chooseSvg() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SVG", "*.svg"));
        Window owner = getScene() == null ? null : getScene().getWindow();
        File file = chooser.showOpenDialog(owner);
        // A null file means the dialog was cancelled, and nothing changes.
        if (file == null) {
            return;
        }
        try {
            // On a read failure the message is reported, and the previous markup and file name are
            // kept.
            svgMarkup = SvgPayload.read(Path.of(file.getAbsolutePath()));
        } catch (IllegalArgumentException e) {
            hooks.status(e.getMessage());
            return;
        }
        // The field shows only the file name; currentPayload sends the markup held in svgMarkup.
        payload.setText(file.getName());
        fireEdit();
    }

    private String currentPayload() {
        return kind.getValue() != null && kind.getValue().fileBased() ? svgMarkup : payload.getText();
    }

    /** Build a decal from the fields and offer it through the hooks, if it is well-formed. */
    private void fireEdit() {
        DecalKind chosen = kind.getValue();
        // No decal is built while the combo has no kind.
        if (chosen == null) {
            return;
        }
        DecalPlacement placement;
        try {
            // An IllegalArgumentException from the placement constructor has its message shown
            // through status, and no edit is sent.
            placement = new DecalPlacement(centreX.getValue(), centreY.getValue(),
                    width.getValue(), height.getValue(), turns.getValue());
        } catch (IllegalArgumentException e) {
            hooks.status(e.getMessage());
            return;
        }
        DecalDraft draft = new DecalDraft(part.name(), chosen, currentPayload(), placement,
                block.getText(), font.current(chosen));
        // If validation yields a message it goes to status and nothing is sent; otherwise the
        // draft becomes a Decal for this item and index.
        draft.validate().ifPresentOrElse(hooks::status,
                () -> hooks.onDecalEdit(item.id(), decalIndex, draft.toDecal()));
    }

    @Override
    public void placeAt(String clickedPart, double x, double y) {
        // A click on another part is refused with a message, and the centre is left as it was.
        if (!part.name().equals(clickedPart)) {
            hooks.status("That is a different part — click on " + part.name() + " to place this decal.");
            return;
        }
        // Setting the centre fires the centre listener, which clears any anchor.
        centreX.getValueFactory().setValue(x);
        centreY.getValueFactory().setValue(y);
    }

    private void commitOnBlur(TextField field) {
        // Pressing Enter commits, and losing focus commits as well, so a typed value is sent even
        // when the user tabs or clicks away.
        field.setOnAction(e -> fireEdit());
        field.focusedProperty().addListener((obs, was, now) -> {
            // Only a change from focused to unfocused counts; gaining focus does nothing.
            if (Boolean.TRUE.equals(was) && !now) {
                fireEdit();
            }
        });
    }

    private static StringConverter<DecalKind> kindLabels() {
        return new StringConverter<>() {
            @Override
            public String toString(DecalKind value) {
                return value == null ? "" : value.label();
            }

            @Override
            public DecalKind fromString(String text) {
                // The combo is never made editable, so text is never parsed back into a kind and
                // this converter only renders labels.
                return null;
            }
        };
    }

    /** A centre spinner spanning the design plane. */
    private static Spinner<Double> coordSpinner() {
        return doubleSpinner(COORD_MIN, COORD_MAX, 0);
    }

    /** A size spinner: positive, up to the design plane's extent. */
    private static Spinner<Double> sizeSpinner() {
        // Sizes start at 20 and can range from STEP up to SIZE_MAX.
        return doubleSpinner(STEP, SIZE_MAX, 20);
    }

    private static Spinner<Double> doubleSpinner(double min, double max, double initial) {
        Spinner<Double> spinner = new Spinner<>();
        // Editable so that values can be typed as well as stepped.
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        spinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, initial, STEP));
        return spinner;
    }

    private static Spinner<Integer> turnSpinner() {
        Spinner<Integer> spinner = new Spinner<>();
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 3, 0));
        return spinner;
    }
}
