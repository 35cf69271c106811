package ca.lanrazo.generative.io;

import ca.lanrazo.generative.Design;
import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.LegacyBranding;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.param.TextParam;
import ca.lanrazo.generative.product.Catalog;
import ca.lanrazo.generative.product.Product;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes a {@link Design} as YAML (SnakeYAML), through {@link DesignCompression}.
 *
 * <p>The first document is the head mapping: {@code stock:}, a default {@code product:}, a
 * {@code defaults:} block layered under every item's params (its {@code decals:} entry is a list of
 * decal templates), {@code items:}, a {@code data:} file, {@code components:}/{@code libraries:},
 * {@code include:} files, a manual {@code layout:} and embedded {@code assets:}. Item rows are
 * gathered in this order: the head's {@code items:}, then the {@code data:} file's items, then
 * documents 2..N (each a bare list or an {@code items:} mapping); the {@code include:} files' items
 * follow. Any other top-level key is kept verbatim through a load/save round trip via
 * {@link #extras}.
 */
public final class DesignIo {

    /** Top-level keys this loader interprets; every other key is preserved verbatim in {@link #extras}. */
    private static final Set<String> RESERVED = Set.of(
            "stock", "product", "defaults", "items", "data", "components", "libraries", "include", "layout", "assets");

    /** Keys that make a mapping item self-contained rather than a bare map of params. */
    private static final Set<String> ITEM_KEYS = Set.of("product", "quantity", "params", "decals");

    private DesignIo() {}

    /** Reads the design; {@code product:}, {@code defaults:} and the drawing directory apply where present. */
    public static Design load(Path file) throws IOException {
        Path base = file.toAbsolutePath().getParent();
        List<Object> docs = readDocs(file);
        // An empty file has no documents, so it loads as an empty head: product "plate", no stock,
        // defaults or items.
        Map<String, Object> head = docs.isEmpty() ? Map.of() : mapping(docs.get(0), "the design");
        String defaultProduct = string(head.get("product"), "plate");
        Map<String, Object> defaults = mapping(head.getOrDefault("defaults", Map.of()), "defaults");
        // Decal templates under defaults: apply to every item instead of being merged as a param.
        Object tmpl = defaults.remove("decals");
        // A decals: value under defaults that is not a list is ignored rather than rejected.
        List<?> decalTemplates = tmpl instanceof List<?> list ? list : List.of();
        Params stock = Params.of(mapping(head.getOrDefault("stock", Map.of()), "stock"));
        Assets assets = Assets.read(head.get("assets"));

        // Gather item rows in a fixed order: the head mapping's inline items:, then data:, then docs 2+.
        List<Object> rows = new ArrayList<>();
        if (head.containsKey("items")) {
            rows.addAll(sequence(head.get("items")));
        }
        // An empty data: string, or a non-string value, reads no data file; the path resolves
        // against the design's directory, not the working directory.
        if (head.get("data") instanceof String dataRef && !dataRef.isEmpty()) {
            for (Object doc : readDocs(base.resolve(dataRef))) {
                collectItems(doc, rows);
            }
        }
        // Document 0 is the head mapping, so only documents 1..N-1 contribute rows here; a later
        // document that is neither a list nor an items: mapping is skipped silently.
        for (int i = 1; i < docs.size(); i++) {
            collectItems(docs.get(i), rows);
        }
        // Components and libraries this design knows by name, then every row: an expansion or a row.
        ComponentLibrary library = ComponentLibrary.from(head.get("components"), head.get("libraries"), base);
        List<LineItem> items = resolveItems(rows, library, head.get("include"), defaultProduct,
                defaults, decalTemplates, stock, base, assets);

        // Extras are taken from the head only; unknown keys in later documents or the data file
        // are not kept.
        return new Design(stock, items, LayoutIo.read(head.get("layout")), extras(head));
    }

    /** Resolves rows to items. A row naming {@code use:} expands against {@code library} to one or more
     *  items; any other row is one item. The {@code include:} files' items are appended after those. */
    private static List<LineItem> resolveItems(List<Object> rows, ComponentLibrary library, Object includeNode,
            String defaultProduct, Map<String, Object> defaults, List<?> decalTemplates, Params stock,
            Path base, Assets assets) throws IOException {
        List<LineItem> items = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // Every row must be a mapping, whether it came from the head, the data file or a later
            // document.
            Map<String, Object> map = mapping(row, "an item");
            if (map.containsKey("use")) {
                for (Map<String, Object> concrete : library.expand(map)) {
                    items.add(lineItem(concrete, defaultProduct, defaults, decalTemplates, stock, base, assets));
                }
            } else {
                items.add(lineItem(map, defaultProduct, defaults, decalTemplates, stock, base, assets));
            }
        }
        // Each include is loaded as a full design with its own stock, defaults and product, and
        // its items are appended as they are. A file that includes itself, directly or through
        // another include, recurses without end.
        for (String ref : Yamls.stringList(includeNode)) {
            for (LineItem included : load(Yamls.resolveRef(ref, base)).items()) {
                items.add(included);
            }
        }
        return items;
    }

    /** Writes the design as explicit YAML; extras are written back untouched. */
    public static void save(Path file, Design design) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("stock", design.stock().toMap());
        // Embed the drawings this design points at under assets:. A design with no drawings gains no
        // assets block.
        AssetCollector collector = new AssetCollector();
        List<Map<String, Object>> items = new ArrayList<>(design.items().size());
        for (LineItem it : design.items()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("product", it.product().id());
            row.put("quantity", it.quantity());
            Map<String, Object> vals = new LinkedHashMap<>(it.params().toMap());
            AssetEmbedding.embedParams(it.product(), vals, collector);
            row.put("params", vals);
            if (!it.decals().isEmpty()) {
                List<Map<String, Object>> decalRows = decalRows(it.decals());
                AssetEmbedding.embed(decalRows, collector);
                row.put("decals", decalRows);
            }
            items.add(row);
        }
        root.put("items", items);
        if (!design.layout().isEmpty()) {
            root.put("layout", LayoutIo.write(design.layout()));
        }
        // Extras go in after items and layout, so an extras key would overwrite them, but extras
        // never hold reserved keys when they come from load.
        root.putAll(design.extras());
        // Assets go last, once every item's params and decals have registered their drawings with
        // the collector.
        if (!collector.isEmpty()) {
            root.put("assets", collector.toYaml());
        }
        DumperOptions opts = new DumperOptions();
        // Block style writes nested maps and lists one entry per line instead of inline braces.
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new OutputStreamWriter(DesignCompression.write(file), StandardCharsets.UTF_8)) {
            new Yaml(opts).dump(root, out);
        }
    }

    /** Parses every YAML document in the file into a generic node. */
    private static List<Object> readDocs(Path file) throws IOException {
        List<Object> docs = new ArrayList<>();
        try (Reader in = new InputStreamReader(DesignCompression.read(file), StandardCharsets.UTF_8)) {
            // SafeConstructor builds only plain maps, lists and scalars, so a document tag cannot
            // instantiate arbitrary classes.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            for (Object doc : yaml.loadAll(in)) {
                docs.add(doc);
            }
        } catch (YAMLException e) {
            throw new IOException("invalid YAML: " + file, e);
        }
        return docs;
    }

    /** Appends the item rows of one document, accepting both the wrapped and bare list forms. */
    private static void collectItems(Object doc, List<Object> rows) {
        if (doc instanceof List<?> list) {
            rows.addAll(list);
        } else if (doc instanceof Map<?, ?> map && map.get("items") instanceof List<?> nested) {
            rows.addAll(nested);
        }
    }

    /** Builds a {@link LineItem} from an element row, layering {@code defaults} under the row's params. */
    private static LineItem lineItem(Map<String, Object> row, String defaultProduct, Map<String, Object> defaults,
            List<?> decalTemplates, Params stock, Path base, Assets assets) {
        // A bare {param: value} map is a shorthand row of params for the default product. Only a row
        // with an item key carries its own product, quantity, params and decals.
        boolean mapping = ITEM_KEYS.stream().anyMatch(row::containsKey);
        // Any one of product, quantity, params or decals marks the row as explicit; a row with
        // only quantity still takes the default product.
        String productId = mapping ? string(row.get("product"), defaultProduct) : defaultProduct;
        Product product = Catalog.byId(productId);
        // Quantities below 1, including 0 and negatives, become 1; a fractional number is
        // truncated first, so 2.9 gives 2.
        int quantity = mapping && row.get("quantity") instanceof Number n ? Math.max(1, n.intValue()) : 1;
        Map<String, Object> own = mapping ? mapping(row.getOrDefault("params", Map.of()), "params") : row;
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        // Row params override defaults key by key; for example defaults {T: 5, W: 40} with row {W:
        // 60} merges to {T: 5, W: 60}.
        merged.putAll(own);
        // File parameters are paths relative to this design file; resolve them, or map them to
        // embedded assets, here.
        resolveFilePaths(product, merged, base, assets);
        // Template decals come first, then the row's own; legacy branding params are migrated to decals
        // and then stripped.
        List<Decal> itemDecals = new ArrayList<>(templatedDecals(decalTemplates, merged, base, assets));
        itemDecals.addAll(decals(row.get("decals"), base, assets));
        if (LegacyBranding.present(merged)) {
            // Resolve each migrated decal relative to the design's directory, same as an explicit decals: row.
            for (Decal migrated : LegacyBranding.toDecals(product, merged, stock.getDouble("T", 5))) {
                itemDecals.add(migrated.withPayload(Yamls.resolvePath(migrated.payload(), base)));
            }
            // Stripping happens after migration, so the legacy params are read once and never
            // saved as params again.
            LegacyBranding.strip(merged);
        }
        return new LineItem(product, Params.of(merged), quantity, itemDecals);
    }

    /** Builds decals from the templates, substituting the item's {@code {param}} values into each
     *  template's {@code font:}, {@code part:} and {@code block:}. */
    private static List<Decal> templatedDecals(List<?> templates, Map<String, Object> params, Path base, Assets assets) {
        if (templates.isEmpty()) {
            return List.of();
        }
        List<Object> rows = new ArrayList<>(templates.size());
        for (Object template : templates) {
            // The template is copied so that substitutions for one item do not leak into the
            // shared template or later items.
            Map<String, Object> row = new LinkedHashMap<>(mapping(template, "a decal template"));
            for (String key : List.of("font", "part", "block")) {
                if (row.get(key) instanceof String text) {
                    row.put(key, expand(text, params));
                }
            }
            rows.add(row);
        }
        return decals(rows, base, assets);
    }

    /** Substitutes {@code {name}} tokens with the matching param value (empty when absent). */
    private static final Pattern PLACEHOLDER = Pattern.compile("(?<!\\{)\\{([A-Za-z0-9_]+)\\}(?!\\})");

    private static String expand(String template, Map<String, Object> params) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder(template.length());
        while (m.find()) {
            Object v = params.get(m.group(1));
            // quoteReplacement keeps a value containing $ or a backslash from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Parses a {@code decals:} list (relative payloads resolved against the design directory). */
    static List<Decal> decals(Object node, Path base, Assets assets) {
        if (node == null) {
            return List.of();
        }
        if (!(node instanceof List<?> list)) {
            throw new IllegalArgumentException("\"decals\" must be a YAML list");
        }
        List<Decal> out = new ArrayList<>(list.size());
        for (Object o : list) {
            Map<String, Object> m = mapping(o, "a decal");
            // Missing fields fall back to empty strings and zero numbers rather than failing.
            String kind = string(m.get("kind"), "");
            String payload = string(m.get("payload"), "");
            Decal decal = new Decal(
                    string(m.get("part"), ""),
                    kind,
                    AssetRefs.svgPayload(kind, payload, base, assets),
                    number(m.get("x")), number(m.get("y")),
                    number(m.get("width")), number(m.get("height")),
                    (int) Math.round(number(m.get("quarterTurns"))),
                    string(m.get("block"), ""),
                    AssetRefs.decalFont(kind, string(m.get("font"), ""), base, assets))
                    .withFrame(DecalFrameRows.read(m));
            out.add(decal);
        }
        return out;
    }

    /** The {@code decals:} rows for a list of decals, as read back by {@link #decals}. */
    static List<Map<String, Object>> decalRows(List<Decal> decals) {
        List<Map<String, Object>> out = new ArrayList<>(decals.size());
        for (Decal d : decals) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("part", d.part());
            m.put("kind", d.kind());
            m.put("payload", d.payload());
            m.put("x", d.x());
            m.put("y", d.y());
            m.put("width", d.width());
            m.put("height", d.height());
            m.put("quarterTurns", d.quarterTurns());
            m.put("block", d.block());
            // An empty font is left out so the row reads back with the same empty default.
            if (!d.font().isEmpty()) {
                m.put("font", d.font());
            }
            DecalFrameRows.write(m, d.frame());
            out.add(m);
        }
        return out;
    }

    private static double number(Object node) {
        return node instanceof Number n ? n.doubleValue() : 0.0;
    }

    /** Resolves every file-widget text parameter's path against the design file's directory, into place.
     *  Only parameters declared with the {@code file} widget are touched; other text is left as is.
     *  With a {@code null} {@code base} the paths are left exactly as written. */
    static void resolveFilePaths(Product product, Map<String, Object> params, Path base, Assets assets) {
        // Paths stay as written when there is no base, which is the case for a design file at a
        // filesystem root.
        if (base == null) {
            return;
        }
        for (ParamSpec spec : product.schema().specs()) {
            if (spec instanceof TextParam tp && "file".equals(tp.widget())) {
                Object node = params.get(tp.name());
                // Empty strings are left empty rather than resolved to the directory itself.
                if (node instanceof String s && !s.isEmpty()) {
                    params.put(tp.name(), AssetRefs.fileParam(s, base, assets));
                }
            }
        }
    }

    /** Top-level keys this loader does not interpret, kept verbatim. */
    private static Map<String, Object> extras(Map<String, Object> doc) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            if (!RESERVED.contains(entry.getKey())) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /** Requires a YAML mapping. Keys become strings, null values are dropped and booleans become
     *  {@code "yes"}/{@code "no"}; other values are kept as they are. */
    private static Map<String, Object> mapping(Object node, String where) {
        if (node instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    if (value instanceof Boolean b) {
                        // Booleans are turned into text so that YAML's yes/true forms become the
                        // one string form the params expect.
                        value = b ? "yes" : "no";
                    }
                    out.put(String.valueOf(entry.getKey()), value);
                }
            }
            return out;
        }
        throw new IllegalArgumentException(where + " must be a YAML mapping");
    }

    /** Requires a YAML sequence for the {@code items:} body. */
    private static List<?> sequence(Object node) {
        if (node instanceof List<?> list) {
            return list;
        }
        throw new IllegalArgumentException("\"items\" must be a YAML list");
    }

    private static String string(Object node, String fallback) {
        // Any scalar is kept as its text, so product: 12 names the product "12".
        return node == null ? fallback : String.valueOf(node);
    }
}
