package ca.lanrazo.generative.mark.font;

import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A TrueType face as a set of vector outlines (contours flattened to polygon
 * loops in output mm), usable as engravable text or as a mask shape.
 *
 * <p>Loaded at {@value #EM}-unit em size. Placement is top-anchored with the
 * body height equal to the cap height, and the y axis is flipped relative to
 * the font's own coordinates.
 */
public final class VectorFont {

    /** Em size the face is derived at. */
    private static final float EM = 1000f;

    /** Default flattening resolution in output mm. */
    private static final double FIT_TOL = 0.05;

    /** Shared render context (antialiased, fractional metrics). */
    private static final FontRenderContext FRC =
            new FontRenderContext(null, true, true);

    /**
     * Only this exact prefix is treated as inline data. Any other string, including other data
     * URIs, is opened as a file path.
     */
    public static final String DATA_URI_PREFIX = "data:font/ttf;base64,";

    private final Font font;
    private final double capUnits;

    private VectorFont(Font font) {
        this.font = font;
        // The cap height is measured once on the EM-sized font, so every later scale uses the same
        // units.
        this.capUnits = capHeight(font);
    }

    /** Load a font file from disk. */
    public static VectorFont load(Path ttf) throws IOException {
        try (InputStream in = Files.newInputStream(ttf)) {
            Font base = Font.createFont(Font.TRUETYPE_FONT, in);
            return new VectorFont(base.deriveFont(EM));
        } catch (FontFormatException e) {
            throw new IOException("not a valid font: " + ttf, e);
        }
    }

    /** Load from raw font bytes. */
    public static VectorFont load(byte[] ttf) throws IOException {
        try (InputStream in = new ByteArrayInputStream(ttf)) {
            Font base = Font.createFont(Font.TRUETYPE_FONT, in);
            return new VectorFont(base.deriveFont(EM));
        } catch (FontFormatException e) {
            throw new IOException("not a valid font", e);
        }
    }

    /**
     * Load a face from either a base64 {@code data:font/ttf} URI or a file
     * path, dispatched on {@link #DATA_URI_PREFIX}.
     */
    public static VectorFont loadRef(String ref) throws IOException {
        return ref.startsWith(DATA_URI_PREFIX)
                ? load(Base64.getDecoder().decode(ref.substring(DATA_URI_PREFIX.length())))
                : load(Path.of(ref));
    }

    /** The advance width of {@code text} at cap height {@code heightMm}. */
    public double width(String text, double heightMm) {
        if (text.isEmpty()) return 0;
        GlyphVector gv = font.createGlyphVector(FRC, text);
        // The position after the last glyph is the total advance. This counts glyphs by
        // text.length(), which assumes one glyph per char.
        double advanceUnits = gv.getGlyphPosition(text.length()).getX();
        // Text is sized by cap height, not em. For example, capUnits 700 and heightMm 7 give a
        // factor of 0.01 mm per unit.
        return advanceUnits * (heightMm / capUnits);
    }

    /**
     * Render {@code text} as filled contours with a top-left anchor: the cap
     * top sits at {@code top}, the run starts at x.
     */
    public List<Polygon> render(String text, double x, double top, double heightMm) {
        return render(text, x, top, heightMm, FIT_TOL);
    }

    /**
     * Render {@code text} as filled contours at an explicit flattening
     * {@code resolutionMm}.
     */
    public List<Polygon> render(String text, double x, double top, double heightMm, double resolutionMm) {
        if (text.isEmpty()) return new ArrayList<>();
        GlyphVector gv = font.createGlyphVector(FRC, text);
        return flattenContours(gv.getOutline(), placement(x, top, heightMm), resolutionMm);
    }

    /**
     * Render {@code text} grouped by glyph, in run order; glyphs without
     * contours are skipped.
     */
    public List<List<Polygon>> renderGlyphs(String text, double x, double top, double heightMm) {
        return renderGlyphs(text, x, top, heightMm, FIT_TOL);
    }

    /** Glyph-grouped render at an explicit flattening resolution (see
     *  {@link #render(String, double, double, double, double)}). */
    public List<List<Polygon>> renderGlyphs(String text, double x, double top,
                                            double heightMm, double resolutionMm) {
        List<List<Polygon>> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        GlyphVector gv = font.createGlyphVector(FRC, text);
        AffineTransform place = placement(x, top, heightMm);
        for (int g = 0; g < gv.getNumGlyphs(); g++) {
            List<Polygon> contours = flattenContours(gv.getGlyphOutline(g), place, resolutionMm);
            if (!contours.isEmpty()) out.add(contours);
        }
        return out;
    }

    /** Top-anchored placement: font units to mm with y flipped, cap top of
     *  the glyphs at {@code top}, scaled to the cap height. */
    private AffineTransform placement(double x, double top, double heightMm) {
        double k = heightMm / capUnits;
        // The -k term flips y, because font y points up. A point at font height capUnits maps to
        // top, and the baseline maps to top - heightMm.
        return new AffineTransform(k, 0, 0, -k, x, top - k * capUnits);
    }

    /** Flatten one shape's contours under {@code place}; each contour with at
     *  least three points becomes one Polygon. */
    private static List<Polygon> flattenContours(Shape shape, AffineTransform place, double resolutionMm) {
        List<Polygon> out = new ArrayList<>();
        // The flattening tolerance is half the resolution. The iterator already applies place, so
        // the tolerance is in output mm, and fitPolygon gets the full resolution as its own
        // tolerance.
        PathIterator pi = shape.getPathIterator(place, resolutionMm / 2.0);
        double[] seg = new double[6];
        List<Point> contour = new ArrayList<>();
        while (!pi.isDone()) {
            switch (pi.currentSegment(seg)) {
                case PathIterator.SEG_MOVETO -> {
                    // A MOVETO without a preceding CLOSE still flushes the open contour, so
                    // unclosed subpaths are kept.
                    flush(contour, out, resolutionMm);
                    contour = new ArrayList<>();
                    contour.add(new Point(seg[0], seg[1]));
                }
                case PathIterator.SEG_LINETO ->
                        contour.add(new Point(seg[0], seg[1]));
                case PathIterator.SEG_CLOSE -> {
                    flush(contour, out, resolutionMm);
                    contour = new ArrayList<>();
                }
                default -> {
                    // SEG_QUADTO / SEG_CUBICTO cannot occur: the iterator is
                    // flattened.
                }
            }
            pi.next();
        }
        // This picks up a final contour that had no SEG_CLOSE. After a CLOSE the list is empty, so
        // nothing is added twice.
        flush(contour, out, resolutionMm);
        return out;
    }

    private static void flush(List<Point> pts, List<Polygon> out, double fitTol) {
        // Fewer than three points cannot bound an area, so degenerate contours are dropped.
        if (pts.size() >= 3) out.add(PathFitter.fitPolygon(pts, fitTol));
    }

    /** Cap height in font units, measured as the outline height of 'H'. */
    private static double capHeight(Font sized) {
        Rectangle2D bounds = sized.createGlyphVector(FRC, "H").getOutline().getBounds2D();
        // If 'H' has no outline, the height is 0. Every scale factor would then divide by zero.
        return bounds.getHeight();
    }
}
