/*
 * Holds a design's assets block, keyed by the text after "asset:", and turns references back into
 * the strings the rest of the code uses.
 */
package ca.lanrazo.generative.io;

import java.util.LinkedHashMap;
import java.util.Map;

final class Assets {

    static final String REF_PREFIX = "asset:";
    static final String FONT_PREFIX = "data:font/ttf;base64,";

    /**
     * EMPTY has no entries, so materializing any reference through it throws "unknown asset".
     */
    static final Assets EMPTY = new Assets(Map.of());

    private final Map<String, Map<String, Object>> byKey;

    private Assets(Map<String, Map<String, Object>> byKey) {
        this.byKey = byKey;
    }

    /** Reads the design's top-level {@code assets:} block; absent means no inline assets. */
    static Assets read(Object node) {
        Map<String, Object> raw = Yamls.asMap(node);
        // An empty block shares EMPTY instead of creating a new instance.
        if (raw.isEmpty()) {
            return EMPTY;
        }
        Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            byKey.put(entry.getKey(), Yamls.asMap(entry.getValue()));
        }
        return new Assets(byKey);
    }

    static boolean isRef(String value) {
        return value.startsWith(REF_PREFIX);
    }

    /** The run-time form of an {@code asset:<key>} reference. */
    String materialize(String ref) {
        // For "asset:sha256-…" the lookup key is "sha256-…", which is the same form AssetCollector
        // uses as its keys.
        String key = ref.substring(REF_PREFIX.length());
        Map<String, Object> entry = byKey.get(key);
        if (entry == null) {
            throw new IllegalArgumentException("unknown asset: " + key);
        }
        String type = String.valueOf(entry.getOrDefault("type", ""));
        String data = String.valueOf(entry.getOrDefault("data", ""));
        // Svg data comes back as is, and font data gets FONT_PREFIX put back in front. A missing
        // type becomes "" and falls to the default branch, which throws.
        return switch (type) {
            case "svg" -> data;
            case "font" -> FONT_PREFIX + data;
            default -> throw new IllegalArgumentException("unknown asset type: " + type);
        };
    }
}
