/*
 * Serves as the public entry point for one library file. upsert and upsertBundle turn line items
 * into definition maps, and each write reads the whole file, sets or removes one top-level name
 * and dumps it back in block style, so other entries survive. resolve loads the file through
 * ComponentLibrary with no inline components, expands one name and rebuilds line items from the
 * rows. A bundle is stored as a map holding only an items list of item definitions.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Catalog;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Reads and writes component-library files. */
public final class ComponentLibraryIo {

    private ComponentLibraryIo() {
    }

    public static void upsert(Path file, String name, LineItem component) throws IOException {
        put(file, name, itemDef(component));
    }

    public static void upsertBundle(Path file, String name, List<LineItem> items) throws IOException {
        List<Object> members = new ArrayList<>(items.size());
        for (LineItem item : items) {
            members.add(itemDef(item));
        }
        put(file, name, Map.of("items", members));
    }

    /** Resolves a named component into line items. */
    public static List<LineItem> resolve(Path file, String name) throws IOException {
        // The file's directory is the base both for the library's own paths and for the decals of
        // the rebuilt items.
        Path base = file.toAbsolutePath().getParent();
        ComponentLibrary library = ComponentLibrary.from(null, file.toString(), base);
        List<LineItem> out = new ArrayList<>();
        // The use row has only a name, so quantities come from the definitions, starting at factor
        // 1.
        for (Map<String, Object> row : library.expand(Map.of("use", name))) {
            out.add(new LineItem(Catalog.byId(String.valueOf(row.get("product"))),
                    Params.of(Yamls.asMap(row.get("params"))), Yamls.asInt(row.get("quantity"), 1),
                    DesignIo.decals(row.get("decals"), base, Assets.EMPTY)));
        }
        return out;
    }

    public static List<String> names(Path file) throws IOException {
        return List.copyOf(read(file).keySet());
    }

    public static void remove(Path file, String name) throws IOException {
        Map<String, Object> root = read(file);
        // The file is rewritten only when the name existed, so removing an unknown name leaves it
        // untouched.
        if (root.remove(name) != null) {
            write(file, root);
        }
    }

    private static void put(Path file, String name, Object definition) throws IOException {
        Map<String, Object> root = read(file);
        root.put(name, definition);
        write(file, root);
    }

    private static Map<String, Object> itemDef(LineItem component) {
        Map<String, Object> def = new LinkedHashMap<>();
        def.put("product", component.product().id());
        // A quantity of 1 is omitted because expansion defaults a missing quantity to 1.
        if (component.quantity() != 1) {
            def.put("quantity", component.quantity());
        }
        def.put("params", component.params().toMap());
        if (!component.decals().isEmpty()) {
            def.put("decals", DesignIo.decalRows(component.decals()));
        }
        return def;
    }

    private static Map<String, Object> read(Path file) throws IOException {
        // A missing file reads as an empty library, so the first upsert creates it.
        return Files.exists(file) ? ComponentLibrary.loadLibrary(file) : new LinkedHashMap<>();
    }

    private static void write(Path file, Map<String, Object> root) throws IOException {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists one entry per line, rather than in inline
        // brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file)) {
            new Yaml(options).dump(root, writer);
        }
    }
}
