package ca.lanrazo.generative.param;

import java.util.List;

/**
 * An ordered list of integers, each bounded by {@code min..max}, with an
 * ordered default {@link List List&lt;Integer&gt;}. Distinct named values are
 * {@link ChoiceParam} territory, nonnumeric ones {@link StringListParam}.
 *
 * <p>Maps to a JSON Schema {@code type: "array"} of integers, with
 * {@code minimum}/{@code maximum} on the items.
 */
public record IntListParam(String name, String group, String label, String description,
                           List<Integer> defaultList, int min, int max)
        implements ParamSpec {

    public IntListParam {
        // The copy comes before the loop so the elements checked are the elements stored.
        defaultList = List.copyOf(defaultList);
        // Equal bounds are allowed and pin every element to one value.
        if (min > max) {
            throw new IllegalArgumentException(name + ": min (" + min + ") > max (" + max + ")");
        }
        // An empty default list passes, and so does any repeat of an in-range value.
        for (var v : defaultList) {
            if (v < min || v > max) {
                throw new IllegalArgumentException(
                        name + ": default element " + v + " outside [" + min + ", " + max + "]");
            }
        }
    }

    @Override public Object defaultValue() { return defaultList; }
}
