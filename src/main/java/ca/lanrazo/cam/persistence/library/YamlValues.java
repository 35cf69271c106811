package ca.lanrazo.cam.persistence.library;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Typed reads from, and writes to, the plain maps a YAML document loads into. A required key
 * that is missing throws {@link IllegalArgumentException} naming the key; numbers are accepted
 * in any numeric form and also as numeric strings.
 */
final class YamlValues {

    private YamlValues() {}

    static String getString(Map<String, Object> map, String key) {
        // Any scalar becomes text, e.g. 12 becomes "12". The result is never null because of
        // require.
        return String.valueOf(require(map, key));
    }

    static String getStringOrDefault(Map<String, Object> map, String key, String defaultValue) {
        Object v = map.get(key);
        // A key mapped to null counts as absent and gives the default.
        return v != null ? String.valueOf(v) : defaultValue;
    }

    static UUID getUUID(Map<String, Object> map, String key) {
        // Malformed text makes UUID.fromString throw IllegalArgumentException, which does not name
        // the key.
        return UUID.fromString(getString(map, key));
    }

    static double getDouble(Map<String, Object> map, String key) {
        return toDouble(key, require(map, key));
    }

    static double getDouble(Map<String, Object> map, String key, double defaultValue) {
        Object v = map.get(key);
        return v != null ? toDouble(key, v) : defaultValue;
    }

    @Nullable
    static Double getDoubleOrNull(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v != null ? toDouble(key, v) : null;
    }

    static int getInt(Map<String, Object> map, String key) {
        // The cast truncates toward zero, e.g. 2.9 gives 2 and "-1.5" gives -1. Values beyond the
        // int range clamp to its ends, and NaN gives 0.
        return (int) toDouble(key, require(map, key));
    }

    static int getInt(Map<String, Object> map, String key, int defaultValue) {
        Object v = map.get(key);
        return v != null ? (int) toDouble(key, v) : defaultValue;
    }

    static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object v = map.get(key);
        return v != null ? toBoolean(v) : defaultValue;
    }

    /** Runs the setter only when the key is present with a value. */
    static void optDouble(Map<String, Object> map, String key, Consumer<Double> setter) {
        Object v = map.get(key);
        if (v != null) setter.accept(toDouble(key, v));
    }

    static void optInt(Map<String, Object> map, String key, Consumer<Integer> setter) {
        Object v = map.get(key);
        if (v != null) setter.accept((int) toDouble(key, v));
    }

    static void optString(Map<String, Object> map, String key, Consumer<String> setter) {
        Object v = map.get(key);
        if (v != null) setter.accept(String.valueOf(v));
    }

    /** Runs the setter when the key is present; a key present with no value gives the default. */
    static void optBool(Map<String, Object> map, String key, boolean defaultValue, Consumer<Boolean> setter) {
        // Unlike the other readers, this one tells absent apart from present-but-null, e.g.
        // "flag:" with no value gives the default.
        if (!map.containsKey(key)) return;
        Object v = map.get(key);
        setter.accept(v != null ? toBoolean(v) : defaultValue);
    }

    /** Puts the value unless it is null. */
    static void putIfPresent(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) map.put(key, value);
    }

    /** Puts the value only when it is greater than zero. */
    static void putIfPositive(Map<String, Object> map, String key, double value) {
        // Zero, negative values and NaN are all left out, because NaN > 0 is false.
        if (value > 0) map.put(key, value);
    }

    /** Writes the map as a block-style YAML document, replacing the file. */
    static void writeYaml(Map<String, Object> root, Path file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Path parent = file.toAbsolutePath().getParent();
        // Creates any missing parent directories first.
        if (parent != null) Files.createDirectories(parent);
        // The default open options truncate an existing file, and the text is written as UTF-8.
        try (Writer writer = Files.newBufferedWriter(file)) {
            new Yaml(options).dump(root, writer);
        }
    }

    private static Object require(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // A key present with a null value counts as missing.
        if (v == null) throw new IllegalArgumentException("Missing required key: " + key);
        return v;
    }

    private static double toDouble(String key, Object v) {
        // Any Number is accepted, including Integer, Long and BigDecimal.
        if (v instanceof Number n) return n.doubleValue();
        try {
            // Trimmed so that " 1.5 " parses. Double.parseDouble also accepts "NaN", "Infinity"
            // and exponents like "1e3".
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Key '" + key + "' is not a number: " + v, e);
        }
    }

    private static boolean toBoolean(Object v) {
        // Only "true" in any letter case gives true. Other text, such as "yes" or "1", gives
        // false.
        return v instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(v).trim());
    }
}
