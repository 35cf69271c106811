package ca.lanrazo.tenon;

import ca.lanrazo.tenon.ui.RecentFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The Open Recent menu: the user's recent project files, persisted to
 * {@link RecentStore}. It owns that state — the list, the (de)serialization,
 * dropping a vanished file, and rebuilding its own items — so the App only
 * forwards file events and acts when the user picks a path.
 */
final class RecentMenu {

    private final Menu menu = new Menu("Open Recent");
    private final Consumer<Path> onOpen;
    private RecentFiles recent = RecentFiles.empty();

    RecentMenu(Consumer<Path> onOpen) {
        this.onOpen = onOpen;
    }

    Menu menu() {
        return menu;
    }

    /** Load the persisted list (dropping entries whose file is gone) and build the items. */
    void load() {
        Path store = RecentStore.path();
        try {
            if (Files.exists(store)) {
                // Entries whose file no longer exists are dropped at load time, not when picked.
                recent = RecentFiles.parse(DesignIo.read(store)).filter(Files::exists);
            }
        } catch (UncheckedIOException ignored) {
            // no usable recents — start empty
        }
        // The menu is rebuilt even when the store is missing or unreadable, so it always shows at
        // least the placeholder.
        rebuild();
    }

    /** Promote {@code path} to the most-recent entry, persist, and rebuild. */
    void remember(Path path) {
        recent = recent.promote(path);
        persist();
        rebuild();
    }

    /** Drop {@code path} from the list, persist, and rebuild. */
    void drop(Path path) {
        recent = recent.remove(path);
        persist();
        rebuild();
    }

    private void clear() {
        recent = RecentFiles.empty();
        persist();
        rebuild();
    }

    private void rebuild() {
        menu.getItems().clear();
        // The placeholder is disabled so picking it does nothing.
        if (recent.isEmpty()) {
            MenuItem none = new MenuItem("No recent files");
            none.setDisable(true);
            menu.getItems().add(none);
            return;
        }
        for (Path path : recent.paths()) {
            Path name = path.getFileName();
            // getFileName returns null for a root path, so the full path is shown instead.
            MenuItem item = new MenuItem(name != null ? name.toString() : path.toString());
            // Each item captures its own path, so the handler opens that entry regardless of later
            // list changes.
            item.setOnAction(e -> onOpen.accept(path));
            menu.getItems().add(item);
        }
        MenuItem clear = new MenuItem("Clear Recent");
        clear.setOnAction(e -> clear());
        menu.getItems().addAll(new SeparatorMenuItem(), clear);
    }

    private void persist() {
        try {
            Path store = RecentStore.path();
            Path parent = store.getParent();
            if (parent != null) {
                // The store's directory is created before the first write so saving works on a
                // fresh install.
                Files.createDirectories(parent);
            }
            // Write failures are swallowed, leaving the in-memory list and menu updated but
            // unsaved.
            DesignIo.write(store, recent.toText());
        } catch (IOException | UncheckedIOException ignored) {
            // best-effort: a lost recents list must never break opening/saving
        }
    }
}
