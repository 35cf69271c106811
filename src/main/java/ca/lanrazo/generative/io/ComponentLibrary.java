/*
 * Merges component definitions from library files and the design's inline block by name, resolving
 * their file paths against each definition's own directory when loaded, then expands a use row
 * into concrete product rows. A definition with items is a bundle whose members are expanded in
 * turn, and a member's use reference nests another component. A set of names being visited rejects
 * cycles, and quantities multiply down the nesting. Params and decals from an outer use are merged
 * into every row it produces, with outer params overriding inner ones.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.product.Catalog;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A prepared view over one or more component-library files plus the design's inline components. */
final class ComponentLibrary {

    /**
     * A name defined again later replaces the earlier definition, so the last library listed wins,
     * and inline entries win over all libraries.
     */
    private final Map<String, Map<String, Object>> byName;
    /** The directory each definition's file paths are relative to. */
    private final Map<String, Path> baseByName;

    private ComponentLibrary(Map<String, Map<String, Object>> byName, Map<String, Path> baseByName) {
        this.byName = byName;
        this.baseByName = baseByName;
    }

    static ComponentLibrary from(Object inlineNode, Object librariesNode, Path jobBase) throws IOException {
        Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
        Map<String, Path> baseByName = new LinkedHashMap<>();
        for (String ref : Yamls.stringList(librariesNode)) {
            Path libFile = Yamls.resolveRef(ref, jobBase);
            // Relative paths inside a library resolve beside the library file, not beside the
            // design.
            Path libBase = libFile.toAbsolutePath().getParent();
            for (Map.Entry<String, Object> entry : loadLibrary(libFile).entrySet()) {
                byName.put(entry.getKey(), prepared(entry.getValue(), libBase));
                baseByName.put(entry.getKey(), libBase);
            }
        }
        // Inline entries in the design override same-named library entries.
        for (Map.Entry<String, Object> entry : Yamls.asMap(inlineNode).entrySet()) {
            byName.put(entry.getKey(), prepared(entry.getValue(), jobBase));
            baseByName.put(entry.getKey(), jobBase);
        }
        return new ComponentLibrary(byName, baseByName);
    }

    /** Expands one cart/list entry ({@code use}) into one or more full product rows. */
    List<Map<String, Object>> expand(Map<String, Object> useRow) {
        // Expansion starts at factor 1 with a fresh visiting set, and the row's own quantity, when
        // present, is the explicit quantity.
        return expandUse(String.valueOf(useRow.get("use")), Yamls.asMap(useRow.get("params")),
                Yamls.asList(useRow.get("decals")), Yamls.asIntOrNull(useRow.get("quantity")), 1, new LinkedHashSet<>());
    }

    private List<Map<String, Object>> expandUse(String name, Map<String, Object> extraParams, List<Object> extraDecals,
                                                Integer explicitQty, int factor, Set<String> visiting) {
        Map<String, Object> def = byName.get(name);
        if (def == null) {
            throw new IllegalArgumentException("unknown component: " + name);
        }
        // visiting holds the names on the current nesting path, so A using B that uses A fails
        // here.
        if (!visiting.add(name)) {
            throw new IllegalArgumentException("component reference cycle through: " + name);
        }
        List<Map<String, Object>> rows = def.containsKey("items")
                ? expandBundle(def, baseByName.get(name), extraParams, extraDecals, explicitQty, factor, visiting)
                : List.of(expandItem(def, extraParams, extraDecals, explicitQty, factor));
        // The name is removed on the way out, so one component may appear in several sibling
        // members without counting as a cycle.
        visiting.remove(name);
        return rows;
    }

    private Map<String, Object> expandItem(Map<String, Object> def, Map<String, Object> extraParams,
                                           List<Object> extraDecals, Integer explicitQty, int factor) {
        Object product = def.get("product");
        if (product == null) {
            throw new IllegalArgumentException("component item is missing a product");
        }
        // A quantity given by the caller replaces the definition's quantity, which defaults to 1.
        int base = explicitQty != null ? explicitQty : Yamls.asInt(def.get("quantity"), 1);
        Map<String, Object> params = Yamls.asMap(def.get("params"));
        // Caller params override same-named definition params, and caller decals are appended
        // after the definition's decals.
        params.putAll(extraParams);
        List<Object> decals = Yamls.asList(def.get("decals"));
        decals.addAll(extraDecals);
        // For example, a definition quantity of 2 reached with factor 3 gives 6. A product of zero
        // or less becomes 1.
        return fullRow(product, Math.max(1, base * factor), params, decals);
    }

