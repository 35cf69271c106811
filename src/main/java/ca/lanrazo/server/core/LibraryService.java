package ca.lanrazo.server.core;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.persistence.library.LibraryStore;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

/**
 * Server-side adapter over {@link LibraryStore} carrying the library's
 * read / write concurrency policy.
 *
 * <p><b>Concurrency.</b> All writes are serialized behind
 * {@link #writeLock}; reads don't take the lock.</p>
 *
 * <p><b>Failure shape.</b> The store's checked
 * {@link java.sql.SQLException} is translated to the unchecked
 * {@link LibraryException} at this boundary, with the cause preserved.</p>
 */
public final class LibraryService implements AutoCloseable {

    private final LibraryStore store;
    /**
     * Writes are serialized only against each other; a read may run during a write and sees
     * whatever the store returns then.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Open or create the library at {@code dbFile} and apply the shipped
     * defaults.
     *
     * @throws LibraryException if the library can't be opened or the
     *                          defaults can't be applied.
     */
    public LibraryService(File dbFile) {
        try {
            this.store = new LibraryStore(dbFile);
            // Applied on every open, so defaults are reapplied to an existing library each time.
            this.store.applyDefaults();
        } catch (SQLException e) {
            // If applyDefaults fails the opened store is not closed here.
            throw new LibraryException("open library failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            store.close();
        } catch (SQLException e) {
            throw new LibraryException("close failed: " + e.getMessage(), e);
        }
    }

    // ---- materials ----

    public List<Material> listMaterials() {
        return wrapRead(store::loadAllMaterials);
    }

    public @Nullable Material getMaterial(UUID id) {
        return wrapRead(() -> store.loadMaterial(id));
    }

    public void saveMaterial(Material material) {
        wrapWrite(() -> store.saveMaterial(material));
    }

    public void deleteMaterial(UUID id) {
        wrapWrite(() -> store.deleteMaterial(id));
    }

    // ---- tools ----

    public List<Tool> listTools() {
        return wrapRead(store::loadAllTools);
    }

    public @Nullable Tool getTool(UUID id) {
        return wrapRead(() -> store.loadTool(id));
    }

    public void saveTool(Tool tool) {
        wrapWrite(() -> store.saveTool(tool));
    }

    public void deleteTool(UUID id) {
        wrapWrite(() -> store.deleteTool(id));
    }

    // ---- presets ----

    public @Nullable BaseToolPreset getPreset(UUID id) {
        return wrapRead(() -> store.loadPreset(id));
    }

    public List<BaseToolPreset> listPresetsForTool(UUID toolId) {
        return wrapRead(() -> store.loadPresetsForTool(toolId));
    }

    public void savePreset(ToolPreset preset) {
        wrapWrite(() -> store.savePreset(preset));
    }

    public void deletePreset(UUID id) {
        wrapWrite(() -> store.deletePreset(id));
    }

    // ---- machines ----

    public List<BaseMachine> listMachines() {
        return wrapRead(store::loadAllMachines);
    }

    public @Nullable BaseMachine getMachine(UUID id) {
        return wrapRead(() -> store.loadMachine(id));
    }

    public void saveMachine(BaseMachine machine) {
        wrapWrite(() -> store.saveMachine(machine));
    }

    public void deleteMachine(UUID id) {
        wrapWrite(() -> store.deleteMachine(id));
    }

    // ---- "Reset to default" helpers ----

    /**
     * @return {@code true} when {@code (entityType, id)} is one of the
     *     library's shipped defaults.
     */
    public boolean isDefault(String entityType, UUID id) {
        return wrapRead(() -> store.isDefault(entityType, id));
    }

    /**
     * @return {@code true} when the stored entity has been modified by the
     *     user.
     */
    public boolean isUserModified(String entityType, UUID id) {
        return wrapRead(() -> store.isUserModified(entityType, id));
    }

    public void resetToDefault(String entityType, UUID id) {
        wrapWrite(() -> store.resetToDefault(entityType, id));
    }

    // ---- internal helpers ----

    private <T> T wrapRead(SqlSupplier<T> action) {
        try {
            return action.get();
        } catch (SQLException e) {
            throw new LibraryException("read failed: " + e.getMessage(), e);
        }
    }

    private void wrapWrite(SqlAction action) {
        writeLock.lock();
        // The lock is taken before the try so unlock runs only when lock succeeded.
        try {
            action.run();
        } catch (SQLException e) {
            // Only SQLException is wrapped; other runtime exceptions from the store pass through
            // unchanged, and the lock is still released.
            throw new LibraryException("write failed: " + e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Function types that allow the checked SQLException, which the java.util.function types
     * cannot throw.
     */
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }

    private interface SqlAction {
        void run() throws SQLException;
    }

    /**
     * Unchecked wrapper for the library's checked
     * {@link SQLException}, carrying the original cause.
     */
    public static final class LibraryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public LibraryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
