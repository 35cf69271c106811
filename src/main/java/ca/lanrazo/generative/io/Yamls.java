package ca.lanrazo.generative.io;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads loosely typed YAML nodes (SnakeYAML's maps, lists and scalars) and resolves file references. */
final class Yamls {

    private Yamls() {
    }

    /** A fresh, modifiable copy of a mapping node with string keys; an absent node is an empty mapping. */
    static Map<String, Object> asMap(Object node) {
        // LinkedHashMap keeps the document's key order.
        Map<String, Object> out = new LinkedHashMap<>();
        if (node == null) {
            return out;
        }
        if (!(node instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("expected a YAML mapping, got: " + node);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Non-string keys become text, so a key 1 reads as "1". Two keys that print the same
            // collapse into one, and the later one wins.
            out.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return out;
    }

    /** A fresh, modifiable copy of a sequence node; an absent node is an empty list. */
    static List<Object> asList(Object node) {
        if (node == null) {
            return new ArrayList<>();
        }
        if (!(node instanceof List<?> list)) {
            throw new IllegalArgumentException("expected a YAML list, got: " + node);
        }
        // The copy is shallow: nested maps and lists are still the parsed nodes.
        return new ArrayList<>(list);
    }

    /** A whole number node, or {@code fallback} when it is absent or not a number. */
    static int asInt(Object node, int fallback) {
        Integer value = asIntOrNull(node);
        return value == null ? fallback : value;
    }

    /** A whole number node (a fractional one is truncated), or null when it is absent or not a number. */
    static Integer asIntOrNull(Object node) {
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Numeric text such as
        // "3" is not a Number and gives null.
        return node instanceof Number n ? Integer.valueOf(n.intValue()) : null;
    }

    /** A node that is one string or a list of them, as a list; an absent node gives none. */
    static List<String> stringList(Object node) {
        List<String> out = new ArrayList<>();
        if (node instanceof List<?> list) {
            for (Object o : list) {
                // A null element becomes the text "null".
                out.add(String.valueOf(o));
            }
        } else if (node != null) {
            out.add(String.valueOf(node));
        }
        return out;
    }

    /** The file {@code ref} names, relative to {@code base} unless it is absolute. */
    static Path resolveRef(String ref, Path base) {
        Path path = Path.of(ref);
        // With no base, a relative path stays relative to the working directory. normalize() folds
        // "." and ".." segments.
        return base == null || path.isAbsolute() ? path : base.resolve(path).normalize();
    }

    /**
     * A file path as text, resolved against {@code base}. Empty text, absolute paths and
     * {@code data:} URIs are returned as they are.
     */
    static String resolvePath(String value, Path base) {
        // data: URIs carry their content inline, so they are never joined to base. Absolute paths
        // are left alone by resolveRef.
        if (value == null || value.isEmpty() || base == null || value.startsWith("data:")) {
            return value;
        }
        return resolveRef(value, base).toString();
    }
}
