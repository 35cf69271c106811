package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A tool library loaded from a file.
 *
 * <p>Pure in-memory CRUD over tools. File I/O is delegated to
 * {@link LibraryLoader}.
 *
 * @see LibraryLoader
 * @see Tool
 */
public class ToolLibrary {

    /**
     * Keyed by tool id and insertion-ordered, so a later tool with the same id replaces the
     * earlier one but keeps its position.
     */
    private final Map<UUID, Tool> tools;
    /**
     * Null until a file is loaded or save(Path) is called; save() depends on it.
     */
    private Path file;

    /** Creates an empty, file-less library. */
    public ToolLibrary() {
        this.tools = new LinkedHashMap<>();
    }

    /**
     * Creates a library and loads tools from the specified file.
     *
     * @param file the path to load from
     * @throws IOException if an I/O error occurs
     */
    public ToolLibrary(Path file) throws IOException {
        this.tools = new LinkedHashMap<>();
        this.file = file;
        // Duplicate ids in the file collapse to the last tool read.
        for (Tool tool : LibraryLoader.loadTools(file)) {
            tools.put(tool.getId(), tool);
        }
    }

    /**
     * Returns the file path this library was loaded from or last saved to.
     *
     * @return the file path
     */
    public Path getFile() {
        return file;
    }

    /**
     * Adds a tool to this library.
     *
     * @param tool the tool to add
     */
    public void addTool(Tool tool) {
        tools.put(tool.getId(), tool);
    }

    /**
     * Removes a tool by ID.
     *
     * @param toolId the tool's UUID
     * @return true if the tool was present
     */
    public boolean removeTool(UUID toolId) {
        return tools.remove(toolId) != null;
    }

    /**
     * Returns a tool by ID, or null if not found.
     *
     * @param toolId the tool's UUID
     * @return the tool
     */
    public Tool getTool(UUID toolId) {
        return tools.get(toolId);
    }

    /**
     * Returns all tools in the library.
     *
     * @return unmodifiable view of the tools
     */
    public Collection<Tool> getTools() {
        // Live view: it reflects later adds and removes, and iterating it while the library
        // changes fails.
        return Collections.unmodifiableCollection(tools.values());
    }

    /**
     * Returns all tools in the library.
     *
     * @return unmodifiable copy of the tools
     */
    public java.util.List<Tool> getToolList() {
        // Snapshot copy, unaffected by later changes to the library.
        return Collections.unmodifiableList(new ArrayList<>(tools.values()));
    }

    /**
     * Returns the number of tools in this library.
     *
     * @return the tool count
     */
    public int size() {
        return tools.size();
    }

    /**
     * Finds a tool preset by UUID across all tools in this library.
     *
     * @param presetId the preset's UUID
     * @return the matching preset, or null if not found
     */
    @Nullable
    public ToolPreset findPreset(UUID presetId) {
        // Linear scan over every preset of every tool; the first match in tool insertion order
        // wins.
        for (Tool tool : tools.values()) {
            for (ToolPreset preset : tool.getPresets()) {
                if (preset.getId().equals(presetId)) {
                    return preset;
                }
            }
        }
        return null;
    }

    /**
     * Saves all tools to the specified file.
     *
     * @param file the path to save to
     * @throws IOException if an I/O error occurs
     */
    public void save(Path file) throws IOException {
        // The path is recorded before writing, so a failed save still changes what save() targets
        // next.
        this.file = file;
        LibraryLoader.saveTools(new ArrayList<>(tools.values()), file);
    }

    /**
     * Saves all tools to the current file. Equivalent to {@code save(this.file)}.
     *
     * @throws IOException           if an I/O error occurs
     * @throws IllegalStateException if no file was set (use {@link #save(Path)} first)
     */
    public void save() throws IOException {
        if (file == null)
            throw new IllegalStateException("No file set — use save(Path) first");
        save(file);
    }

    /**
     * Loads tools from a file at the given path and returns a new library.
     *
     * @param file the path to load from
     * @return the loaded library
     * @throws IOException if an I/O error occurs
     */
    public static ToolLibrary load(Path file) throws IOException {
        return new ToolLibrary(file);
    }
}
