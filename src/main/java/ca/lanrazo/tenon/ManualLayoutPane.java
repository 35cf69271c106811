package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PieceOutline;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.layout.ManualLayoutController;
import ca.lanrazo.tenon.ui.layout.PaletteModel;
import ca.lanrazo.tenon.ui.layout.StagingFit;
import ca.lanrazo.tenon.ui.preview.SheetView;

import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Affine;

/**
 * The manual-layout tool: the palette, the staging outline, and on-sheet placement
 * drags, driven by {@link ManualLayoutController} so none of the placement or snap
 * rules live in FX.
 *
 * <p>The shell sees {@link #view()} and {@link #refresh()}; everything else goes
 * through {@link Hooks}.
 */
final class ManualLayoutPane implements SheetView.ManualHandler {

    /** Snap tolerance handed to the controller. */
    private static final double SNAP_TOLERANCE_MM = 8.0;
    /**
     * Staging viewport side length; the pane is fixed to this square, and paintStaging fits the
     * outline into it.
     */
    private static final double STAGING_SIZE = 150;
    private static final double STAGING_PAD = 10;

    /** What this pane reads from, and the few things it causes, that stay in the shell. */
    interface Hooks extends AppContext {
        SheetView sheetView();

        void refreshPreview();

        double boardWidth();

        double boardLength();

        void onRendered(Runnable onRendered);

        /** Told whether the manual details are shown. */
        void manualDetailsShown(boolean shown);
    }

    private final TenonClient client;
    private final Hooks host;
    private final ManualLayoutController controller;

    /** The whole block the shell docks. */
    private final VBox root = new VBox(8);

    private final CheckBox manualToggle = new CheckBox("Manual layout");
    private final CheckBox snapToggle = new CheckBox("Snap to parts & walls");
    private final ListView<PaletteModel.Group> palette = new ListView<>();
    private final Pane staging = new Pane();
    private final Label status = new Label();
    private final Button autoFill = new Button("Auto-fill");

    /** Manual-mode only; shown with the palette, hidden in auto mode. */
    private final Button reseed = new Button("Re-seed from auto");

    /** Palette, staging and its controls — visible only in Manual mode. */
    private final VBox details = new VBox(8);

    ManualLayoutPane(TenonClient client, Hooks host) {
        this.client = client;
        this.host = host;
        // The board size is read once here; later board changes do not reach this controller.
        this.controller =
                new ManualLayoutController(host.boardWidth(), host.boardLength(), SNAP_TOLERANCE_MM);
        build();
        // Redraw the handles after every render.
        host.onRendered(this::redrawHandles);
    }

    VBox view() {
        return root;
    }

    /** Re-read the layout from the daemon; does nothing without a design. */
    void refresh() {
        if (host.designId() == null) {
            return;
        }
        // The older layout and its cached outlines are dropped before the reload, so a render
        // that comes first draws no handles for boards the new sheet lacks, and pieces are
        // fetched again.
        controller.applyLayout(null);
        controller.clearOutlines();
        // Nothing of the older design stays selected or armed, and the staging box is emptied.
        palette.getSelectionModel().clearSelection();
        controller.select(null);
        stage();
        // The design id is read on the worker, when the request runs.
        host.async(() -> client.getLayout(host.designId()), this::apply, this::error);
    }

    // ── Snapshot → widgets ────────────────────────────────────────────────────

    private void apply(LayoutView view) {
        controller.applyLayout(view);
        // The checkbox follows the daemon's mode, so a failed toggle falls back to the real state
        // on the next refresh.
        boolean manual = controller.isManual();
        manualToggle.setSelected(manual);
        setDetailsShown(manual);
        palette.getItems().setAll(controller.palette());
        status.setText(controller.status());
        if (manual) {
            host.sheetView().setManual(this);
            fetchOutlines();
        } else {
            host.sheetView().clearManual();
        }
        host.refreshPreview();
    }

    /** Outlines the snapshot needs that the controller has not fetched yet. */
    private void fetchOutlines() {
        // Only uncached outlines are fetched, in one background batch for the whole list.
        List<String> missing = controller.missingOutlines();
        if (missing.isEmpty()) {
            return;
        }
        // Taken now so the whole batch uses one design id even if the design changes mid-fetch.
        String id = host.designId();
        host.async(
                () -> missing.stream().map(pieceId -> client.pieceOutline(id, pieceId)).toList(),
                outlines -> {
                    outlines.forEach(controller::cacheOutline);
                    redrawHandles();
                    stage();
                },
                this::error);
    }

    /** Show the manual handles on the sheet; does nothing in auto mode. */
    void redrawHandles() {
        if (controller.isManual()) {
            host.sheetView().showManualHandles(controller.handles());
        }
    }

    // ── Interaction (called from sheet drags) ─────────────────────────────────

    @Override
    public void placeArmed(int boardIndex, double x, double y) {
        // No call is made when the controller returns empty, e.g. when no piece is armed.
        controller.placeArmed(boardIndex, x, y).ifPresent(this::execute);
    }

    @Override
    public void select(String pieceRef) {
        controller.select(pieceRef);
        stage();
        redrawHandles();
    }

    @Override
    public void moved(String pieceRef, int boardIndex, double x, double y) {
        controller.move(pieceRef, boardIndex, x, y).ifPresent(this::execute);
    }

    // ── Palette / staging ─────────────────────────────────────────────────────

    private void rotate(int delta) {
        // Without a placement call to make, just redraw the staging preview.
        controller.rotate(delta).ifPresentOrElse(this::execute, this::stage);
    }

