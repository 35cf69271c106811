/*
 * A JavaFX desktop client that edits a design held by a server reached over a URL. `start` builds
 * the panes and the host objects they call back through, then starts a background boot. The boot
 * fetches schemas, products, size presets and fonts, and creates a design. All server calls run on
 * one background thread, and their results come back on the FX thread. `applyDesign` swaps in the
 * new snapshot and rebuilds the left tabs, while smaller edits go through `mutate` and only
 * refresh the preview. A dirty flag, shown in the window title, records unsaved edits.
 */
package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.ProductSummary;
import ca.lanrazo.tenon.api.SizePresetView;
import ca.lanrazo.tenon.client.ComponentClient;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.cam.MachinePlan;
import ca.lanrazo.tenon.ui.form.ParamForm;
import ca.lanrazo.tenon.ui.form.SchemaField;
import ca.lanrazo.tenon.ui.form.SchemaFields;
import ca.lanrazo.tenon.ui.outline.OutlineHooks;
import ca.lanrazo.tenon.ui.outline.OutlineParts;
import ca.lanrazo.tenon.ui.outline.OutlineSelection;
import ca.lanrazo.tenon.ui.outline.OutlineView;
import ca.lanrazo.tenon.ui.outline.PartInfo;
import ca.lanrazo.tenon.ui.outline.PlacementTarget;
import ca.lanrazo.tenon.ui.preview.SheetView;
import ca.lanrazo.tenon.ui.preview.StockView;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the whole UI state; the host inner classes read and write its fields when they are called,
 * not when they are built, so they always see the current design, views and panes.
 */
