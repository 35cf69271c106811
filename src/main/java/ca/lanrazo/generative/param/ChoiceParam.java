package ca.lanrazo.generative.param;

import java.util.List;

/**
 * Pick-one parameter — a closed, ordered set of {@code options} (values)
 * alongside parallel, human-readable {@code optionLabels} (what a UI shows).
 *
 * <p>Maps to a JSON Schema {@code type: "string"} with an {@code enum},
 * and {@code x-enumLabels} gives the human labels.
 *
 * @param options     stable values (e.g. {@code "mortise-tenon"})
 * @param optionLabels human-readable labels, parallel to {@code options}
 *                    (e.g. {@code "Mortise & tenon"}); same length
 * @param defaultOption must be one of {@code options}; enforced at construction
 */
public record ChoiceParam(String name, String group, String label, String description,
                          List<String> options, List<String> optionLabels,
                          String defaultOption) implements ParamSpec {

    public ChoiceParam {
        // Copying first means the size and default checks below run against the same lists the
        // record keeps, so later changes to the caller's lists cannot break them.
        options = List.copyOf(options);
        optionLabels = List.copyOf(optionLabels);
        // Labels pair with options by index, so x-enumLabels needs one label per option; "a","b"
        // with one label fails here.
        if (options.size() != optionLabels.size()) {
            throw new IllegalArgumentException(
                    name + ": options and labels differ in size");
        }
        // Checked once at construction, so validation and rendering can use the default without
        // checking it again.
        if (!options.contains(defaultOption)) {
            throw new IllegalArgumentException(
                    name + ": default '" + defaultOption + "' is not one of " + options);
        }
    }

    @Override public Object defaultValue() { return defaultOption; }
}
