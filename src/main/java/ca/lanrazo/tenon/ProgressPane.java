package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.event.DesignProgressEvent;
import ca.lanrazo.tenon.client.DesignListener;
import ca.lanrazo.tenon.client.DesignSubscription;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.ui.ProgressSummary;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * The progress bar for daemon-side work, driven by the design's event stream.
 * Follows the open design, self-hides after a quiet stretch, and re-subscribes
 * when a different design becomes active. If the stream can't open, only a
 * status message is shown.
 */
final class ProgressPane {

    // How long a quiet bar lingers before hiding.
    private static final Duration IDLE_CLEAR = Duration.millis(600);

    private final TenonClient client;
    private final AppContext host;
    private final Label label = new Label();
    private final ProgressBar bar = new ProgressBar(0);
    /**
     * The label and bar live in one box, so showing or hiding the box covers both.
     */
    private final HBox box = new HBox(6, label, bar);
    private final PauseTransition idle = new PauseTransition(IDLE_CLEAR);

    private DesignSubscription subscription;
    private String followedId;

    ProgressPane(TenonClient client, AppContext host) {
        this.client = client;
        this.host = host;
        bar.setPrefWidth(120);
        box.setAlignment(Pos.CENTER_LEFT);
        idle.setOnFinished(done -> hide());
        // The bar starts hidden and appears only when the first progress event arrives.
        hide();
    }

    Node view() {
        return box;
    }

    /**
     * Point the bar at this design — no-op when it is already followed. Opens a
     * subscription off the UI thread and closes the previous one.
     */
    void follow(String id) {
        if (id == null || id.equals(followedId)) {
            return;
        }
        // The id is recorded before the subscription opens, so a repeated follow of the same id is
        // ignored even while opening is still in progress or after it failed.
        followedId = id;
        DesignSubscription previous = subscription;
        host.async(() -> {
            if (previous != null) {
                // The old stream is closed on the worker, before the new one opens.
                previous.close();
            }
            // The new subscription is stored only by the success callback. On failure, the field
            // keeps the previous, already closed, subscription.
            return client.subscribe(id, new Receiver());
        }, s -> {
            if (!id.equals(followedId)) {
                s.close();
                return;
            }
            if (subscription != null && subscription != previous) {
                subscription.close();
            }
            subscription = s;
        }, e -> host.status("Progress stream unavailable: " + e.getMessage()));
    }

    /** Cancel the stream at shutdown. */
    void close() {
        if (subscription != null) {
            subscription.close();
        }
    }

    // Runs on the FX thread: paint the new frame and restart the idle countdown.
    private void show(DesignProgressEvent e) {
        label.setText(ProgressSummary.line(e.stage(), e.done(), e.total()));
        bar.setProgress(ProgressSummary.fraction(e.done(), e.total()));
        box.setVisible(true);
        box.setManaged(true);
        // Every event restarts the 600 ms countdown, so the bar hides 600 ms after the last event.
        idle.playFromStart();
    }

    private void hide() {
        box.setVisible(false);
        // Unmanaged nodes take no layout space, so the toolbar closes the gap while the bar is
        // hidden.
        box.setManaged(false);
        label.setText("");
    }

    // Hands each progress event over to the FX thread.
    private final class Receiver implements DesignListener {
        @Override
        public void onDesignProgress(DesignProgressEvent event) {
            // Events may arrive on a stream thread. Posting to the FX thread keeps all label, bar
            // and timer access there.
            Platform.runLater(() -> show(event));
        }
    }
}
