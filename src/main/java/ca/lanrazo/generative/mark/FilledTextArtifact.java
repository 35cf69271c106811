package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.font.VectorFont;
import ca.lanrazo.polygon.BoundingBox;

/**
 * A piece of text set as filled outline lettering in a TrueType {@link VectorFont}.
 *
 * <p>Its art is filled glyph contours ({@link Marks.Art#fromFillGlyphs}), rendered at size {@code 1}
 * with the cap top at {@code 1}. {@link #bounds()} reports the font's advance width of the text
 * (height {@code 1}), as {@link TextArtifact} does for stroke lettering.
 */
public final class FilledTextArtifact implements Artifact {
    private final String value;
    private final VectorFont font;

    /** Text set in {@code font}. */
    public FilledTextArtifact(final String value, final VectorFont font) {
        this.value = value;
        this.font = font;
    }

    @Override
    public Marks.Art art() {
        // The text is set at x 0 with cap top at y 1 and size 1, so callers scale the art to the
        // cap height they want.
        return Marks.Art.fromFillGlyphs(font.renderGlyphs(value, 0, 1, 1));
    }

    @Override
    public BoundingBox bounds() {
        // The width is the font's advance, not the inked contours, so glyph ink may reach outside
        // these bounds.
        return new BoundingBox(0, 0, font.width(value, 1), 1);
    }
}
