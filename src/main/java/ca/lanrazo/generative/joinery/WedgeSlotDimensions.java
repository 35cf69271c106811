package ca.lanrazo.generative.joinery;

/**
 * Dimensions for {@link WedgeSlot}.
 *
 * @param length          slot length along the tenon edge
 * @param inboard         how far the slot extends from its center against the outward direction
 * @param outboard        how far the slot extends from its center along the outward direction
 * @param rampDepth       how far before the outboard end the sides start stepping in
 * @param rampEndFraction how far each outboard corner is stepped in, as a fraction of {@code length}
 */
public record WedgeSlotDimensions(double length, double inboard, double outboard,
                                     double rampDepth, double rampEndFraction) {
    public WedgeSlotDimensions {
        // An inboard of 0 puts the slot's inner edge on the center line. The outboard must be
        // positive so the ramp has room.
        if (length <= 0 || outboard <= 0 || inboard < 0) {
            throw new IllegalArgumentException("length/outboard must be > 0 and inboard >= 0");
        }
        // The fraction cap of 0.5 keeps the two stepped corners from crossing, since each moves in
        // by up to half the length. rampDepth is not checked against outboard.
        if (rampDepth < 0 || rampEndFraction < 0 || rampEndFraction > 0.5) {
            throw new IllegalArgumentException(
                    "rampDepth >= 0 and rampEndFraction in [0, 0.5]");
        }
    }
}
