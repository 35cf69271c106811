package ca.lanrazo.tenon.ui.decal;

import java.util.Locale;
import java.util.OptionalDouble;

/**
 * A designed spot the decal editor can place a decal at, as a single dropdown choice rather than an X/Y
 * pair: a corner of the part, the part centre, or one of the two centre lines. Corner spots sit
 * {@code margin} in from the part edges.
 *
 * <p>{@link #CENTER_H} pins X only and {@link #CENTER_V} pins Y only, leaving the other axis as it is.
 */
public enum PlacementSpot {

    CENTER,
    CENTER_H,
    CENTER_V,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /** The part-mm X this spot pins, or empty when it leaves X alone. */
    public OptionalDouble xOn(double partWidth, double margin) {
        return switch (this) {
            // Centre spots ignore the margin; only corners sit margin in from the edges.
            case CENTER, CENTER_H -> OptionalDouble.of(partWidth / 2);
            // Each switch lists every constant with no default, so a new spot fails to compile
            // until it is handled.
            case CENTER_V -> OptionalDouble.empty();
            case TOP_LEFT, BOTTOM_LEFT -> OptionalDouble.of(margin);
            case TOP_RIGHT, BOTTOM_RIGHT -> OptionalDouble.of(partWidth - margin);
        };
    }

    /**
     * The part-mm Y this spot pins, with Y up (so Top reads as {@code partHeight - margin}), or empty
     * when it leaves Y alone.
     */
    public OptionalDouble yOn(double partHeight, double margin) {
        return switch (this) {
            case CENTER, CENTER_V -> OptionalDouble.of(partHeight / 2);
            case CENTER_H -> OptionalDouble.empty();
            // Y is up, so top corners sit at partHeight minus the margin, not at the margin.
            case TOP_LEFT, TOP_RIGHT -> OptionalDouble.of(partHeight - margin);
            case BOTTOM_LEFT, BOTTOM_RIGHT -> OptionalDouble.of(margin);
        };
    }

    /** Whether this spot pins X at all, matching {@link #xOn}. */
    public boolean definesX() {
        // These checks must stay in step with the empty cases in xOn and yOn.
        return this != CENTER_V;
    }

    /** Whether this spot pins Y at all, matching {@link #yOn}. */
    public boolean definesY() {
        return this != CENTER_H;
    }

    /** The spot's short name — the token {@link #from} reads back. */
    public String token() {
        // from upper-cases this back, so token and from round-trip for every constant.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The spot with this token, or {@code null} for a null or empty token; an unknown token fails. */
    public static PlacementSpot from(String token) {
        // A null or empty token means no spot rather than an error; blank whitespace still fails
        // as unknown.
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            return valueOf(token.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException badValue) {
            throw new IllegalArgumentException("unknown placement: " + token, badValue);
        }
    }
}