    private List<Map<String, Object>> expandBundle(Map<String, Object> def, Path base, Map<String, Object> extraParams,
                                                   List<Object> extraDecals, Integer explicitQty, int factor,
                                                   Set<String> visiting) {
        // A bundle's explicit quantity multiplies its members rather than becoming a row quantity.
        // For example, a use with quantity 2 at factor 1 gives childFactor 2, and a member with
        // quantity 3 then yields 6. A quantity of 0 counts as 1.
        int childFactor = factor * (explicitQty != null ? Math.max(1, explicitQty) : 1);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object member : Yamls.asList(def.get("items"))) {
            // Every member receives the same outer params and decals.
            out.addAll(expandMember(Yamls.asMap(member), base, extraParams, extraDecals, childFactor, visiting));
        }
        return out;
    }

    private List<Map<String, Object>> expandMember(Map<String, Object> member, Path base, Map<String, Object> extraParams,
                                                   List<Object> extraDecals, int factor, Set<String> visiting) {
        Map<String, Object> params = Yamls.asMap(member.get("params"));
        params.putAll(extraParams);
        List<Object> decals = Yamls.asList(member.get("decals"));
        decals.addAll(extraDecals);
        if (member.containsKey("use")) {
            // A nested use takes the member's quantity as its explicit quantity, along with the
            // merged params and decals.
            List<Map<String, Object>> rows = expandUse(String.valueOf(member.get("use")), params, decals,
                    Yamls.asIntOrNull(member.get("quantity")), factor, visiting);
            // Which of the member's own params are files depends on the product each row came out
            // as, so they resolve against the bundle's directory only now; params from the use
            // override them and resolve against their own file.
            for (Map<String, Object> row : rows) {
                Map<String, Object> own = Yamls.asMap(member.get("params"));
                // Keys the outer use supplied are dropped, so its values, already resolved against
                // their own file, are not overwritten.
                own.keySet().removeAll(extraParams.keySet());
                DesignIo.resolveFilePaths(Catalog.byId(String.valueOf(row.get("product"))), own, base, Assets.EMPTY);
                Map<String, Object> rowParams = Yamls.asMap(row.get("params"));
                // The resolved values replace the unresolved copies the row received through
                // params.
                rowParams.putAll(own);
                row.put("params", rowParams);
            }
            return rows;
        }
        Object product = member.get("product");
        if (product == null) {
            throw new IllegalArgumentException("bundle member needs a product or a use reference");
        }
        // A plain product member's quantity defaults to 1 and is scaled by the bundle factor, with
        // a floor of 1.
        return List.of(fullRow(product, Math.max(1, Yamls.asInt(member.get("quantity"), 1) * factor), params, decals));
    }

    private static Map<String, Object> fullRow(Object product, int quantity, Map<String, Object> params,
                                               List<Object> decals) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("product", product);
        row.put("quantity", quantity);
        row.put("params", params);
        // The decals key is written only when there is at least one decal.
        if (!decals.isEmpty()) {
            row.put("decals", decals);
        }
        return row;
    }

    static Map<String, Object> loadLibrary(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            // SafeConstructor builds only plain YAML types such as maps, lists and scalars, and a
            // parse error is rethrown as an IOException naming the file.
            return Yamls.asMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader));
        } catch (YAMLException e) {
            throw new IOException("invalid YAML library: " + file, e);
        }
    }

    /**
     * Paths are resolved once at load, relative to the file that defines them, so expansion later
     * needs a base only for the params of use members.
     */
    private static Map<String, Object> prepared(Object defNode, Path base) {
        Map<String, Object> def = Yamls.asMap(defNode);
        if (def.containsKey("items")) {
            List<Object> members = new ArrayList<>();
            for (Object member : Yamls.asList(def.get("items"))) {
                Map<String, Object> row = Yamls.asMap(member);
                // A use member's decals resolve here like a product member's; its params wait for
                // the product the use expands to (see expandMember).
                resolveRowFiles(row, base);
                members.add(row);
            }
            def.put("items", members);
        } else {
            // A plain definition is resolved like a single row.
            resolveRowFiles(def, base);
        }
        return def;
    }

    private static void resolveRowFiles(Map<String, Object> row, Path base) {
        Object product = row.get("product");
        // Which params are files depends on the product's schema, so params are resolved only for
        // rows that name a product.
        if (product != null) {
            Map<String, Object> params = Yamls.asMap(row.get("params"));
            DesignIo.resolveFilePaths(Catalog.byId(String.valueOf(product)), params, base, Assets.EMPTY);
            row.put("params", params);
        }
        if (row.get("decals") instanceof List<?> decals) {
            List<Object> out = new ArrayList<>(decals.size());
            for (Object element : decals) {
                out.add(resolveDecalFiles(Yamls.asMap(element), base));
            }
            row.put("decals", out);
        }
    }

    private static Map<String, Object> resolveDecalFiles(Map<String, Object> decal, Path base) {
        Object kindNode = decal.get("kind");
        // A missing kind becomes "" rather than "null", so it matches neither svg nor filledtext
        // and the payload and font pass through unchanged.
        String kind = kindNode == null ? "" : String.valueOf(kindNode);
        if (decal.get("payload") instanceof String payload) {
            // Assets.EMPTY is passed, so an asset reference in a library payload throws "unknown
            // asset".
            decal.put("payload", AssetRefs.svgPayload(kind, payload, base, Assets.EMPTY));
        }
        if (decal.get("font") instanceof String font && !font.isEmpty()) {
            decal.put("font", AssetRefs.decalFont(kind, font, base, Assets.EMPTY));
        }
        return decal;
    }
}
