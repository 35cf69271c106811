package ca.lanrazo.generative.param;

/**
 * Free-text parameter — a single string with a default and a {@code widget}
 * hint for the form. No closed set and no numeric bounds (unlike {@link
 * ChoiceParam}/{@link NumberParam}); {@link ParamSchema#validate} skips it
 * entirely: any string is a valid value.
 */
public record TextParam(String name, String group, String label, String description,
                        String defaultText, String widget) implements ParamSpec {
    @Override public Object defaultValue() { return defaultText; }
}
