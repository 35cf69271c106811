package ca.lanrazo.generative.mark;

import ca.lanrazo.polygon.BoundingBox;

import java.util.OptionalDouble;

/**
 * A position on a part's bounds that a decal follows when the part changes shape.
 */
public enum DecalPlacement {
    /** Dead centre of the face. */
    CENTER,
    /** Horizontally centred; y is left as given. */
    CENTER_H,
    /** Vertically centred; x is left as given. */
    CENTER_V,
    /**
     * Corners put the anchor margin inside both edges; margin is ignored by the centred
     * placements.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

    /**
     * The x this placement puts the anchor at for a part spanning {@code bounds}, keeping
     * {@code margin} from an edge. Empty where it does not define x.
     */
    public OptionalDouble xOn(BoundingBox bounds, double margin) {
        return switch (this) {
            // Midpoint of the bounds; the margin has no effect here.
            case CENTER, CENTER_H -> OptionalDouble.of((bounds.minX() + bounds.maxX()) / 2.0);
            case CENTER_V -> OptionalDouble.empty();
            case TOP_LEFT, BOTTOM_LEFT -> OptionalDouble.of(bounds.minX() + margin);
            case TOP_RIGHT, BOTTOM_RIGHT -> OptionalDouble.of(bounds.maxX() - margin);
        };
    }

    /** The y this placement puts the anchor at, symmetrically to {@link #xOn}. */
    public OptionalDouble yOn(BoundingBox bounds, double margin) {
        return switch (this) {
            case CENTER, CENTER_V -> OptionalDouble.of((bounds.minY() + bounds.maxY()) / 2.0);
            case CENTER_H -> OptionalDouble.empty();
            // Top means maxY, since Y grows upward in the local frame.
            case TOP_LEFT, TOP_RIGHT -> OptionalDouble.of(bounds.maxY() - margin);
            case BOTTOM_LEFT, BOTTOM_RIGHT -> OptionalDouble.of(bounds.minY() + margin);
        };
    }

    /**
     * Agrees with xOn: only CENTER_V returns empty.
     */
    public boolean definesX() {
        return this != CENTER_V;
    }

    /**
     * Agrees with yOn: only CENTER_H returns empty.
     */
    public boolean definesY() {
        return this != CENTER_H;
    }
}
