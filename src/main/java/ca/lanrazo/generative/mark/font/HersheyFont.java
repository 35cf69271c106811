package ca.lanrazo.generative.mark.font;

import ca.lanrazo.polygon.PathFitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The default single-stroke face, Hershey Sans ({@value #NAME}), and the loader every built-in
 * Hershey face shares.
 *
 * <p>The glyphs are the public-domain Hershey data for printable ASCII ({@code U+0020..U+007E}),
 * one resource line per glyph in the {@link LineFont} glyph format, with a cap height of
 * {@value #CAP} units. The static methods set text in {@link #FONT}.
 */
public final class HersheyFont {

    /** Canonical name of the face. */
    static final String NAME = "Hershey-Sans";

    /** Cap height of every converted face, in glyph units. */
    static final double CAP = 21;

    /** First character of each glyph table (the space). */
    static final int FIRST = ' ';

    /** The face itself. */
    public static final LineFont FONT = load(NAME, "hershey-sans");

    private HersheyFont() {}

    /** The advance width of {@code text} at cap height {@code heightMm}. */
    public static double width(String text, double heightMm) {
        return FONT.width(text, heightMm);
    }

    /** {@code text} at {@code x,y} (cap top) with cap height {@code heightMm}, all strokes in one list. */
    public static List<PathFitter.FittedPath> render(String text, double x, double y, double heightMm) {
        return FONT.render(text, x, y, heightMm);
    }

    /** As {@link #render}, one group of strokes per inked glyph. */
    public static List<List<PathFitter.FittedPath>> renderGlyphs(String text, double x, double y, double heightMm) {
        return FONT.renderGlyphs(text, x, y, heightMm);
    }

    /**
     * Reads the glyph table {@code <resource>.txt} beside this class: lines starting with
     * {@code #} are comments, every other line is one glyph, from the space upwards.
     */
    static LineFont load(String name, String resource) {
        // The name is relative, so getResourceAsStream looks in this class's own package.
        String file = resource + ".txt";
        try (InputStream in = HersheyFont.class.getResourceAsStream(file)) {
            // getResourceAsStream gives null rather than throwing when the resource is missing.
            if (in == null) {
                throw new IllegalStateException("missing font resource: " + file);
            }
            // Capacity 95 is printable ASCII, U+0020 to U+007E inclusive; it is only a sizing
            // hint.
            List<String> glyphs = new ArrayList<>(95);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A glyph's line position sets its character: index 2 is FIRST + 2, the double
                // quote. A blank line is kept as a glyph, so it shifts every later character.
                if (!line.startsWith("#")) {
                    glyphs.add(line);
                }
            }
            return new LineFont(name, glyphs.toArray(String[]::new), CAP, FIRST);
        } catch (IOException e) {
            // load runs from static initializers, so this failure surfaces as the class failing to
            // initialize.
            throw new UncheckedIOException("cannot read font resource " + file, e);
        }
    }
}
