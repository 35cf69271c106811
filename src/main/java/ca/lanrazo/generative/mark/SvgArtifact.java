package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.svg.SvgDocument;
import ca.lanrazo.svg.SvgDocumentLoader;
import ca.lanrazo.svg.SvgPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A pre-authored SVG drawing (a logo, icon, illustration) as an {@link Artifact}. The
 * {@link SvgDocumentLoader} parses the markup; each {@code <path>} becomes a polygon, flipped from
 * SVG's Y-down to Y-up, and is sorted into the filled or outlined list of the {@link Marks.Art}
 * according to {@link Branding#isFilled}. The bounds are the flipped shapes' own bounds.
 */
public final class SvgArtifact implements Artifact {

    /** Degenerate-extent guard: a drawing this narrow or narrower on an axis is treated as no artwork. */
    private static final double EPS = 1e-9;

    private final Marks.Art art;
    private final BoundingBox bounds;

    private SvgArtifact(final Marks.Art art, final BoundingBox bounds) {
        this.art = art;
        this.bounds = bounds;
    }

    /** A drawing read from an SVG file on disk. */
    public static SvgArtifact ofFile(final Path file) {
        try {
            // Read errors become unchecked so ofRef and callers need no throws clause.
            return of(Files.readString(file));
        } catch (final IOException e) {
            throw new UncheckedIOException("cannot read SVG artwork: " + file, e);
        }
    }

    /**
     * Resolve a value that carries SVG: inline markup when it starts with {@code <} (see
     * {@link #isMarkup}), otherwise a file path read via {@link #ofFile}.
     */
    public static SvgArtifact ofRef(final String ref) {
        // A path that happens to start with "<" after whitespace is taken as markup, never as a
        // file.
        return isMarkup(ref) ? of(ref) : ofFile(Path.of(ref));
    }

    /**
     * Whether a value is inline SVG markup rather than a file path: after leading whitespace it
     * starts with {@code <}. Anything else is treated as a path.
     */
    public static boolean isMarkup(final String value) {
        return value.stripLeading().startsWith("<");
    }

    /**
     * An SVG drawing held as inline markup. Every path with geometry becomes a filled or outlined
     * polygon; the bounds are the flipped shapes' own bounds. A drawing with no extent on either axis
     * yields {@link Marks.Art#EMPTY} with zero bounds; unparseable markup throws
     * {@link UncheckedIOException}.
     */
    public static SvgArtifact of(final String svgContent) {
        final SvgDocument doc;
        try {
            // A fresh loader per call, so no parser state is shared between drawings.
            doc = new SvgDocumentLoader().parse(svgContent);
        } catch (final IOException e) {
            throw new UncheckedIOException("cannot parse SVG artwork", e);
        }

        final List<Polygon> outlines = new ArrayList<>();
        final List<Polygon> fills = new ArrayList<>();
        // Infinite starting extremes let the first flipped shape set every bound without a special
        // case.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (final SvgPath sp : doc.paths()) {
            final Polygon poly = Branding.toPolygon(sp.geometry());
            if (poly == null) {
                continue;  // no polygon for this path's geometry
            }
            // SVG is Y-down; the artwork is Y-up. Negate Y to match the orientation the other artifacts share.
            final Polygon flipped = Geometry.affine(poly, 1, 0, 0, -1, 0, 0);
            (Branding.isFilled(sp.attributes()) ? fills : outlines).add(flipped);
            final BoundingBox b = flipped.bounds();
            minX = Math.min(minX, b.minX());
            minY = Math.min(minY, b.minY());
            maxX = Math.max(maxX, b.maxX());
            maxY = Math.max(maxY, b.maxY());
        }
        // With no usable path the bounds stay at plus and minus infinity, so the difference is
        // negative and this branch also catches an empty document.
        if (maxX - minX <= EPS || maxY - minY <= EPS) {
            return new SvgArtifact(Marks.Art.EMPTY, new BoundingBox(0, 0, 0, 0));
        }

        // Bounds are in flipped Y-up coordinates, so a shape drawn at SVG y 0..10 reports minY -10
        // and maxY 0.
        final BoundingBox bounds = new BoundingBox(minX, minY, maxX, maxY);
        return new SvgArtifact(new Marks.Art(List.of(), outlines, fills), bounds);
    }

    @Override
    public Marks.Art art() {
        return art;
    }

    @Override
    public BoundingBox bounds() {
        return bounds;
    }
}