public class TenonApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(TenonApplication.class);

    /**
     * Used as both the minimum and the preferred width of the left tab pane.
     */
    private static final double FORM_WIDTH = 340;
    private static final double SCENE_WIDTH = 1040;
    private static final double SCENE_HEIGHT = 700;
    /**
     * Minimum height of the item outline inside the vertical split, so dragging the divider cannot
     * collapse the list.
     */
    private static final double MIN_SPLIT_PANE_HEIGHT = 100;

    /// Opening split between the item list and the manual layout pane.
    private static final double MANUAL_SHOWN_DIVIDER = 0.60;

    /**
     * The CAM pane is polled on this period from the end of `start` until `stop`, besides the
     * one-off poll in each `applyDesign`.
     */
    private static final Duration CAM_POLL_INTERVAL = Duration.seconds(7);

    /**
     * One thread runs every server call in submission order, so a later edit never overtakes an
     * earlier one. The thread is a daemon and does not keep the JVM alive once the FX application
     * exits.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tenon-client");
        t.setDaemon(true);
        return t;
    });

    /**
     * The plain host, handed to the decal placer and the progress pane, which need no
     * pane-specific callbacks.
     */
    private final AppContext ctx = new AppHost();

    /// The shared context the panes depend on: background work, the current design id, status, dirty
    /// marking, applying a design and the stage. Every other host extends this and adds only its pane's
    /// extra callbacks.
    private class AppHost implements AppContext {
        @Override
        public <T> void async(Supplier<T> work, Consumer<T> onResult, Consumer<Throwable> onError) {
            TenonApplication.this.async(work, onResult, onError);
        }

        /**
         * Read on each call, so it follows later `applyDesign` calls; it is null until the first
         * design has been applied.
         */
        @Override
        public String designId() {
            return designId;
        }

        @Override
        public void status(String message) {
            TenonApplication.this.status(message);
        }

        @Override
        public void markDirty() {
            TenonApplication.this.markDirty();
        }

        @Override
        public void applyDesign(DesignView view) {
            TenonApplication.this.applyDesign(view);
        }

        @Override
        public Stage stage() {
            return stage;
        }
    }

    /// File ⋯ New/Open/Save — AppHost plus the design-lifecycle seam it calls back on.
    private final class FileHost extends AppHost implements FileActions.Hooks {
        /**
         * Called after a save or load; clearing the flag and retitling removes the trailing bullet
         * from the window title.
         */
        @Override
        public void markClean() {
            dirty = false;
            updateTitle();
        }

        /**
         * Drops the outline selection so the next rebuild highlights nothing from the previous
         * design.
         */
        @Override
        public void resetSelection() {
            selection = OutlineSelection.NONE;
        }

        @Override
        public void refreshReadiness() {
            sendController.refreshReadiness();
        }

        @Override
        public void remember(Path file) {
            recentMenu.remember(file);
        }

        @Override
        public void drop(Path file) {
            recentMenu.drop(file);
        }
    }

    /// Send — AppHost plus the saved path, CAM tool state and panel count it reads.
    private final class SendHost extends AppHost implements SendController.Hooks {
        @Override
        public Optional<Path> savedPath() {
            return fileActions.savedPath();
        }

        @Override
        public boolean hasEngraveTool() {
            return camPane.hasEngraveTool();
        }

        @Override
        public boolean hasCutTool() {
            return camPane.hasCutTool();
        }

        @Override
        public void connectionLost() {
            camPane.connectionLost();
        }

        /**
         * Returns the count last reported through the preview host's `panelCountChanged`; it is 0
         * until the preview has reported one.
         */
        @Override
        public int panelCount() {
            return panelCount;
        }
    }

    /// The preview — AppHost plus the machine plan, tab setting and board size it reads, and the panel
    /// count it reports back.
    private final class PreviewHost extends AppHost implements PreviewPane.Hooks {
        @Override
        public MachinePlan machinePlan() {
            return camPane.machinePlan();
        }

        @Override
        public boolean tabsEnabled() {
            return camPane.tabsEnabled();
        }

        @Override
        public double boardWidth() {
            return stockView.boardWidth();
        }

        @Override
        public double boardLength() {
            return stockView.boardLength();
        }

        /**
         * The count is stored before the refresh so that the readiness check reads the new value.
         */
        @Override
        public void panelCountChanged(int count) {
            panelCount = count;
            sendController.refreshReadiness();
        }
    }

    /// Components menu — AppHost plus the outline selection it targets.
    private final class ComponentHost extends AppHost implements ComponentActions.Hooks {
        @Override
        public String selectedItemId() {
            return selection.itemId();
        }
    }

    /// The CAM pane — AppHost plus the stock material and thickness it reads, and a way to rebuild the
    /// left side.
    private final class CamHost extends AppHost implements CamPane.Hooks {
        @Override
        public String stockMaterial() {
            return stockView.material();
        }

        @Override
        public double stockThicknessMm() {
            return stockView.thicknessMm();
        }

        /**
         * Has no effect until a design snapshot exists, because `rebuildLeft` returns early while
         * `lastView` is null.
         */
        @Override
        public void rebuild() {
            rebuildLeft();
        }
    }

    /// The item outline — AppHost plus the item edits, decal actions and decal placement it triggers.
    private final class OutlineHost extends AppHost implements OutlineHooks {
        @Override
        public void onQuantity(String itemId, int quantity) {
            TenonApplication.this.onQuantity(itemId, quantity);
        }

        /**
         * Routed to `onItemParam`, which sends a single-key parameter change and refreshes the
         * preview without rebuilding the panes.
         */
        @Override
        public void onParam(String itemId, String key, Object value) {
            onItemParam(itemId, key, value);
        }

        @Override
        public void onApplyPreset(String itemId, SizePresetView preset) {
            TenonApplication.this.onApplyPreset(itemId, preset);
        }

        @Override
        public void onRemoveItem(String itemId) {
            TenonApplication.this.onRemoveItem(itemId);
        }

        @Override
        public void onAddDecal(String itemId, PartInfo part) {
            decalOps.add(itemId, part);
        }

        @Override
        public void onDecalEdit(String itemId, int index, Decal next) {
            decalOps.edit(itemId, index, next);
        }

        @Override
        public void onDecalRemove(String itemId, int index) {
            decalOps.remove(itemId, index);
        }

        @Override
        public void armPlacement(PlacementTarget target) {
            decalPlacer.arm(target);
        }
    }

    /// Decal Place ⋯ Delete — AppHost plus the live view and the echoed designs, back through applyDesign.
    private final class DecalOpsHost extends AppHost implements DecalOps.Hooks {
        /**
         * Items come from the latest design snapshot, which `applyDesign` or a non-structural
         * `applied` last stored.
         */
        @Override
        public java.util.List<DesignItemView> items() {
            return lastView.items();
        }

        @Override
        public void select(OutlineSelection sel) {
            selection = sel;
        }

        /**
         * Structural results go through `applyDesign`, which rebuilds every left tab and refetches
         * the item parts.
         */
        @Override
        public void applied(DesignView view, boolean structural) {
            if (structural) {
                applyDesign(view);
            } else {
                // Non-structural edits keep the panes and only refresh the snapshot and the preview.
                lastView = view;
                previewPane.refreshDebounced();
            }
        }
    }

    /// The manual-layout pane — AppHost plus the preview sheet, board size and render callback it uses.
    private final class ManualHost extends AppHost implements ManualLayoutPane.Hooks {
        @Override
        public SheetView sheetView() {
            return previewPane.view();
        }

        @Override
        public void refreshPreview() {
            previewPane.refresh();
        }

        @Override
        public double boardWidth() {
            return stockView.boardWidth();
        }

        @Override
        public double boardLength() {
            return stockView.boardLength();
        }

        @Override
        public void onRendered(Runnable callback) {
            previewPane.setOnRendered(callback);
        }

        /**
         * Only showing the details moves the divider, and only once the items pane has been built
         * at least once; hiding them leaves the divider where it is.
         */
        @Override
        public void manualDetailsShown(boolean shown) {
            if (shown && outlineSplit != null) {
                outlineSplit.setDividerPositions(MANUAL_SHOWN_DIVIDER);
            }
        }
    }

    /**
     * The tabs themselves are created once; each rebuild replaces only their content.
     */
    private final TabPane leftTabs = new TabPane();
    private final Tab stockTab = new Tab("Stock");
    private final Tab itemsTab = new Tab("Items");
    private final Tab camTab = new Tab("LanraZo");

    /**
     * Created once and placed into every rebuilt outline pane, so its product list and current
     * choice survive rebuilds.
     */
    private final ComboBox<String> addProductPicker = new ComboBox<>();
    private final Label statusLabel = new Label();

    private ComponentActions componentActions;

    private TenonClient client;
    private EmbeddedServer server;
    private PreviewPane previewPane;

    private Stage stage;
    private String designId;
    private Optional<Path> launchFile = Optional.empty();

    /**
     * Filled by the boot; the stock form is built from an empty field list until then.
     */
    private java.util.List<SchemaField> stockFields = java.util.List.of();
    private Map<String, java.util.List<SchemaField>> productFields = Map.of();
    // Each product's size presets, keyed by product id; read by the outline pane.
    private Map<String, java.util.List<SizePresetView>> sizePresets = Map.of();
    private StockView stockView = StockView.empty();
    private SendController sendController;
    private CamPane camPane;
    private ProgressPane progressPane;
    private Timeline camPoll;

    /**
     * Latest server snapshot of the design; null before the first `applyDesign`.
     */
    private DesignView lastView;
    /**
     * Written by the outline's selection listener and by the decal host, and passed back into each
     * new outline view so the highlight survives a rebuild.
     */
    private OutlineSelection selection = OutlineSelection.NONE;
    /**
     * Per-item parts as grouped by `OutlineParts.byItem`; each `refreshItemParts` result replaces
     * the whole map, and it is empty until the first fetch returns.
     */
    private Map<Integer, java.util.List<PartInfo>> itemParts = Map.of();
    private DecalPlacer decalPlacer;
    private DecalOps decalOps;
    /**
     * Set by any edit before its server call is sent; cleared after boot and through the file
     * host's `markClean`.
     */
    private boolean dirty;

    /// Font names for the engraving-font dropdowns in the param forms, fetched once at boot.
    private java.util.List<String> engravingFonts = java.util.List.of();

    private int panelCount;

    /**
     * Points at the split from the most recent rebuild of the items pane; it is null until that
     * pane is first built.
     */
    private SplitPane outlineSplit;
    private ManualLayoutPane manualLayoutPane;
    /**
     * Carries every boot result in one value from the background thread to the FX thread.
     */
    private record Boot(java.util.List<SchemaField> stockFields,
                        java.util.List<String> productIds,
                        Map<String, java.util.List<SchemaField>> productFields,
                        Map<String, java.util.List<SizePresetView>> sizePresets,
                        java.util.List<String> engravingFonts,
                        DesignView view) {
    }

    /**
     * The panes are built before the menus and layout that embed their views. `fileActions` exists
     * before `recentMenu`, which opens files through it. `boot` runs last, after the launch file
     * argument is read.
     */
    @Override
    public void start(Stage stageIn) {
        stage = stageIn;
        // The server location comes from the `TENON_API_URL` environment variable, and both
        // clients use the URL that `EmbeddedServer` reports back.
        server = EmbeddedServer.connect(System.getenv("TENON_API_URL"));
        client = new TenonClient(server.url());
        camPane = new CamPane(client, new CamHost());
        sendController = new SendController(client, stageIn, new SendHost());
        previewPane = new PreviewPane(client, new PreviewHost());
        manualLayoutPane = new ManualLayoutPane(client, new ManualHost());
        decalPlacer = new DecalPlacer(client, ctx);
        decalOps = new DecalOps(client, new DecalOpsHost());
        // Sheet clicks go to the decal placer.
        previewPane.setSheetClickListener((x, y) -> decalPlacer.onSheetClick(x, y));
        progressPane = new ProgressPane(client, ctx);
        fileActions = new FileActions(client, new FileHost());
        componentActions = new ComponentActions(new ComponentClient(server.url()), new ComponentHost());

        recentMenu = new RecentMenu(fileActions::open);

        MenuItem newItem = new MenuItem("New");
        newItem.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN));
        newItem.setOnAction(e -> fileActions.newDesign());
        MenuItem openItem = new MenuItem("Open…");
        openItem.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));
        openItem.setOnAction(e -> fileActions.openDesign());
        MenuItem saveItem = new MenuItem("Save");
        saveItem.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN));
        saveItem.setOnAction(e -> fileActions.save());
        MenuItem saveAsItem = new MenuItem("Save As…");
        saveAsItem.setAccelerator(
                new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN));
        saveAsItem.setOnAction(e -> fileActions.saveAs());

        MenuItem saveComponentItem = new MenuItem("Save selection as component…");
        saveComponentItem.setOnAction(e -> componentActions.saveSelection());
        MenuItem addComponentItem = new MenuItem("Add component…");
        addComponentItem.setOnAction(e -> componentActions.addComponent());

        Menu fileMenu = new Menu("File", null, newItem, openItem, recentMenu.menu(),
                new SeparatorMenuItem(), saveItem, saveAsItem);
        Menu componentsMenu = new Menu("Components", null, saveComponentItem, addComponentItem);
        MenuBar menuBar = new MenuBar(fileMenu, componentsMenu);
        // Loads the recent-files list into the menu before the window is shown.
        recentMenu.load();
        sendController.refreshReadiness();

        leftTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        leftTabs.setMinWidth(FORM_WIDTH);
        leftTabs.setPrefWidth(FORM_WIDTH);
        // The tabs start empty; `rebuildLeft` fills them once the first design arrives.
        leftTabs.getTabs().setAll(stockTab, itemsTab, camTab);

        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The spacer grows to take the free width, which pushes the progress view and the sizing
        // label to the right edge.
        HBox bottom = new HBox(8, statusLabel, spacer, progressPane.view(), previewPane.sizingLabel());
        bottom.setPadding(new Insets(6, 10, 6, 10));

        BorderPane root = new BorderPane();
        root.setTop(menuBar);
        root.setLeft(leftTabs);
        root.setCenter(previewPane.view());
        root.setBottom(bottom);

        stage.setTitle("Tenon");
        stage.setScene(new Scene(root, SCENE_WIDTH, SCENE_HEIGHT));
        // The icon is added only when `AppIcon.load` returns one, and the window opens without it
        // otherwise.
        javafx.scene.image.Image appIcon = AppIcon.load();
        if (appIcon != null) {
            stage.getIcons().add(appIcon);
        }
        stage.show();

        camPoll = new Timeline(new KeyFrame(CAM_POLL_INTERVAL, e -> camPane.poll()));
        camPoll.setCycleCount(Timeline.INDEFINITE);
        camPoll.play();

        // Reads the design file from the raw arguments; it is opened only after the boot has
        // created the first design.
        launchFile = DesignFilePaths.designFileArg(getParameters().getRaw());
        boot();
    }

    /**
     * The poll timeline and progress pane are checked for null because they are created partway
     * through `start`. `shutdownNow` interrupts the client thread and discards queued work before
     * the server is stopped.
     */
    @Override
    public void stop() {
        LOG.info("stop(): shutting down (server={})", server.url());
        ShutdownSteps.runAll(
                () -> {
                    if (camPoll != null) camPoll.stop();
                },
                () -> {
                    if (progressPane != null) progressPane.close();
                },
                background::shutdownNow,
                server::stop);
        LOG.info("stop(): shutdown complete");
    }

    /**
     * Every fetch runs in one background task: the stock schema, the product list, one describe
     * call per product, the fonts, then a new design. Any failure, including the exception
     * `Collectors.toMap` throws on a duplicate product id, aborts the whole boot and shows the
     * default error status.
     */
    private void boot() {
        status("Connecting to " + server.url() + " …");
        async(() -> {
            java.util.List<SchemaField> stockFields = SchemaFields.parse(client.describeStock());
            java.util.List<ProductSummary> products = client.listProducts();
            java.util.List<String> productIds = products.stream().map(ProductSummary::id).toList();
            Map<String, java.util.List<SchemaField>> fields = productIds.stream()
                    .collect(Collectors.toMap(id -> id, id -> SchemaFields.parse(client.describeProduct(id))));
            // Each product's presets, keyed by product id to match productIds.
            Map<String, java.util.List<SizePresetView>> presets = products.stream()
                    .collect(Collectors.toMap(ProductSummary::id, ProductSummary::sizePresets));
            // Engraving fonts for the font dropdowns in the param forms.
            java.util.List<String> engravingFonts = client.engravingFonts();
            DesignView view = client.createDesign();
            return new Boot(stockFields, productIds, fields, presets, engravingFonts, view);
        }, boot -> {
            stockFields = boot.stockFields();
            productFields = boot.productFields();
            sizePresets = boot.sizePresets();
            engravingFonts = boot.engravingFonts();
            addProductPicker.getItems().setAll(boot.productIds());
            // With no products the picker stays empty, and `onAddItem` then returns without
            // adding.
            if (!boot.productIds().isEmpty()) {
                addProductPicker.getSelectionModel().selectFirst();
            }
            // Applying the new design does not itself touch the dirty flag, so it is cleared here
            // to start clean.
            applyDesign(boot.view());
            dirty = false;
            updateTitle();
            // A launch file is opened after the created design has been applied, so the loaded
            // design replaces it.
            launchFile.ifPresent(fileActions::open);
        });
    }

    private RecentMenu recentMenu;
    private FileActions fileActions;

    /// Swap in a design fetched from the server (or just created). Rebuilds the panes and refreshes
    /// the preview.
    private void applyDesign(DesignView view) {
        this.designId = view.id();
        this.lastView = view;
        this.stockView = StockView.from(view.stock());
        camPane.seed(view.cam());
        rebuildLeft();
        progressPane.follow(designId);
        previewPane.refresh();
        sendController.refreshReadiness();
        camPane.poll();
        // The parts arrive asynchronously and trigger a second `rebuildLeft` once they land.
        refreshItemParts();
        manualLayoutPane.refresh();
    }

    /// Fetch the per-item parts for the current design (regardless of which tab is shown), so the
    /// decal-placement part picker has them even before the items pane is built.
    private void refreshItemParts() {
        if (designId == null) return;
        // Copied to a local so the background call uses the id current at request time.
        String id = designId;
        async(() -> OutlineParts.byItem(client.placements(id)), parts -> {
            itemParts = parts;
            rebuildLeft();
        });
    }

    /// Re-render the whole left side from the last-known design snapshot — used when something that
    /// isn't itself a new design changes its contents.
    private void rebuildLeft() {
        if (lastView == null) return;
        stockTab.setContent(buildStockPane(lastView));
        itemsTab.setContent(buildOutlinePane(lastView));
        camTab.setContent(buildCamPane(lastView));
    }

    private ScrollPane buildStockPane(DesignView view) {
        Label title = new Label("Stock (shared board)");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");
        // Each field change in the stock form goes to `onStock` as a single key and value.
        ParamForm form = new ParamForm(stockFields, view.stock(), this::onStock);
        VBox box = new VBox(8, title, form);
        box.setPadding(new Insets(10));
        return scrollable(box);
    }

    private ScrollPane buildCamPane(DesignView view) {
        Label exportHeader = new Label("Export");
        exportHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");
        Button exportBtn = fileActions.exportButton();
        exportBtn.setMaxWidth(Double.MAX_VALUE);
        Button sendButton = sendController.button();
        sendButton.setMaxWidth(Double.MAX_VALUE);
        VBox exportBox = new VBox(6, exportHeader, exportBtn, fileActions.includeStepCheckbox(),
                sendController.panelSelector(), sendButton);

        VBox box = new VBox(12, camPane.build(view), new Separator(), exportBox);
        box.setPadding(new Insets(10));
        return scrollable(box);
    }

    private VBox buildOutlinePane(DesignView view) {
        Button addBtn = new Button("Add");
        addBtn.setOnAction(e -> onAddItem());
        HBox addRow = new HBox(6, new Label("Add:"), addProductPicker, addBtn);

        // The selection callback writes back to the field, which keeps the choice across later
        // rebuilds.
        OutlineView outline = new OutlineView(view, itemParts, productFields, sizePresets, engravingFonts,
                new OutlineHost(), selection, s -> selection = s);

        // A draggable divider between the item list and the manual layout pane.
        outline.setMinHeight(MIN_SPLIT_PANE_HEIGHT);
        Label title = new Label("Items");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");
        SplitPane split = new SplitPane(outline, manualLayoutPane.view());
        // Stored so that the manual host moves the divider of the split now on screen, not one
        // from an earlier rebuild.
        this.outlineSplit = split;
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        // Every rebuild resets the divider to 60% list, 40% manual layout pane.
        split.setDividerPositions(MANUAL_SHOWN_DIVIDER);
        VBox.setVgrow(split, Priority.ALWAYS);
        VBox box = new VBox(8, addRow, title, split);
        box.setPadding(new Insets(10));
        return box;
    }

    private ScrollPane scrollable(Node content) {
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        return sp;
    }

    /**
     * Edits made before the first design exists are ignored.
     */
    private void onStock(String key, Object value) {
        if (designId == null) return;
        // `stockView` is updated at once, so board-size readers such as the preview see the edit
        // before the server answers.
        stockView = stockView.with(key, value); // keep the observable snapshot in step with the edit
        String id = designId;
        mutate(() -> client.setStock(id, Map.of(key, value)));
    }

    private void onItemParam(String itemId, String key, Object value) {
        if (designId == null) return;
        String id = designId;
        // Sends only the changed parameter and a null quantity; the server's returned value is not
        // used.
        mutate(() -> client.setItem(id, itemId, Map.of(key, value), null));
    }

    private void onQuantity(String itemId, int quantity) {
        if (designId == null) return;
        String id = designId;
        // Sends a null parameter map together with the new quantity.
        mutate(() -> client.setItem(id, itemId, null, quantity));
    }

    /**
     * Marks the design dirty before the call is even queued. On success, only a debounced preview
     * refresh follows; the panes are not rebuilt. On failure the default error status shows and
     * the dirty flag stays set.
     */
    private void mutate(Runnable serverCall) {
        markDirty();
        async(() -> {
            serverCall.run();
            return Boolean.TRUE;
        }, ok -> previewPane.refreshDebounced());
    }

    /**
     * Adds one unit of the chosen product, and the design the server returns is applied in full,
     * rebuilding the panes.
     */
    private void onAddItem() {
        String id = designId;
        String product = addProductPicker.getValue();
        if (id == null || product == null) return;
        markDirty();
        status("Adding " + product + " …");
        async(() -> client.addItem(id, product, 1), this::applyDesign);
    }

    private void onRemoveItem(String itemId) {
        if (designId == null) return;
        String id = designId;
        markDirty();
        async(() -> client.removeItem(id, itemId), this::applyDesign);
    }

    private void onApplyPreset(String itemId, SizePresetView preset) {
        if (designId == null) return;
        String id = designId;
        markDirty();
        status("Applying " + preset.label() + " …");
        // The preset's whole parameter map is sent in one call, and the returned design is applied
        // in full.
        async(() -> client.setItem(id, itemId, preset.params(), null), this::applyDesign);
    }

    private void markDirty() {
        dirty = true;
        updateTitle();
    }

    /**
     * For example, a design saved as `table.tenon` with unsaved edits gives "Tenon — table.tenon
     * •", and an unsaved, clean design gives "Tenon — Untitled".
     */
    private void updateTitle() {
        String name = fileActions.savedPath().map(p -> p.getFileName().toString()).orElse("Untitled");
        stage.setTitle("Tenon — " + name + (dirty ? " •" : ""));
    }

    private void status(String text) {
        statusLabel.setText(text);
    }

    /**
     * The default error handler puts the exception message in the status bar, prefixed with
     * "Error: ".
     */
    private <T> void async(Supplier<T> work, Consumer<T> onSuccess) {
        async(work, onSuccess, e -> status("Error: " + e.getMessage()));
    }

    /**
     * `work` runs on the single client thread, and both callbacks are posted to the FX thread with
     * `Platform.runLater`. Catching `Throwable` routes errors as well as exceptions to `onError`.
     * An exception thrown by `onSuccess` itself arises on the FX thread and is not caught here.
     */
    private <T> void async(Supplier<T> work, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        background.submit(() -> {
            try {
                T result = work.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (Throwable t) {
                Platform.runLater(() -> onError.accept(t));
            }
        });
    }

    /// Entry point. If the arguments select a headless export, runs it and exits with its code;
    /// otherwise launches the JavaFX UI.
    public static void main(String[] args) {
        // A present exit code means a headless export ran, so the UI is never launched.
        OptionalInt exit = HeadlessExport.maybeRun(args);
        if (exit.isPresent()) {
            System.exit(exit.getAsInt());
            return;
        }
        launch(args);
    }
}
