package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.font.HersheyFont;
import ca.lanrazo.generative.mark.font.LineFont;
import ca.lanrazo.polygon.BoundingBox;

/**
 * A piece of text set as single-stroke vector lettering in a {@link LineFont}.
 *
 * <p>Its art is open strokes with no outlines and no fill ({@link Marks.Art#fromStrokeGlyphs}), rendered
 * at size {@code 1}. {@link #bounds()} reports the font's advance width of the text (height {@code 1}).
 */
public final class TextArtifact implements Artifact {
    private final String value;
    private final LineFont font;

    /** Text set in the default {@link HersheyFont}. */
    public TextArtifact(final String value) {
        this(value, HersheyFont.FONT);
    }

    /** Text set in an explicit font. */
    public TextArtifact(final String value, final LineFont font) {
        this.value = value;
        this.font = font;
    }

    @Override
    public Marks.Art art() {
        // Baseline at origin 0 and size 1, matching the unit height reported by bounds.
        return Marks.Art.fromStrokeGlyphs(font.renderGlyphs(value, 0, 1, 1));
    }

    @Override
    public BoundingBox bounds() {
        // The advance width, not the span of inked glyphs.
        final double width = font.width(value, 1);
        // Height is fixed at 1 regardless of glyph ascenders or descenders, so text with width 3.5
        // reports a 3.5 by 1 box.
        return new BoundingBox(0, 0, width, 1);
    }
}
