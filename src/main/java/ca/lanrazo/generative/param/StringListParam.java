package ca.lanrazo.generative.param;

import java.util.List;

/**
 * A multi-select list where you pick nonnumeric options from a
 * fixed set of {@code options} (values) with parallel, human-readable {@code
 * optionLabels} — contrast {@link ChoiceParam}, which is pick-<em>one</em>.
 * Shares {@code ChoiceParam}'s {@code options}/{@code optionLabels}
 * shape and the equal-length check.
 *
 * <p>Maps to a JSON Schema {@code type: "array"} with {@code items.enum},
 * {@code x-enumLabels} for the human labels, and a
 * {@code default} array drawn entirely from {@code options}.
 */
public record StringListParam(String name, String group, String label, String description,
                              List<String> options, List<String> optionLabels,
                              List<String> defaultList) implements ParamSpec {
    public StringListParam {
        options = List.copyOf(options);
        optionLabels = List.copyOf(optionLabels);
        defaultList = List.copyOf(defaultList);
        if (options.size() != optionLabels.size()) {
            throw new IllegalArgumentException(
                    name + ": options and labels differ in size");
        }
        for (var v : defaultList) {
            if (!options.contains(v)) {
                throw new IllegalArgumentException(
                        name + ": default element '" + v + "' is not one of " + options);
            }
        }
    }

    @Override public Object defaultValue() { return defaultList; }
}
