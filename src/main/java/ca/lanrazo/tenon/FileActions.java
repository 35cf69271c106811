package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.client.TenonException;
import ca.lanrazo.tenon.ui.cam.CamErrors;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * The file verbs: open, save / save as, new, and export. They share which file a
 * later save writes to, tracked in {@link #savedPath}, which is why they are one
 * controller.
 *
 * <p>Daemon calls run through {@code host.async}; the dialogs and widget reads
 * happen on the calling thread.
 */
final class FileActions {

    /** What the controller reads from, and the few things it causes, that have to stay in the shell. */
    interface Hooks extends AppContext {
        /**
         * Host callbacks are invoked from the async success handlers.
         */
        void markClean();

        void resetSelection();

        void refreshReadiness();

        void remember(Path file);

        void drop(Path file);
    }

    private final TenonClient client;
    private final Hooks host;

    /** "SVG + instructions…" — exports the job to a folder. */
    private final Button exportButton = new Button("SVG + instructions…");

    private final CheckBox includeStepBox = new CheckBox("Include 3D files (STL + STEP)");

    /** File a later Save writes to; empty until opened or "Save As"-ed. */
    private Optional<Path> savedPath = Optional.empty();

    FileActions(TenonClient client, Hooks host) {
        this.client = client;
        this.host = host;
        exportButton.setOnAction(e -> exportJob());
        includeStepBox.setTooltip(new Tooltip(
                "Also write 3D files for each item that has a 3D model (boxes, trays, "
                        + "drawers…): the assembled and exploded meshes (STL) and the exact B-rep "
                        + "(STEP), plus a STEP solid per part. Flat products add nothing."));
    }

    Button exportButton() {
        return exportButton;
    }

    CheckBox includeStepCheckbox() {
        return includeStepBox;
    }

    Optional<Path> savedPath() {
        return savedPath;
    }

    // ── Export ────────────────────────────────────────────────────────────────

    private void exportJob() {
        // With no design open there is nothing to export, so the button silently does nothing.
        String id = host.designId();
        if (id == null) {
            return;
        }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Export job to folder");
        File dir =
                Dialogs.showPreservingMaximize(host.stage(), () -> chooser.showDialog(host.stage()));
        if (dir == null) {
            return;
        }
        // The button stays disabled until the call succeeds or fails, which prevents overlapping
        // exports; both handlers re-enable it.
        exportButton.setDisable(true);
        // The checkbox is read now, so changing it during the export does not affect this run.
        boolean includeStep = includeStepBox.isSelected();
        host.async(
                () -> client.exportToFolder(id, dir.toString(), includeStep).files().size(),
                n -> {
                    exportButton.setDisable(false);
                    host.status("Exported " + n + " files to " + dir.getName());
                },
                e -> {
                    exportButton.setDisable(false);
                    host.status(CamErrors.messageFor(e));
                });
    }

    // ── Save / open / new ─────────────────────────────────────────────────────

    /** Save to the known file, or prompt once if this design has never been saved. */
    void save() {
        if (host.designId() == null) {
            return;
        }
        if (savedPath.isEmpty()) {
            saveAs();
        } else {
            saveTo(savedPath.get());
        }
    }

    /** Prompt for a file and make it the target for later saves. */
    void saveAs() {
        if (host.designId() == null) {
            return;
        }
        File file = chooseSave("cutlist.tenon");
        if (file != null) {
            // ensureTenonExtension adjusts the chosen name's extension before saving, even if the
            // legacy YAML filter was picked.
            saveTo(DesignFilePaths.ensureTenonExtension(file.toPath()));
        }
    }

    private void saveTo(Path file) {
        // Read when the save starts, so the write targets the design that was current when Save
        // was chosen.
        String id = host.designId();
        host.async(
                () -> {
                    client.saveDesign(id, file.toString());
                    return file.getFileName().toString();
                },
                name -> {
                    // savedPath changes only after a successful write, so a failed Save As keeps
                    // the old target.
                    savedPath = Optional.of(file);
                    host.markClean();
                    host.refreshReadiness();
                    host.remember(file);
                    host.status("Saved " + name);
                },
                e -> host.status(CamErrors.messageFor(e)));
    }

    /** Start a new, empty design. Nothing is prompted to save first. */
    void newDesign() {
        // Captured before the async call, because applyDesign replaces the current id afterwards.
        String previous = host.designId();
        host.status("New design …");
        host.async(
                () -> {
                    DesignView view = client.createDesign();
                    // Discard the one it replaces, so it does not linger in the daemon.
                    closeQuietly(previous);
                    return view;
                },
                view -> {
                    savedPath = Optional.empty();
                    host.resetSelection();
                    host.applyDesign(view);
                    host.markClean();
                },
                e -> host.status(CamErrors.messageFor(e)));
    }

    /** Prompt for a file and open it, retiring the design it replaces. */
    void openDesign() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Tenon design", "*.tenon", "*.tenon.yaml", "*.yaml"));
        File file =
                Dialogs.showPreservingMaximize(host.stage(), () -> chooser.showOpenDialog(host.stage()));
        if (file != null) {
            open(file.toPath());
        }
    }

    /**
     * Open a design file, retiring the design it replaces. The opened file becomes
     * the target of a later save.
     */
    void open(Path file) {
        String previous = host.designId();
        host.status("Opening " + file.getFileName() + " …");
        host.async(
                () -> {
                    DesignView view = client.loadDesign(file.toString());
                    // Closed only after a successful load, so a failed open leaves the current
                    // design in place.
                    closeQuietly(previous);
                    return view;
                },
                view -> {
                    savedPath = Optional.of(file);
                    host.applyDesign(view);
                    host.markClean();
                    host.remember(file);
                },
                e -> {
                    // Name the file that failed, and forget it.
                    host.status("Couldn't open " + file.getFileName() + ": " + e.getMessage());
                    // drop is called for any load failure, including ones that leave the file
                    // intact.
                    host.drop(file);
                });
    }

    /** The OS save dialog; {@code null} when the user cancels. */
    private File chooseSave(String initialName) {
        FileChooser chooser = new FileChooser();
        chooser.setInitialFileName(initialName);
        chooser.getExtensionFilters()
                .addAll(
                        new FileChooser.ExtensionFilter("Tenon design", "*.tenon"),
                        new FileChooser.ExtensionFilter(
                                "Tenon design (legacy YAML)", "*.tenon.yaml", "*.yaml"));
        return Dialogs.showPreservingMaximize(
                host.stage(), () -> chooser.showSaveDialog(host.stage()));
    }

    /** Dispose of a replaced design, ignoring any failure to do so. */
    private void closeQuietly(String id) {
        // Null means nothing was open.
        if (id == null) {
            return;
        }
        try {
            // Only TenonException is swallowed; any other runtime failure still fails the
            // surrounding async call.
            client.closeDesign(id);
        } catch (TenonException ignored) {
        }
    }
}
