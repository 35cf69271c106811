package ca.lanrazo.generative.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable set of named parameter values, in insertion order — what a
 * product's {@link ParamSchema} describes and its build reads.
 *
 * <p>Values are kept as given (numbers, strings, lists); the typed getters
 * convert on read and fall back to the caller's default when a key is absent.
 * Two value sets are equal when they hold equal values under the same keys.
 */
public final class Params {

    /**
     * One instance serves every empty set; sharing works because its map cannot change.
     */
    private static final Params EMPTY = new Params(Map.of());

    private final Map<String, Object> values;

    private Params(Map<String, ?> values) {
        // Copied once, so a later change to the caller's map cannot reach a built product.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The values of {@code values}; {@code null} or empty gives the empty set. Null values are dropped. */
    public static Params of(Map<String, ?> values) {
        // A null map is treated as empty instead of throwing.
        if (values == null || values.isEmpty()) {
            return EMPTY;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        // Dropping nulls makes a key mapped to null read as absent, both to the getters and to
        // equals.
        values.forEach((k, v) -> {
            if (v != null) {
                copy.put(k, v);
            }
        });
        return new Params(copy);
    }

    /** A builder for a value set. */
    public static Builder builder() {
        return new Builder();
    }

    /** This set with every value of {@code top} laid over it: {@code top} wins key by key. */
    public Params overlay(Params top) {
        // A key that top overrides keeps its place in this set's order; keys new to top are
        // appended after.
        Map<String, Object> merged = new LinkedHashMap<>(values);
        // top never holds nulls, so the merge cannot bring one back.
        merged.putAll(top.values);
        return new Params(merged);
    }

    /** The values as a fresh, modifiable map in insertion order. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    /** The number under {@code key}; numeric text is parsed. */
    public double getDouble(String key, double fallback) {
        Object v = values.get(key);
        if (v == null) {
            return fallback;
        }
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        // Trimming lets " 12.5 " parse. Text such as "true" reaches parseDouble and throws
        // NumberFormatException.
        String s = String.valueOf(v).trim();
        // Blank text counts as absent; any other non-number is an invalid value.
        return s.isEmpty() ? fallback : Double.parseDouble(s);
    }

    /** The number under {@code key}, rounded to the nearest whole number. */
    public int getInt(String key, int fallback) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. A present blank value
        // still yields the fallback.
        return values.containsKey(key) ? (int) Math.round(getDouble(key, fallback)) : fallback;
    }

    /** The value under {@code key} as a string (choice values, flags). */
    public String getString(String key, String fallback) {
        Object v = values.get(key);
        return v == null ? fallback : String.valueOf(v);
    }

    /**
     * The value under {@code key} as free text: a whole number reads without a decimal part, so
     * {@code ORDER_NO: 42} stays {@code "42"} whichever number type it was stored as.
     */
    public String getText(String key, String fallback) {
        Object v = values.get(key);
        if (v == null) {
            return fallback;
        }
        // Only floating types are checked, so 42.0 reads "42" and 42.5 stays "42.5". NaN fails d
        // == rint(d) and prints as "NaN".
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return Long.toString((long) d);
            }
        }
        return String.valueOf(v);
    }

    /** The list of whole numbers under {@code key}; a comma-separated text is split. */
    public List<Integer> getIntList(String key, List<Integer> fallback) {
        Object v = values.get(key);
        if (v == null) {
            return fallback;
        }
        List<Integer> out = new ArrayList<>();
        for (Object e : elements(v)) {
            // Each element is rounded, so "1.6" gives 2. Text that is not a number throws
            // NumberFormatException.
            out.add(e instanceof Number n ? (int) Math.round(n.doubleValue())
                    : (int) Math.round(Double.parseDouble(String.valueOf(e).trim())));
        }
        return List.copyOf(out);
    }

    /** The list of strings under {@code key}; a comma-separated text is split. */
    public List<String> getStringList(String key, List<String> fallback) {
        Object v = values.get(key);
        if (v == null) {
            return fallback;
        }
        List<String> out = new ArrayList<>();
        for (Object e : elements(v)) {
            // A list value keeps its blank and null elements, as "" and "null"; only comma text
            // drops blanks.
            out.add(String.valueOf(e).trim());
        }
        return List.copyOf(out);
    }

    /** A list value's elements, or a text's comma-separated non-blank pieces. */
    private static List<?> elements(Object v) {
        if (v instanceof List<?> list) {
            return list;
        }
        List<String> out = new ArrayList<>();
        // For example, "a,,b ," gives [a, b]: empty and blank pieces are skipped, and the rest are
        // trimmed.
        for (String piece : String.valueOf(v).split(",")) {
            if (!piece.isBlank()) {
                out.add(piece.trim());
            }
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores insertion order and compares values with equals, so 1 and 1.0 under
        // the same key differ.
        return o instanceof Params other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        // Hashing the same map keeps hashCode consistent with equals.
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return "Params" + values;
    }

    /** Collects values one key at a time; a later value for a key replaces the earlier one. */
    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder() {}

        /** Sets {@code key} to {@code value}. */
        public Builder set(String key, Object value) {
            // A null value is accepted here but dropped by build.
            values.put(key, value);
            return this;
        }

        /** The value set built so far. */
        public Params build() {
            // of() copies the map, so later set calls do not change a set already built.
            return Params.of(values);
        }
    }
}
