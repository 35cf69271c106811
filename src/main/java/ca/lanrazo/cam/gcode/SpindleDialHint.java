package ca.lanrazo.cam.gcode;

import javax.annotation.Nullable;

/**
 * Heuristic mapping from an absolute RPM to the nearest Makita dial setting, rendered as a
 * hint for the manual spindle reminder on machines with no automated spindle control.
 *
 * <p>The interpolation between dial positions here is a convenience for a human operator,
 * not a calibrated lookup.
 */
public final class SpindleDialHint {

    /** RPM for each of the six Makita dial positions; values between are interpolated linearly. */
    private static final int[] MAKITA_DIAL_RPMS = {10000, 12000, 17000, 22000, 27000, 30000};

    private SpindleDialHint() {}

    /**
     * Returns a human-readable spindle hint for the given absolute RPM, or {@code null} when
     * the RPM is non-positive (no specific speed to display).
     *
     * <p>Values within the mapped band interpolate to a dial position with one decimal of
     * precision; values outside the band clamp to dial 1 / dial 6. A clamped or exact
     * result is never marked "~" (it is not an interpolation).
     */
    @Nullable
    public static String makitaForRpm(int rpm) {
        if (rpm <= 0) {
            return null;
        }
        // Anything at or below the first table entry shows dial 1 with no "~", even far below it,
        // such as 500 RPM.
        if (rpm <= MAKITA_DIAL_RPMS[0]) {
            return "Makita dial 1";
        }
        int last = MAKITA_DIAL_RPMS.length - 1;
        // Anything at or above the top entry clamps to dial 6.
        if (rpm >= MAKITA_DIAL_RPMS[last]) {
            return "Makita dial 6";
        }
        // Table entries must be strictly ascending for this scan to find exactly one bracket.
        for (int i = 0; i < last; i++) {
            int lo = MAKITA_DIAL_RPMS[i];
            int hi = MAKITA_DIAL_RPMS[i + 1];
            // Exact table hits return a whole dial number with no "~".
            if (rpm == lo) {
                return "Makita dial " + (i + 1);
            }
            if (rpm == hi) {
                return "Makita dial " + (i + 2);
            }
            if (rpm > lo && rpm < hi) {
                // Worked example: 14500 lies between 12000 and 17000, so frac = 2500 / 5000 = 0.5
                // and dial = 2 + 0.5, shown as "~2.5".
                double frac = (double) (rpm - lo) / (hi - lo);
                double dial = (i + 1) + frac;
                // String.format uses the default locale, so the decimal separator can be a comma.
                return String.format("Makita dial ~%.1f", dial);
            }
        }
        // Unreachable for a strictly ascending table, since the clamps above cover both ends.
        return null;
    }
}
