package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.tools.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Loads and saves tool and machine definitions from YAML files.
 */
public final class LibraryLoader {

    /**
     * Holds only static methods and is never instantiated.
     */
    private LibraryLoader() {}

    // --- Tools ---

    /** Load tool definitions from a YAML file. */
    public static List<Tool> loadTools(Path file) throws IOException {
        // The reader is closed here, while the stream and reader overloads leave closing to the
        // caller.
        try (var reader = Files.newBufferedReader(file)) {
            return loadTools(reader);
        }
    }

    /** Load tool definitions from a YAML input stream. */
    public static List<Tool> loadTools(InputStream inputStream) {
        var doc = load(inputStream);
        return ToolYaml.parseTools(doc);
    }

    /** Load tool definitions from a YAML reader. */
    public static List<Tool> loadTools(Reader reader) {
        var doc = load(reader);
        return ToolYaml.parseTools(doc);
    }

    /** Save tool definitions to a YAML file. */
    public static void saveTools(List<Tool> tools, Path file) throws IOException {
        ToolYamlWriter.saveTools(tools, file);
    }

    // --- Machines ---

    /** Load machine definitions from a YAML file. */
    public static List<BaseMachine> loadMachines(Path file) throws IOException {
        try (var reader = Files.newBufferedReader(file)) {
            return loadMachines(reader);
        }
    }

    /** Load machine definitions from a YAML input stream. */
    public static List<BaseMachine> loadMachines(InputStream inputStream) {
        var doc = load(inputStream);
        return MachineYaml.parseMachines(doc);
    }

    /** Load machine definitions from a YAML reader. */
    public static List<BaseMachine> loadMachines(Reader reader) {
        var doc = load(reader);
        return MachineYaml.parseMachines(doc);
    }

    /** Save machine definitions to a YAML file. */
    public static void saveMachines(List<BaseMachine> machines, Path file) throws IOException {
        MachineYaml.saveMachines(machines, file);
    }

    // --- Internal helpers ---

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(InputStream inputStream) {
        // SafeConstructor builds only standard YAML types such as maps, lists and scalars, never
        // arbitrary classes.
        var yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        // The document root must be a mapping, otherwise the cast throws ClassCastException. An
        // empty document loads as null.
        return (Map<String, Object>) yaml.load(inputStream);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(Reader reader) {
        var yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        return (Map<String, Object>) yaml.load(reader);
    }
}
