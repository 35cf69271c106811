package ca.lanrazo.generative.param;

/**
 * A single scalar parameter — one number with a default and numeric bounds.
 * Pick-one choices go to {@link ChoiceParam}; bounded integer lists to
 * {@link IntListParam}; nonnumeric lists to {@link StringListParam}.
 */
public record NumberParam(String name, String group, String label, String description,
                          double defaultNumber, double min, double max) implements ParamSpec {

    public NumberParam {
        // Fails early on inverted bounds, which would otherwise be reported later as an
        // out-of-range default.
        if (min > max) {
            throw new IllegalArgumentException(
                    name + ": min (" + min + ") > max (" + max + ")");
        }
        // Both ends are inclusive: default 10 with bounds [10, 2000] passes.
        if (defaultNumber < min || defaultNumber > max) {
            throw new IllegalArgumentException(
                    name + ": default " + defaultNumber + " outside [" + min + ", " + max + "]");
        }
    }

    @Override public Object defaultValue() { return Double.valueOf(defaultNumber); }
}
