package ca.lanrazo.tenon.api.cam;

/**
 * A per-operation laser override: the power and speed one burn runs at. Either field {@code null} leaves that
 * setting unset.
 *
 * <p>{@code powerPercent} is a percentage; {@link #powerSValue} maps it to an S value by multiplying with
 * {@link #PERCENT_TO_S}. {@link #speedMm} is the travel speed.
 */
public record LaserOverride(Integer powerPercent, Double speedMm) {

    /** The powerPercent → S-value multiplier. */
    public static final int PERCENT_TO_S = 10;

    /** The nothing-overridden override. */
    public static LaserOverride none() {
        return new LaserOverride(null, null);
    }

    /** True when neither power nor speed is overridden. */
    public boolean isEmpty() {
        return powerPercent == null && speedMm == null;
    }

    /** The S value for {@code powerPercent} ({@code percent × 10}), or {@code null} when unset. */
    public Integer powerSValue() {
        // For example, 50 percent becomes S 500. The percent is not clamped, so the result is
        // whatever the caller gave times 10.
        return powerPercent == null ? null : powerPercent * PERCENT_TO_S;
    }
}
