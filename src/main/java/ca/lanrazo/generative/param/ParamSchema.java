package ca.lanrazo.generative.param;

import java.util.List;
import java.util.Locale;

/**
 * Ordered, self-documenting schema for a generator — the shape a form
 * renders. Carries enough to build a form with no hardcoded knowledge
 * of any particular generator: type (derived from the {@link ParamSpec}
 * subtype), range, default, {@code options} + parallel {@code optionLabels} for
 * choice/string-list controls, display grouping, stable ordering, and a human
 * {@code description}.
 */
public final class ParamSchema {

    private final List<ParamSpec> specs;

    public ParamSchema(List<ParamSpec> specs) {
        // Copied so toJsonSchema's x-order, which is the list position, stays fixed after
        // construction.
        this.specs = List.copyOf(specs);
    }

    public List<ParamSpec> specs() { return specs; }

    /** A value set holding each parameter's default, in declaration order. */
    public Params defaults() {
        var b = Params.builder();
        // Later names overwrite earlier ones if the builder keeps one value per key, so duplicate
        // names keep only the last default.
        for (var s : specs) b.set(s.name(), s.defaultValue());
        return b.build();
    }

    /**
     * Validates {@code params} against this schema — every {@link NumberParam}
     * value must lie within {@code [min, max]}, every {@link ChoiceParam} value
     * must appear in its {@code options}, every {@link StringListParam} element
     * must appear in its {@code options}, and every {@link IntListParam} element
     * must lie within {@code [min, max]} — throwing
     * {@link IllegalArgumentException} on violation. Absent values fall back to
     * the spec's default. {@link TextParam}s are not checked.
     */
    public void validate(Params params) {
        for (var s : specs) {
            // ParamSpec is sealed, so this switch covers every case; a new subtype will not
            // compile until it gets its own case here.
            switch (s) {
                case NumberParam n -> validateNumber(n, params);
                case ChoiceParam c -> validateChoice(c, params);
                case IntListParam int64 -> validateIntList(int64, params);
                case StringListParam l -> validateStringList(l, params);
                case TextParam ignored -> { /* free text — no closed set to enforce */ }
            }
        }
    }

    private static void validateNumber(NumberParam n, Params params) {
        // A missing value is checked as the default, which the NumberParam constructor has already
        // range-checked, so only values that are present can fail.
        double v = params.getDouble(n.name(), n.defaultNumber());
        if (v < n.min() || v > n.max()) {
            throw new IllegalArgumentException(
                    n.name() + " = " + v + " is outside [" + n.min() + ", " + n.max() + "]");
        }
    }

    private static void validateChoice(ChoiceParam c, Params params) {
        var value = params.getString(c.name(), c.defaultOption());
        if (!c.options().contains(value)) {
            throw new IllegalArgumentException(
                    c.name() + " = '" + value + "' is not one of " + c.options());
        }
    }

    private static void validateIntList(IntListParam int64, Params params) {
        // Each element is unboxed to int here, so a null element would throw before the bounds
        // check.
        for (int v : params.getIntList(int64.name(), int64.defaultList())) {
            if (v < int64.min() || v > int64.max()) {
                throw new IllegalArgumentException(int64.name() + " element " + v
                        + " is outside [" + int64.min() + ", " + int64.max() + "]");
            }
        }
    }

    private static void validateStringList(StringListParam l, Params params) {
        // An empty list passes; repeated elements pass as long as each one is an option.
        for (var v : params.getStringList(l.name(), l.defaultList())) {
            if (!l.options().contains(v)) {
                throw new IllegalArgumentException(
                        l.name() + " element '" + v + "' is not one of " + l.options());
            }
        }
    }

    /**
     * Renders this schema as a JSON Schema document (hand-built text,
     * {@code "\n"} line endings). Choice/enum params emit both the standard
     * {@code enum} keyword and the {@code x-enumLabels} extension mapping
     * value &rarr; human label. All other display metadata uses
     * {@code x-}-prefixed extension keywords: {@code x-group}, {@code x-label},
     * and {@code x-order} (the spec's position in this schema).
     */
    public String toJsonSchema() {
        // The text is assembled by hand, so names and all string fields must go through escape;
        // names are written unescaped here.
        var json = new StringBuilder(512).append("{\n")
                .append("  \"type\": \"object\",\n")
                .append("  \"properties\": {\n");
        for (int i = 0; i < specs.size(); i++) {
            var s = specs.get(i);
            json.append("    \"").append(s.name()).append("\": ")
                    .append(property(s, i))
                    .append(i < specs.size() - 1 ? ",\n" : "\n");
        }
        json.append("  }\n}\n");
        return json.toString();
    }