    private void arm(PaletteModel.Group row) {
        controller.arm(row);
        stage();
    }

    private void toggleMode() {
        // The toggle's new state is sent as the requested mode; the returned snapshot then resets
        // the UI.
        String mode = manualToggle.isSelected() ? "manual" : "auto";
        run(() -> client.setLayoutMode(host.designId(), mode));
    }

    private void reseed() {
        run(
                () -> {
                    // Two calls in sequence: going through auto rebuilds the automatic placement,
                    // and switching back to manual carries that placement over. The order matters.
                    client.setLayoutMode(host.designId(), "auto"); // reset to auto seed
                    return client.setLayoutMode(host.designId(), "manual"); // carry into manual
                });
    }

    private void execute(ManualLayoutController.PlaceCall call) {
        run(
                () ->
                        client.placePiece(
                                host.designId(),
                                call.pieceId(),
                                call.board(),
                                call.x(),
                                call.y(),
                                call.rotation()));
    }

    // ── Staging outline preview ───────────────────────────────────────────────

    private void stage() {
        // Cleared first, so a piece whose outline is still loading shows an empty box, not the
        // previous piece.
        staging.getChildren().clear();
        controller
                .stagingPiece()
                .ifPresent(
                        pieceId ->
                                controller
                                        .outline(pieceId)
                                        .ifPresentOrElse(this::paintStaging, () -> fetch(pieceId)));
    }

    private void fetch(String pieceId) {
        host.async(
                () -> client.pieceOutline(host.designId(), pieceId),
                outline -> {
                    controller.cacheOutline(outline);
                    // Only paint if it is still the piece the user is staging.
                    if (controller.stagingPiece().filter(pieceId::equals).isPresent()) {
                        paintStaging(outline);
                    }
                },
                this::error);
    }

    private void paintStaging(PieceOutline o) {
        SVGPath path = new SVGPath();
        path.setContent(o.path());
        path.setFill(Color.web("#eeeeee"));
        path.setStroke(Color.web("#1e88e5"));
        // Fit the outline box into the staging viewport.
        double[] t = StagingFit.affine(STAGING_SIZE, STAGING_PAD, o.width(), o.height());
        path.getTransforms().setAll(new Affine(t[0], t[1], t[2], t[3], t[4], t[5]));
        staging.getChildren().setAll(path);
    }

    // ── Assembly / sizing ─────────────────────────────────────────────────────

    private void setDetailsShown(boolean manual) {
        details.setVisible(manual);
        details.setManaged(manual); // collapse, don't leave a blank block, in auto
        // In auto mode the block shrinks to its computed height; in manual mode it may grow to
        // fill the space.
        root.setMaxHeight(manual ? Double.MAX_VALUE : Region.USE_COMPUTED_SIZE);
        host.manualDetailsShown(manual);
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────

    /** Run a layout call through the host; apply the fresh snapshot on success. */
    private void run(Supplier<LayoutView> call) {
        // Without a design, layout actions do nothing, and no request is made.
        if (host.designId() == null) {
            return;
        }
        host.async(call, this::apply, this::error);
    }

    private void error(Throwable t) {
        host.status("Layout: " + t.getMessage());
    }

    private ListCell<PaletteModel.Group> paletteCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(PaletteModel.Group g, boolean empty) {
                super.updateItem(g, empty);
                setText(
                        empty || g == null
                                ? null
                                : g.part() + "  ×" + g.count() + "   (" + g.scope() + ")");
            }
        };
    }

    private void build() {
        snapToggle.setSelected(true);
        snapToggle.setOnAction(e -> controller.setSnap(snapToggle.isSelected()));

        palette.setPrefHeight(140);
        palette.setCellFactory(lv -> paletteCell());
        // Clearing the selection calls arm with null; the controller has to accept that.
        palette
                .getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, old, group) -> arm(group));

        staging.setPrefSize(STAGING_SIZE, STAGING_SIZE);
        staging.setMinSize(STAGING_SIZE, STAGING_SIZE);
        staging.setMaxSize(STAGING_SIZE, STAGING_SIZE);
        staging.setStyle("-fx-border-color: #cccccc; -fx-background-color: #ffffff;");
        // The clip stops an outline that overflows the fit from drawing outside the box.
        staging.setClip(new Rectangle(STAGING_SIZE, STAGING_SIZE));

        Button rotateCcw = new Button("⟲ 90");
        Button rotateCw = new Button("⟳ 90");
        // Positive delta is counter-clockwise: the ⟲ button sends +90 and ⟳ sends -90.
        rotateCcw.setOnAction(e -> rotate(90));
        rotateCw.setOnAction(e -> rotate(-90));

        autoFill.setOnAction(
                e -> run(() -> client.autoFillLayout(host.designId())));
        reseed.setOnAction(e -> reseed());

        manualToggle.setOnAction(e -> toggleMode());

        root.setPadding(new Insets(8, 0, 0, 0));
        details
                .getChildren()
                .setAll(
                        new Label("Parts to place"),
                        palette,
                        new Label("Selected piece"),
                        staging,
                        new HBox(6, rotateCcw, rotateCw),
                        snapToggle,
                        new HBox(6, reseed, autoFill),
                        status);
        root.getChildren().setAll(manualToggle, details);
        // Starts hidden; apply() shows the details once the daemon reports manual mode.
        setDetailsShown(false); // palette and staging are manual-only
    }
}
