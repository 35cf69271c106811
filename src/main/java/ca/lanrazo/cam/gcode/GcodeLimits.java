package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Units;

import javax.annotation.Nullable;

/**
 * Per-write validation and clamping against the resolved {@link Machine} limits.
 *
 * <p>When no machine is configured, clamping is skipped and values pass through
 * unchanged.</p>
 */
final class GcodeLimits {

    /**
     * Null means no machine is configured, and every check in this class then passes values
     * through.
     */
    @Nullable
    private final Machine machine;

    GcodeLimits(@Nullable Machine machine) {
        this.machine = machine;
    }

    /**
     * Validates and formats a feed rate, clamping to the machine maximum cutting rate if set.
     *
     * @param feedRate cutting feed rate in mm/min
     * @return the formatted rate string (clamped if a machine max applies)
     * @throws IllegalArgumentException for NaN/Infinity, non-positive, or below 20 mm/min
     */
    String formatFeedRate(double feedRate) {
        // Rejects NaN and infinities first so the numeric comparisons below never see them.
        if (Double.isNaN(feedRate) || Double.isInfinite(feedRate)) {
            throw new IllegalArgumentException(
                "Feed rate must be a finite number, got: " + feedRate);
        }
        // Zero and negative rates are rejected before the minimum check, so they get their own
        // message.
        if (feedRate <= 0) {
            throw new IllegalArgumentException("Feed rate must be positive");
        }
        // The 20 mm/min floor is fixed here and does not depend on the machine.
        if (feedRate < BaseGCodeGenerator.MIN_FEED_RATE) {
            throw new IllegalArgumentException(String.format(
                "Feed rate %.4f mm/min is below minimum %.4f mm/min",
                feedRate, BaseGCodeGenerator.MIN_FEED_RATE));
        }

        // The floor is checked on the requested rate, so a machine cap below 20 can still bring
        // the output under 20.
        double effectiveRate = feedRate;
        // A cap of zero or less on both getters means no cap; for example a max cutting rate of 0
        // with a max feed rate of 3000 clamps 5000 to 3000.
        if (machine != null) {
            double cuttingCap = machine.getMaxCuttingRate() > 0
                ? machine.getMaxCuttingRate() : machine.getMaxFeedRate();
            if (cuttingCap > 0) {
                effectiveRate = Math.min(feedRate, cuttingCap);
            }
        }
        // The returned string is also the key for modal F comparison, so formatting must be
        // deterministic.
        return Units.format(effectiveRate);
    }

    /**
     * Clamps an RPM value to the machine's {@code [minRpm, maxRpm]} envelope.
     *
     * @param requestedRpm the RPM requested by the toolpath or configuration
     * @return the RPM after clamping (unchanged when no machine is present)
     */
    int clampRpm(int requestedRpm) {
        // With no machine, negative or zero RPM is returned unchanged.
        if (machine == null) {
            return requestedRpm;
        }
        int rpm = requestedRpm;
        // A limit of zero or less means unset; with min 1000 and max 0, a request for 500 becomes
        // 1000 and 30000 stays 30000.
        if (machine.getMinRpm() > 0 && rpm < machine.getMinRpm()) {
            rpm = machine.getMinRpm();
        }
        // Max is applied after min, so if min is greater than max the result is max.
        if (machine.getMaxRpm() > 0 && rpm > machine.getMaxRpm()) {
            rpm = machine.getMaxRpm();
        }
        return rpm;
    }
}
