package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.SizingReport;
import ca.lanrazo.tenon.api.TabPoint;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.cam.MachinePlan;
import ca.lanrazo.tenon.ui.preview.SheetGeometry;
import ca.lanrazo.tenon.ui.preview.SheetParser;
import ca.lanrazo.tenon.ui.preview.SheetView;
import ca.lanrazo.tenon.ui.preview.SizingSummary;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * The sheet view plus its sizing line: re-rendered on a debounce as the sketch
 * changes, at the board size, with the sizing summary beneath. Owns the
 * last-rendered design id so switching designs resets the view.
 */
final class PreviewPane {

    // Coalesces a burst of sketch edits into one render.
    private static final Duration DEBOUNCE = Duration.millis(120);

    /** App state the preview renders against and writes its result back into. */
    interface Hooks extends AppContext {
        MachinePlan machinePlan();

        boolean tabsEnabled();

        double boardWidth();

        double boardLength();

        void panelCountChanged(int panels);
    }

    /** Everything one render needs, fetched off the UI thread. */
    private record Preview(SheetGeometry geometry, SizingReport sizing, List<TabPoint> tabs) {}

    private final TenonClient client;
    private final Hooks host;
    private final SheetView sheetView = new SheetView();
    private final Label sizingLabel = new Label();
    private final PauseTransition debounce = new PauseTransition(DEBOUNCE);

    /** Fired after every successful render. */
    private Runnable onRendered = () -> {
    };

    private String lastDesignId;

    PreviewPane(TenonClient client, Hooks host) {
        this.client = client;
        this.host = host;
        // Each finished quiet period triggers one refresh, so a burst of refreshDebounced calls
        // produces a single render 120 ms after the last call.
        debounce.setOnFinished(done -> refresh());
    }

    void setOnRendered(Runnable onRendered) {
        // A null listener is replaced by a no-op so apply can always call run without checking.
        this.onRendered = onRendered == null ? () -> {
        } : onRendered;
    }

    SheetView view() {
        return sheetView;
    }

    void setSheetClickListener(SheetView.SheetPointListener listener) {
        sheetView.setOnSheetPoint(listener);
    }

    Label sizingLabel() {
        return sizingLabel;
    }

    /** Debounced render request, restarting the quiet-period countdown. */
    void refreshDebounced() {
        // Restarting rather than resuming means edits arriving less than 120 ms apart keep pushing
        // the render back until they stop.
        debounce.playFromStart();
    }

    /** Re-render the current sketch now, off the UI thread. */
    void refresh() {
        String id = host.designId();
        // With no design open there is nothing to render, and the view keeps whatever it last
        // showed.
        if (id == null) {
            return;
        }
        // A different design replaces the one on display; the view is UI
        // state, so the reset happens here, not in the worker.
        if (!id.equals(lastDesignId)) {
            sheetView.resetView();
            lastDesignId = id;
        }
        // The load runs on a worker and apply runs only on success. A failure changes just the
        // status line, leaving the view and sizing label as they were.
        host.async(() -> load(id), p -> {
            if (id.equals(host.designId())) {
                apply(p);
            }
        }, error -> host.status("Error: " + error.getMessage()));
    }

    // Off the UI thread: parse the sheet and fetch the sizing report and tabs.
    private Preview load(String id) {
        SheetGeometry geometry = SheetParser.parse(client.sheet(id));
        SizingReport sizing = client.sizing(id);
        // When tabs are disabled, the daemon is not asked and an empty list is passed, so the view
        // draws no tabs.
        List<TabPoint> tabs = host.tabsEnabled() ? client.tabs(id) : List.of();
        return new Preview(geometry, sizing, tabs);
    }

    // On the UI thread: paint the preview and report whether every part fits.
    private void apply(Preview p) {
        sheetView.show(p.geometry(), host.machinePlan(), host.boardWidth(), host.boardLength(), p.tabs());
        // The panel count is read after show because it reflects the geometry just painted.
        host.panelCountChanged(sheetView.panelCount());
        SizingReport s = p.sizing();
        String summary = SizingSummary.line(s.parts(), s.pieces());
        if (s.fits()) {
            // Clearing the style undoes the red overflow styling left by an earlier render that
            // did not fit.
            sizingLabel.setStyle("");
            sizingLabel.setText(summary);
            host.status("Ready.");
        } else {
            sizingLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-weight: bold;");
            sizingLabel.setText(summary + SizingSummary.overflow(s.unplaced()));
            host.status("Some pieces don't fit — enlarge the board or reduce quantities.");
        }
        // This runs only after a successful render, never when the load fails.
        onRendered.run();
    }
}
