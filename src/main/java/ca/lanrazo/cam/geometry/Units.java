package ca.lanrazo.cam.geometry;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for machine output. All values are millimetres (G21),
 * millimetres per minute or seconds, written with at most three decimals,
 * a dot as decimal separator whatever the locale, no trailing zeros and
 * never a negative zero, so equal values always give the same text.
 */
public final class Units {

    /** Decimals kept in machine output: a micrometre. */
    private static final int DECIMALS = 3;

    private Units() {
    }

    /**
     * Formats a value for G-code, e.g. {@code 1.5 -> "1.5"}, {@code 2.0 -> "2"},
     * {@code -0.0001 -> "0"}, {@code 12.34567 -> "12.346"}.
     */
    public static String format(double value) {
        // Rejected up front because BigDecimal.valueOf would otherwise throw
        // NumberFormatException. Halves round away from zero, so 0.0005 gives "0.001" and -0.0005
        // gives "-0.001".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Cannot format non-finite value: " + value);
        }
        // BigDecimal has no negative zero, so -0.0001 rounds to plain "0".
        return BigDecimal.valueOf(value).setScale(DECIMALS, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
