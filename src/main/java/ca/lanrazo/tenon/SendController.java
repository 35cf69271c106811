package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.api.cam.SendResult;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.cam.CamErrors;
import ca.lanrazo.tenon.ui.cam.PanelChoices;
import ca.lanrazo.tenon.ui.cam.SendReadiness;
import ca.lanrazo.tenon.ui.cam.SendSummary;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * The "Send to LanraZo" toolbar affordance: owns the button's readiness and
 * in-flight state and shows the per-panel result. Sending waits until the
 * design is saved and the engrave and cut tools exist.
 */
final class SendController {

    /** App state the controller gates on and the result loads into. */
    interface Hooks extends AppContext {
        Optional<Path> savedPath();

        boolean hasEngraveTool();

        boolean hasCutTool();

        void connectionLost();

        /** Panels in the previewed design; decides whether the panel selector shows. */
        int panelCount();
    }

    private final TenonClient client;
    private final Stage stage;
    private final Hooks host;
    private final Button button = new Button("Send to LanraZo…");
    private final ProgressIndicator spinner = new ProgressIndicator();
    // The panel to import, shown only when the design's panels are selectable.
    // Items are rebuilt when the panel count changes, then the selection is
    // restored by panel number so re-previewing a bigger or smaller layout
    // doesn't throw away what the user picked.
    private final ChoiceBox<PanelChoices.Option> panelBox = new ChoiceBox<>();
    private final HBox panelRow;

    // Last panel count the selector was built for — rebuilt only on change so a
    // readiness refresh that didn't re-preview keeps the selection.
    private int builtForPanelCount = -1;

    SendController(TenonClient client, Stage stage, Hooks host) {
        this.client = client;
        this.stage = stage;
        this.host = host;
        button.setOnAction(e -> send());

        panelBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(PanelChoices.Option o) {
                return o == null ? "" : o.label();
            }

            @Override
            public PanelChoices.Option fromString(String s) {
                // The box is not editable, so no text ever has to be converted back to an option.
                return null; // selection is by enumeration, never typed
            }
        });
        panelRow = new HBox(6, new Label("Panel:"), panelBox);
        panelRow.setVisible(false); // hidden until a multi-panel sheet is shown
        panelRow.setManaged(false);
    }

    Button button() {
        return button;
    }

    /** The send-panel selector; visible only for multi-panel designs. */
    HBox panelSelector() {
        return panelRow;
    }

    /** Re-evaluate enablement and panel-selector visibility after any state change. */
    void refreshReadiness() {
        boolean savedOnDisk = host.savedPath().isPresent();
        boolean engrave = host.hasEngraveTool();
        boolean cut = host.hasCutTool();
        button.setDisable(!SendReadiness.canSend(savedOnDisk, engrave, cut));
        String reason = SendReadiness.blockedReason(savedOnDisk, engrave, cut);
        // An empty reason means sending is allowed, and the tooltip is removed rather than left
        // empty.
        button.setTooltip(reason.isEmpty() ? null : new Tooltip(reason));
        updatePanelSelector();
    }

    // Show the selector only for multi-panel designs, building it once per panel
    // count (so a readiness refresh that didn't re-preview keeps the selection)
    // and restoring whatever panel was picked across a rebuild.
    private void updatePanelSelector() {
        int panels = host.panelCount();
        if (panels == builtForPanelCount) {
            return;
        }
        builtForPanelCount = panels;
        // The selection must be read before setAll replaces the items that hold it.
        Integer keep = selectedPanel();
        panelBox.getItems().setAll(PanelChoices.forCount(panels));
        // A null keep matches only an option whose panel is null, otherwise the first option is
        // chosen.
        selectPanel(keep);
        boolean multi = PanelChoices.isSelectable(panels);
        panelRow.setVisible(multi);
        panelRow.setManaged(multi);
    }

    private Integer selectedPanel() {
        PanelChoices.Option o = panelBox.getValue();
        return o == null ? null : o.panel();
    }

    // Select the option for {@code panel}, falling back to the first when that
    // panel number is no longer offered (e.g. a smaller layout).
    private void selectPanel(Integer panel) {
        for (PanelChoices.Option o : panelBox.getItems()) {
            // Objects.equals lets a null panel number be compared without a null check.
            if (Objects.equals(o.panel(), panel)) {
                panelBox.setValue(o);
                return;
            }
        }
        // With no options offered, the value is left unset and selectedPanel returns null.
        if (!panelBox.getItems().isEmpty()) {
            panelBox.setValue(panelBox.getItems().get(0));
        }
    }

    /** Sends the saved design, with the selected panel, to LanraZo. */
    private void send() {
        String id = host.designId();
        Optional<Path> saved = host.savedPath();
        // This repeats the readiness gate because the button may have been enabled before the
        // state changed.
        if (id == null || saved.isEmpty()) {
            return; // nothing open or not yet saved
        }
        String source = saved.get().toString();
        Integer panel = selectedPanel();
        host.status("Sending to LanraZo …");
        // Disabling right away blocks a second click from starting a parallel send.
        // refreshReadiness in either callback re-enables it.
        button.setDisable(true);
        inFlight(true);
        host.async(() -> client.sendToLanraZo(id, new SendRequest(source, null, panel)), result -> {
            inFlight(false);
            // Both outcomes clear the spinner and recompute readiness before reporting, so the
            // button never stays stuck disabled.
            refreshReadiness();
            showResult(result);
        }, e -> {
            inFlight(false);
            refreshReadiness();
            // An unreachable daemon is reported as a lost connection.
            if (CamErrors.isUnavailable(e)) {
                host.connectionLost();
            }
            host.status(CamErrors.messageFor(e));
        });
    }

    private void inFlight(boolean busy) {
        if (busy) {
            spinner.setPrefSize(16, 16);
            spinner.setMaxSize(16, 16);
            button.setGraphic(spinner);
        } else {
            button.setGraphic(null);
        }
    }

    private void showResult(SendResult result) {
        int panels = result.panels().size();
        // A panel counts as failed when SendSummary judges its validity and issues as failed, and
        // this count drives the title and dialog type.
        int failed = (int) result.panels().stream().filter(p -> SendSummary.failed(p.valid(), p.issues())).count();
        String title = SendSummary.headline(panels, failed);
        String perPanel = result.panels().stream()
                .map(p -> SendSummary.panelLine(p.projectName(), p.valid(), p.issues()))
                .collect(Collectors.joining("\n"));
        // Any failed panel turns the dialog into a warning, and only a clean send is shown as
        // information.
        Alert.AlertType type = failed == 0 ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING;
        Dialogs.showOwnedAlert(stage, type, "Send to LanraZo", title, SendSummary.body(panels, failed, perPanel));
        host.status(title);
    }
}
