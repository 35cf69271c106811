package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;

/**
 * The relief families {@link AbstractDogboneModifier} ships, one constant per modifier
 * subclass, so call sites can pick one without naming a concrete class.
 *
 * @see AbstractDogboneModifier
 */
public enum DogboneStyle {
    /** @see CornerDogboneModifier */
    CORNER,
    /** @see HorizontalDogboneModifier */
    HORIZONTAL,
    /** @see VerticalDogboneModifier */
    VERTICAL,
    /** @see LongWallDogboneModifier */
    LONG_WALL,
    /** @see ShortWallDogboneModifier */
    SHORT_WALL;

    /**
     * Creates a modifier of this style for {@code base} on {@link CutSide#INSIDE}.
     *
     * @param base     the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @return the modifier
     */
    public AbstractDogboneModifier create(Path base, double diameter) {
        // The cut side defaults to INSIDE here.
        return create(base, diameter, CutSide.INSIDE);
    }

    /**
     * Creates a modifier of this style for {@code base} on an explicit cut side.
     *
     * @param base     the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @param cutSide  which side of the path the cutting tool removes material from
     * @return the modifier
     */
    public AbstractDogboneModifier create(Path base, double diameter, CutSide cutSide) {
        // The switch has no default branch, so a new constant added without a case fails to
        // compile.
        return switch (this) {
            case CORNER -> new CornerDogboneModifier(base, diameter, cutSide);
            case HORIZONTAL -> new HorizontalDogboneModifier(base, diameter, cutSide);
            case VERTICAL -> new VerticalDogboneModifier(base, diameter, cutSide);
            case LONG_WALL -> new LongWallDogboneModifier(base, diameter, cutSide);
            case SHORT_WALL -> new ShortWallDogboneModifier(base, diameter, cutSide);
        };
    }

    /**
     * Reverse lookup: the style of an existing modifier.
     *
     * @param modifier a modifier instance
     * @return its style
     * @throws IllegalArgumentException for a modifier of an unknown subclass
     */
    public static DogboneStyle of(AbstractDogboneModifier modifier) {
        // These are instanceof checks, so a subclass of a concrete modifier reports its parent's
        // style.
        if (modifier instanceof CornerDogboneModifier) {
            return CORNER;
        }
        if (modifier instanceof HorizontalDogboneModifier) {
            return HORIZONTAL;
        }
        if (modifier instanceof VerticalDogboneModifier) {
            return VERTICAL;
        }
        if (modifier instanceof LongWallDogboneModifier) {
            return LONG_WALL;
        }
        if (modifier instanceof ShortWallDogboneModifier) {
            return SHORT_WALL;
        }
        throw new IllegalArgumentException(
                "Unknown dogbone modifier: " + modifier.getClass().getName());
    }
}
