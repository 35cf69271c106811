package ca.lanrazo.tenon;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Dialog placement helpers. A stage's {@code maximized} flag alone cannot tell
 * whether the window itself still covers the screen, so its size is checked too.
 */
final class Dialogs {

    /** Largest shortfall still treated as "covers the screen". */
    private static final double MAX_SLACK_MM = 4;

    private Dialogs() {}

    /**
     * Show a native file dialog without losing the main window's maximize
     * state. If the stage was maximized but no longer covers its screen once
     * the dialog closes, the flag is dropped and set again from a later pulse.
     */
    static File showPreservingMaximize(Stage stage, Supplier<File> showDialog) {
        // Read before the dialog opens, because a native dialog can drop the maximize flag or
        // shrink the window while it is up.
        boolean wasMaximized = stage.isMaximized();
        File result = showDialog.get();
        if (wasMaximized && !looksMaximized(stage)) {
            // Clearing the flag first makes the later set a real change; setting true on a stage
            // already flagged maximized would do nothing.
            stage.setMaximized(false);
            // Deferred to a later pulse so the re-maximize lands after the dialog's own window
            // changes have settled.
            Platform.runLater(() -> stage.setMaximized(true));
        }
        return result;
    }

    /**
     * Show a modal alert owned by the main window. Once shown, the alert is
     * brought to the front and its OK button takes the focus.
     */
    static void showOwnedAlert(
            Stage owner,
            Alert.AlertType type,
            String title,
            String header,
            String body) {
        var alert = new Alert(type);
        alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(body);
        alert.setOnShown(
                e ->
                        Platform.runLater(
                                () -> {
                                    // Runs in runLater from onShown, so the dialog window already
                                    // exists by the time it is raised and focused.
                                    var window = alert.getDialogPane().getScene().getWindow();
                                    if (window instanceof Stage s) {
                                        s.toFront();
                                    }
                                    // The window needs focus before a control inside it can take
                                    // focus.
                                    window.requestFocus();
                                    // lookupButton returns null when the alert has no OK button,
                                    // as with alert types that show other buttons instead.
                                    Node ok = alert.getDialogPane().lookupButton(ButtonType.OK);
                                    if (ok != null) {
                                        ok.requestFocus();
                                    }
                                }));
        alert.showAndWait();
    }

    /** True when the stage physically fills the visual bounds of its screen. */
    private static boolean looksMaximized(Stage stage) {
        // Width and height are clamped to at least 1 so a zero-sized stage still falls within some
        // screen.
        List<Screen> screens =
                Screen.getScreensForRectangle(
                        stage.getX(),
                        stage.getY(),
                        Math.max(1, stage.getWidth()),
                        Math.max(1, stage.getHeight()));
        // If the stage is on no screen, the primary screen is measured instead.
        Rectangle2D bounds = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        // A stage up to 4 units smaller than the visual bounds still counts. For a 1920-wide area,
        // a width of 1916 passes and 1915 fails.
        return stage.getWidth() >= bounds.getWidth() - MAX_SLACK_MM
                && stage.getHeight() >= bounds.getHeight() - MAX_SLACK_MM;
    }
}
