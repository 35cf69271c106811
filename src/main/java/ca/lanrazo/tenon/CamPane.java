package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.CamTabs;
import ca.lanrazo.tenon.api.cam.CamTool;
import ca.lanrazo.tenon.api.cam.LaserOverride;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.client.TenonException;
import ca.lanrazo.tenon.ui.cam.CamErrors;
import ca.lanrazo.tenon.ui.cam.CamStatus;
import ca.lanrazo.tenon.ui.cam.CamTabChoice;
import ca.lanrazo.tenon.ui.cam.FillChoice;
import ca.lanrazo.tenon.ui.cam.FillControls;
import ca.lanrazo.tenon.ui.cam.LaserControls;
import ca.lanrazo.tenon.ui.cam.MachineChoice;
import ca.lanrazo.tenon.ui.cam.MachinePlan;
import ca.lanrazo.tenon.ui.cam.PreflightBanner;
import ca.lanrazo.tenon.ui.cam.ToolFilter;
import ca.lanrazo.tenon.ui.cam.ToolLabels;
import ca.lanrazo.tenon.ui.cam.ToolMaterials;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Tenon's CAM-settings panel collaborator: the preflight banner, the tool pickers, the material filter, and the
 * fill/score/laser/tab controls. The CAM state ({@code cam}, {@code camTools}, the laser overrides, the machine plan, the
 * tab/score flags, {@code selectedMaterial}) lives here; the host places the panel built by {@link #build} and drives
 * {@link #poll()}.
 */
final class CamPane {
    /** "Any material": a sentinel for {@code selectedMaterial} equal to no exact-material filter. */
    static final String ANY_MATERIAL = "Any material";

    /**
     * Every tool-library fetch and every settings save goes through this client, always run via
     * host.async.
     */
    private final TenonClient client;
    private final Hooks host;

    /** LanraZo's tool library (see {@link #poll}). */
    private List<CamTool> camTools = List.of();

    /** When the tool library can't be loaded (or is empty), shown above the controls. {@code ""} = no message. */
    private String camToolsMessage = "";

    /**
     * The material selected in the LanraZo-panel picker (one of {@link ToolMaterials#available}, or {@link #ANY_MATERIAL}).
     * Seeded once when the library first loads, or from the design's settings; it narrows the engrave and cut tool lists.
     */
    private String selectedMaterial = ANY_MATERIAL;

    /** {@code true} once {@link #selectedMaterial} has been seeded — so it isn't reset on every poll. */
    private boolean materialInitialized;

    /** CAM tool-assignment panel state, seeded from the open design's {@link CamSettings}. */
    private boolean scoreOutlines;

    /** {@code true} to cut filled shapes as engraved outlines (making a mask) instead of filling them. */
    private boolean outlineFilled;

    /**
     * These defaults hold only until seed replaces them from the design's CamSettings.
     */
    private boolean tabsEnabled;
    private double tabSizeMm = CamTabChoice.DEFAULT_SIZE_MM;

    /** Where the engrave pass runs and where the cut pass runs, each {@code "router"} or {@code "laser"}. */
    private String engraveMachine = "router";
    private String cutMachine = "router";

    /** The fill strategy, depths, and fill tool; seeded from {@link CamSettings}. */
    private String fillMode = "pocket";
    private double fillDepthMm = CamSettings.DEFAULT_FILL_DEPTH_MM;
    private double engraveDepthMm = CamSettings.DEFAULT_ENGRAVE_DEPTH_MM;
    private String fillTool;

    /** Per-operation laser overrides: engrave, fill, and cut. */
    private LaserOverride engraveLaser = LaserOverride.none();
    private LaserOverride fillLaser = LaserOverride.none();
    private LaserOverride cutLaser = LaserOverride.none();

    /**
     * {@code true} once the last tool-library fetch succeeded — cleared by a failed {@link #poll}, by
     * {@link #connectionLost()} or by {@link #reload()}. {@link #poll} fetches only while this is unset AND no fetch is in
     * flight.
     */
    private boolean camConnected;

    /** {@code true} while a tool-library fetch is pending, so a repeated {@link #poll} can't stack duplicate requests. */
    private boolean camFetchInFlight;

    /** The open design's CAM tool assignments. */
    private CamSettings cam = CamSettings.empty();

    /**
     * The pane starts with an empty CamSettings and ANY_MATERIAL; nothing is fetched until poll is
     * called.
     */
    CamPane(TenonClient client, Hooks host) {
        this.client = client;
        this.host = host;
    }

    /**
     * MachinePlan.from takes the cut machine first, then the engrave machine.
     */
    MachinePlan machinePlan() {
        return MachinePlan.from(cutMachine, engraveMachine);
    }

    /** {@code true} when an engrave tool is assigned. */
    boolean hasEngraveTool() {
        return cam.engraveTool() != null;
    }

    /** {@code true} when a cut tool is assigned. */
    boolean hasCutTool() {
        return cam.cutTool() != null;
    }

    /** {@code true} when holding tabs are switched on. */
    boolean tabsEnabled() {
        return tabsEnabled;
    }

    /** The LanraZo connection just dropped — forget that it was connected, so the next {@link #poll} retries. */
    void connectionLost() {
        camConnected = false;
    }

    /**
     * Seeds the pane from the open design's {@link CamSettings} ({@code null} means empty settings). A stored material
     * also counts as the material seed.
     */
    void seed(CamSettings seed) {
        // A null seed is treated as CamSettings.empty(), so every read below it works on a
        // non-null value.
        cam = seed == null ? CamSettings.empty() : seed;
        scoreOutlines = cam.scoreOutlines();
        outlineFilled = cam.outlineFilled();
        tabsEnabled = cam.tabs().enabled();
        tabSizeMm = CamTabChoice.displaySize(cam.tabs());
        engraveMachine = MachineChoice.orRouter(cam.engraveMachine());
        cutMachine = MachineChoice.orRouter(cam.cutMachine());
        fillMode = FillChoice.orPocket(cam.fillMode());
        fillDepthMm = FillChoice.displayDepth(cam.fillDepthMm());
        engraveDepthMm = FillChoice.displayEngraveDepth(cam.engraveDepthMm());
        fillTool = cam.fillTool();
        engraveLaser = cam.engraveLaser();
        fillLaser = cam.fillLaser();
        cutLaser = cam.cutLaser();
        // A design without a stored material leaves both selectedMaterial and materialInitialized
        // untouched, so the poll-time seeding still applies.
        if (cam.material() != null) {
            selectedMaterial = cam.material();
            materialInitialized = true;
        }
    }

    // --- Build

    /** The CAM-tool panel: header + readiness + tool pickers + the score/fill/laser/tab controls. */
    Node build(DesignView view) {
        // A small header carrying a manual Reload, so a newly-started LanraZo is picked up without leaving Tenon.
        Label title = new Label("LanraZo tools");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");
        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        Button reload = new Button("Reload");
        reload.setTooltip(new Tooltip("Re-fetch LanraZo's tool library (e.g. after starting LanraZo)"));
        reload.setOnAction(e -> reload());
        HBox header = new HBox(6, title, titleSpacer, reload);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(4, header);
        // A view with no CAM settings renders as if it had empty ones.
        CamSettings s = view.cam() != null ? view.cam() : CamSettings.empty();
        // The preflight readiness callout, from the design's settings, the tool library and the stock thickness.
        box.getChildren().addAll(PreflightBanner.rows(s, camTools, host.stockThicknessMm()));
        if (!camToolsMessage.isEmpty()) {
            Label msg = new Label(camToolsMessage);
            msg.setStyle("-fx-text-fill: #888;");
            box.getChildren().add(msg);
        }
        // With no tools loaded the pickers are left out entirely, though the score, fill, laser
        // and tab controls still show.
        if (!camTools.isEmpty()) {
            addToolPickers(box, s);
        }
        box.getChildren().add(scoreRow());
        box.getChildren().add(outlineFilledRow());
        // Fill strategy + depth controls are only shown when the engrave pass runs on the router.
        if ("router".equals(engraveMachine)) {
            box.getChildren().add(FillControls.build(fillMode, fillDepthMm, this::onFill));
            box.getChildren().add(FillControls.buildScoreRow(engraveDepthMm, depth -> {
                engraveDepthMm = depth;
                persistCam();
            }));
        }
        // Per-operation laser settings, gated by the selected machines and independent of the tool pickers above.
        box.getChildren().addAll(LaserControls.rows(engraveMachine, cutMachine, engraveLaser, fillLaser, cutLaser,
                this::onEngraveLaser, override -> { fillLaser = override; persistCam(); }, this::onCutLaser));
        box.getChildren().add(tabsRow());
        return box;
    }

    // --- Tool pickers

    private void addToolPickers(VBox box, CamSettings s) {
        List<String> materials = ToolMaterials.available(camTools);
        if (!materials.isEmpty()) {
            box.getChildren().add(materialRow(materials));
        }
        box.getChildren().add(machineRow());
        MachinePlan plan = machinePlan();
        // An "Any material" filter means no material constraint.
        String material = filterMaterial();
        boolean vCarve = "vcarve".equals(fillMode);
        List<CamTool> engraveTools = ToolFilter.forEngrave(camTools, plan.engraveIsLaser(), material, vCarve);
        List<CamTool> cutTools = ToolFilter.forOperation(camTools, plan.cutIsLaser(), material);
        // Fill picks from the same list as Engrave but keeps its own tool.
        box.getChildren().add(toolRow("Engrave", engraveTools, s.engraveTool(), p -> onCamTool(p, cam.cutTool())));
        // The fill tool is kept in its own field and goes out through persistCam, so it never
        // changes the engrave or cut assignment.
        box.getChildren().add(toolRow("Fill", engraveTools, s.fillTool(), p -> {
            fillTool = p;
            persistCam();
        }));
        // The mirror of the Engrave row: a cut pick keeps the engrave assignment cam holds at that
        // moment.
        box.getChildren().add(toolRow("Cut", cutTools, s.cutTool(), p -> onCamTool(cam.engraveTool(), p)));
        // A null hint means nothing is shown.
        String hint = ToolFilter.pickerHint(engraveTools, cutTools, vCarve, ANY_MATERIAL);
        if (hint != null) {
            Label lbl = new Label(hint);
            lbl.setWrapText(true);
            lbl.setStyle("-fx-text-fill: #d32f2f;");
            box.getChildren().add(lbl);
        }
    }

    private CheckBox scoreRow() {
        CheckBox score = new CheckBox("Score cut outlines (verify pass)");
        score.setSelected(scoreOutlines);
        score.setTooltip(new Tooltip("Scores the cut outlines with the engrave tool so the operator can verify placement before routing."));
        score.setOnAction(e -> {
            scoreOutlines = score.isSelected();
            persistCam();
        });
        return score;
    }

    private CheckBox outlineFilledRow() {
        CheckBox outline = new CheckBox("Cut filled shapes (outline only)");
        outline.setSelected(outlineFilled);
        outline.setTooltip(new Tooltip("Outlines each filled shape along its boundary with the engrave tool instead of filling it — for making a mask. "
                + "The fill mode/depth don't apply to those shapes; a laser controls the outline depth via its engrave power/passes."));
        outline.setOnAction(e -> {
            outlineFilled = outline.isSelected();
            persistCam();
        });
        return outline;
    }

    /** The holding-tab toggle + its size in mm. */
    private HBox tabsRow() {
        CheckBox tabs = new CheckBox("Leave holding tabs");
        tabs.setSelected(tabsEnabled);
        tabs.setTooltip(new Tooltip("Leaves uncut gaps on the cut outlines so parts stay attached during routing; snap them free afterwards."));
        Spinner<Double> size = new Spinner<>();
        // The spinner runs from 0.5 to 50 mm in steps of 0.5, starting at the seeded tab size.
        size.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(CamTabChoice.MIN_SIZE_MM, CamTabChoice.MAX_SIZE_MM, tabSizeMm, CamTabChoice.STEP_MM));
        size.setEditable(true);
        size.setPrefWidth(90);
        size.setDisable(!tabsEnabled);
        Label unit = new Label("mm");
        // Send the whole tab state on any change, so toggling off also persists.
        tabs.setOnAction(e -> {
            size.setDisable(!tabs.isSelected());
            onTabs(tabs.isSelected(), size.getValue());
        });
        // Every value change persists, so stepping the size from 5.0 to 6.0 sends two saves, one
        // at 5.5 and one at 6.0.
        size.valueProperty().addListener((o, was, now) -> onTabs(tabs.isSelected(), now));
        HBox row = new HBox(6, tabs, size, unit);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** The engrave/cut routing pickers: each operation independently names a machine. */
    private HBox machineRow() {
        ComboBox<String> engrave = machinePicker(engraveMachine, m -> onMachines(m, cutMachine));
        ComboBox<String> cut = machinePicker(cutMachine, m -> onMachines(engraveMachine, m));
        Label label = new Label("Machine");
        label.setMinWidth(60);
        HBox row = new HBox(6, label, new Label("Engrave"), engrave, new Label("Cut"), cut);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** One machine picker (machine code ↔ label); {@code onPick} gets the chosen machine code. */
    private ComboBox<String> machinePicker(String current, Consumer<String> onPick) {
        ComboBox<String> combo = new ComboBox<>();
        // The items are machine codes, and the converter only changes the text shown for each.
        combo.getItems().addAll("router", "laser");
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(String machine) {
                return MachineChoice.label(machine);
            }

            @Override
            public String fromString(String text) {
                return MachineChoice.fromLabel(text);
            }
        });
        combo.setValue(MachineChoice.orRouter(current));
        // orRouter guards against a null combo value, so a blank pick is saved as "router".
        combo.setOnAction(e -> onPick.accept(MachineChoice.orRouter(combo.getValue())));
        return combo;
    }

    /**
     * The material picker: "Any material" plus the materials carved by the available tools. Changing it re-narrows the
     * tools ({@link #persistOrRefilter}).
     */
    private HBox materialRow(List<String> materials) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().add(ANY_MATERIAL);
        combo.getItems().addAll(materials);
        combo.setValue(selectedMaterial);
        combo.setOnAction(e -> {
            String chosen = combo.getValue();
            // A cleared combo falls back to ANY_MATERIAL, so selectedMaterial is never null.
            selectedMaterial = chosen != null ? chosen : ANY_MATERIAL;
            persistOrRefilter();
        });
        combo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(combo, Priority.ALWAYS);
        Label label = new Label("Material");
        label.setMinWidth(60);
        return new HBox(6, label, combo);
    }

    private HBox toolRow(String label, List<CamTool> tools, String selectedPreset, Consumer<String> onPick) {
        ComboBox<CamTool> combo = new ComboBox<>();
        combo.getItems().setAll(tools);
        combo.setConverter(toolConverter());
        // Preselect the assigned tool, looked up by preset id.
        for (CamTool t : tools) {
            // Only an exact preset-id match is preselected; a null or unknown assignment leaves
            // the combo empty rather than failing.
            if (t.presetId().equals(selectedPreset)) {
                combo.setValue(t);
                break;
            }
        }
        combo.setOnAction(e -> {
            CamTool picked = combo.getValue();
            // A combo with no value (for example, after its items are reset) is ignored, so no
            // null preset id reaches onPick.
            if (picked != null) {
                onPick.accept(picked.presetId());
            }
        });
        combo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(combo, Priority.ALWAYS);
        Label lbl = new Label(label);
        lbl.setMinWidth(60);
        return new HBox(6, lbl, combo);
    }

    /** Renders a tool via {@link ToolLabels#describe}; display only, so text is never converted back. */
    private StringConverter<CamTool> toolConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(CamTool t) {
                return t == null ? "" : ToolLabels.describe(t.name(), t.toolName(), t.kind(), t.diameter());
            }

            @Override
            public CamTool fromString(String s) {
                // The combos are not editable, so no typed text needs to be turned back into a
                // tool.
                return null;
            }
        };
    }

    // --- Polling

    /**
     * Fetches LanraZo's tool library unless already connected or a fetch is pending. A failed fetch leaves the pane
     * disconnected, so the next call retries; a manual Reload forces a fresh fetch.
     */
    void poll() {
        // Both flags are checked, so a poll during a pending fetch or after a successful one does
        // nothing.
        if (camConnected || camFetchInFlight) {
            return;
        }
        camFetchInFlight = true;
        host.async(client::camTools, tools -> {
            // The in-flight flag is cleared first on both the success and the failure path, so the
            // next poll can fetch again.
            camFetchInFlight = false;
            boolean wasConnected = camConnected;
            camConnected = true;
            camTools = tools;
            // An empty library still counts as connected; it only adds a message.
            camToolsMessage = tools.isEmpty() ? "LanraZo has no tools configured." : "";
            // Seed the material picker once: the preferred match for the stock material, else "Any material".
            if (!materialInitialized) {
                String match = ToolMaterials.preferred(ToolMaterials.available(tools), host.stockMaterial());
                selectedMaterial = match != null ? match : ANY_MATERIAL;
                materialInitialized = true;
            }
            // A status message is shown only when CamStatus reports a change for the
            // disconnected-to-connected transition.
            CamStatus.onConnectivityChange(wasConnected, true).ifPresent(host::status);
            host.rebuild();
        }, err -> {
            camFetchInFlight = false;
            boolean wasConnected = camConnected;
            camConnected = false;
            // A failed fetch drops the tool list, so the pickers disappear on the next rebuild.
            camTools = List.of();
            String message = camMessage(err);
            // Only rebuild on a state change, so repeated failures don't re-render each time.
            boolean changed = wasConnected || !message.equals(camToolsMessage);
            camToolsMessage = message;
            if (changed) {
                host.rebuild();
            }
        });
    }

    /**
     * Re-fetches LanraZo's tool library on demand. Also re-arms the material seed ({@link #materialInitialized}) so the
     * picker re-derives the preferred material from the freshly-loaded library.
     */
    void reload() {
        // If a fetch is already in flight, poll returns at once and the pending fetch's result is
        // used.
        camConnected = false;
        materialInitialized = false;
        poll();
        // Rebuilds right away so the pane reflects the reset state before the fetch answers.
        host.rebuild();
    }

    // --- Operations

    private void onMachines(String engrave, String cut) {
        engraveMachine = engrave;
        cutMachine = cut;
        // A routing change can flip a tool list entirely (router↔laser), so re-render rather than mutate.
        persistOrRefilter();
    }

    private void onTabs(boolean enabled, double sizeMm) {
        tabsEnabled = enabled;
        tabSizeMm = sizeMm;
        persistCam();
    }

    private void onFill(String mode, double depthMm) {
        fillMode = mode;
        fillDepthMm = depthMm;
        persistCam();
    }

    private void onEngraveLaser(LaserOverride override) {
        engraveLaser = override;
        persistCam();
    }

    private void onCutLaser(LaserOverride override) {
        cutLaser = override;
        persistCam();
    }

    /** Persists the current CAM settings, no-oping when no design is open. */
    private void persistCam() {
        // With no design open the change stays only in these fields until the next save or seed.
        if (host.designId() != null) {
            onCamTool(cam.engraveTool(), cam.cutTool());
        }
    }

    /**
     * Re-renders for a change that can flip a tool list entirely (machine routing or the material picker) when no design
     * is open yet (nothing to persist); otherwise persists.
     */
    private void persistOrRefilter() {
        if (host.designId() == null) {
            host.rebuild();
        } else {
            // This saves the current engrave and cut assignments together with every other field.
            onCamTool(cam.engraveTool(), cam.cutTool());
        }
    }

    /**
     * Persists the {@link CamSettings} assignments. Reads the current flags/machines/etc. at call time, so a toggle
     * handler merely flips its field then calls this.
     */
    private void onCamTool(String engrave, String cutTool) {
        String id = host.designId();
        if (id == null) {
            return;
        }
        // The material saved is filterMaterial(), so "Any material" is stored as null.
        CamSettings settings = new CamSettings(engrave, cutTool, new CamTabs(tabsEnabled, tabSizeMm), filterMaterial(),
                scoreOutlines, engraveMachine, cutMachine, fillMode, fillDepthMm, engraveLaser, cutLaser, outlineFilled,
                fillTool, fillLaser, engraveDepthMm);
        // Mark dirty before the request goes out.
        host.markDirty();
        // On success the returned design is adopted through the host's applyDesign.
        host.async(() -> client.setCamSettings(id, settings), host::applyDesign, errFail -> host.status(camMessage(errFail)));
    }

    /** The material the tool list is filtered to: the selected material, or {@code null} for "Any material". */
    private String filterMaterial() {
        // ANY_MATERIAL is compared by string value, so a real material with that exact name would
        // also read as no filter.
        return ANY_MATERIAL.equals(selectedMaterial) ? null : selectedMaterial;
    }

    /** A server/client error rendered as a message via {@link CamErrors}, using the error code when there is one. */
    private String camMessage(Throwable err) {
        // Only TenonException carries a code; any other error is passed with a null code.
        String code = err instanceof TenonException te ? te.code() : null;
        return CamErrors.message(code, err.getMessage());
    }

    /** What the CAM panel reads from {@link App}. */
    interface Hooks extends AppContext {
        /** The resolved stock material — the material picker's preselection. */
        String stockMaterial();

        /** The resolved stock thickness in mm, for the preflight banner. */
        double stockThicknessMm();

        /** Rebuilds the UI. */
        void rebuild();
    }
}
