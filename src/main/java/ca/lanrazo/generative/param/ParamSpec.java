package ca.lanrazo.generative.param;

/**
 * One self-describing entry in a product's {@link ParamSchema}: the public,
 * UI-facing shape of a parameter — name, display group and label, a human
 * description, and a default — rendered by
 * {@link ParamSchema#toJsonSchema()}.
 */
public sealed interface ParamSpec
        permits NumberParam, ChoiceParam, TextParam, IntListParam, StringListParam {
    /**
     * The name is the key used by Params, defaults() and the JSON property name.
     */
    String name();
    String group();
    String label();
    String description();

    /**
     * The value this parameter falls back to when absent from a {@link Params}
     * — a {@link Double} for {@link NumberParam}, a {@link String} for
     * {@link ChoiceParam}/{@link TextParam}, a {@link java.util.List
     * List&lt;Integer&gt;} for {@link IntListParam}, or a {@link java.util.List
     * List&lt;String&gt;} for {@link StringListParam}. Used by
     * {@link ParamSchema#defaults()}.
     */
    Object defaultValue();
}