    /**
     * One property object: {@code type}, then the variant's constraints
     * ({@code default},{@code minimum/maximum}, {@code enum}/{@code
     * x-enumLabels}, {@code items}), then {@code description} and the
     * {@code x-group}/{@code x-label}/{@code x-order} display metadata.
     */
    private static String property(ParamSpec spec, int order) {
        // Locale.ROOT keeps %d free of locale digit grouping. Decimal numbers go in as strings
        // from num, which are locale-independent anyway.
        return switch (spec) {
            // The numbers are left unquoted so they are emitted as JSON numbers rather than
            // strings.
            case NumberParam n -> String.format(Locale.ROOT,
                    "{\"type\": \"number\", \"default\": %s, \"minimum\": %s, \"maximum\": %s, "
                            + "\"description\": \"%s\", \"x-group\": \"%s\", \"x-label\": \"%s\", \"x-order\": %d}",
                    num(n.defaultNumber()), num(n.min()), num(n.max()),
                    escape(n.description()), escape(n.group()), escape(n.label()), order);
            case ChoiceParam c -> String.format(Locale.ROOT,
                    "{\"type\": \"string\", \"default\": \"%s\", \"enum\": [%s], \"x-enumLabels\": {%s}, "
                            + "\"description\": \"%s\", \"x-group\": \"%s\", \"x-label\": \"%s\", \"x-order\": %d}",
                    escape(c.defaultOption()), options(c.options()),
                    enumLabels(c.options(), c.optionLabels()),
                    escape(c.description()), escape(c.group()), escape(c.label()), order);
            case TextParam t -> String.format(Locale.ROOT,
                    "{\"type\": \"string\", \"default\": \"%s\", \"description\": \"%s\", "
                            + "\"x-group\": \"%s\", \"x-label\": \"%s\", \"x-widget\": \"%s\", "
                            + "\"x-order\": %d}",
                    escape(t.defaultText()), escape(t.description()),
                    escape(t.group()), escape(t.label()), escape(t.widget()), order);
            // The bounds are ints and use %d, unlike NumberParam, whose doubles go through num.
            case IntListParam int64 -> String.format(Locale.ROOT,
                    "{\"type\": \"array\", \"items\": {\"type\": \"integer\", "
                            + "\"minimum\": %d, \"maximum\": %d}, "
                            + "\"default\": [%s], \"description\": \"%s\", "
                            + "\"x-group\": \"%s\", \"x-label\": \"%s\", \"x-order\": %d}",
                    int64.min(), int64.max(), ints(int64.defaultList()),
                    escape(int64.description()), escape(int64.group()), escape(int64.label()), order);
            // x-enumLabels sits beside items, not inside it, as in the ChoiceParam shape.
            case StringListParam l -> String.format(Locale.ROOT,
                    "{\"type\": \"array\", \"items\": {\"type\": \"string\", \"enum\": [%s]}, "
                            + "\"x-enumLabels\": {%s}, \"default\": [%s], \"description\": \"%s\", "
                            + "\"x-group\": \"%s\", \"x-label\": \"%s\", \"x-order\": %d}",
                    options(l.options()), enumLabels(l.options(), l.optionLabels()),
                    strings(l.defaultList()), escape(l.description()),
                    escape(l.group()), escape(l.label()), order);
        };
    }

    /** {@code "a", "b", "c"} — string members for a JSON array literal. */
    private static String strings(List<String> members) {
        var s = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            // No separator before the first member, so a list of one gives "a" and an empty list
            // gives an empty array.
            s.append(i == 0 ? "" : ", ").append('"').append(escape(members.get(i))).append('"');
        }
        return s.toString();
    }

    /** {@code 0, 1, 2} — decimal integer members for a JSON array literal. */
    private static String ints(List<Integer> members) {
        var s = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            s.append(i == 0 ? "" : ", ").append(members.get(i));
        }
        return s.toString();
    }

    /** {@code "a", "b", "c"} — options for a {@code "enum": [...]} array. */
    private static String options(List<String> options) {
        var s = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            s.append(i == 0 ? "" : ", ").append('"').append(escape(options.get(i))).append('"');
        }
        return s.toString();
    }

    /** {@code "a": "A", "b": "B"} — value&rarr;label entries for {@code x-enumLabels}. */
    private static String enumLabels(List<String> options, List<String> labels) {
        var s = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            // Reads labels by the option's index, which relies on the equal sizes both list
            // records enforce.
            s.append(i == 0 ? "" : ", ").append('"').append(escape(options.get(i)))
                    .append("\": \"").append(escape(labels.get(i))).append('"');
        }
        return s.toString();
    }

    /** Whole doubles as plain JSON integers ({@code 6.0 -> "6"}), others via {@link Double#toString}. */
    private static String num(double v) {
        // 6.0 becomes "6", but 2.5 stays "2.5". The long cast limits whole values to the long
        // range; bounds of 2000 are far inside it.
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    /** Backslash first, then quote, so the added backslashes are not escaped again. */
    private static String escape(String s) {
        // Backslash and quote are escaped, then each control character below U+0020 becomes a
        // \\u escape, so any label stays valid inside a JSON string.
        var out = new StringBuilder(s.length());
        for (char c : s.replace("\\", "\\\\").replace("\"", "\\\"").toCharArray()) {
            if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
