package ca.lanrazo.generative.product;

import java.util.List;
import java.util.NavigableMap;
import java.util.ServiceLoader;
import java.util.TreeMap;

/**
 * The {@link Product}s discovered on the classpath via {@link ServiceLoader},
 * keyed and listed by {@code id} in ascending order, so the catalog is stable
 * across runs.
 */
public final class Catalog {

    /**
     * Discovery runs once, when the class initializes; a duplicate id makes class initialization
     * fail, and every later use of Catalog fails too.
     */
    private static final NavigableMap<String, ServiceLoader.Provider<Product>> PROVIDERS = discover();

    private Catalog() {}

    /** The discovered providers, keyed by id — failing fast on collisions. */
    private static NavigableMap<String, ServiceLoader.Provider<Product>> discover() {
        NavigableMap<String, ServiceLoader.Provider<Product>> byId = new TreeMap<>();
        // Each provider is instantiated here just to read its id, and byId instantiates it again
        // on every lookup.
        for (var provider : ServiceLoader.load(Product.class).stream().toList()) {
            var id = provider.get().id();
            // putIfAbsent keeps the first provider and reports a clash, so no product silently
            // replaces another.
            if (byId.putIfAbsent(id, provider) != null) {
                throw new IllegalStateException("duplicate product id: " + id);
            }
        }
        return byId;
    }

    /** Every registered product id, ascending. */
    public static List<String> ids() {
        // A TreeMap gives ascending String order, so "a" sorts before "b", and the returned copy
        // is immutable.
        return List.copyOf(PROVIDERS.navigableKeySet());
    }

    /** Looks up one product through its provider; unknown ids are rejected. */
    public static Product byId(String id) {
        var provider = PROVIDERS.get(id);
        if (provider == null) throw new IllegalArgumentException("unknown product: " + id);
        return provider.get();
    }

    /** Every product, in id order. */
    public static List<Product> all() {
        // Every call builds a fresh instance of each product through its provider.
        return ids().stream().map(Catalog::byId).toList();
    }

    /**
     * Renders the catalog — each product's id, display title, and
     * {@link ca.lanrazo.generative.param.ParamSchema#toJsonSchema() JSON
     * Schema} — as hand-built {@code "\n"}-line-ended JSON, wrapped
     * {@code {"products": [...]}}.
     */
    public static String catalogJson() {
        var ids = ids();
        var json = new StringBuilder(1024).append("{\n  \"products\": [\n");
        for (int i = 0; i < ids.size(); i++) {
            var p = byId(ids.get(i));
            json.append("    {\n")
                    .append("      \"id\": \"").append(escape(p.id())).append("\",\n")
                    .append("      \"title\": \"").append(escape(p.title())).append("\",\n")
                    .append("      \"schema\": ")
                    .append(p.schema().toJsonSchema().strip())
                    .append(i < ids.size() - 1 ? "\n    },\n" : "\n    }\n");
        }
        return json.append("  ]\n}\n").toString();
    }

    /** Backslash first, then quote — same as {@code ParamSchema}. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
