package ca.lanrazo.generative.joinery;

/**
 * One tenon band: where along the edge its center falls, as a fraction of the edge length, and how tall it is.
 */
public record TenonBand(double centerFraction, double height) {

    public TenonBand {
        // The fraction bounds cover only the center, so a band near either end can still extend
        // past the edge.
        if (centerFraction < 0 || centerFraction > 1) {
            throw new IllegalArgumentException("centerFraction must be in [0, 1], got " + centerFraction);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0, got " + height);
        }
    }
}
