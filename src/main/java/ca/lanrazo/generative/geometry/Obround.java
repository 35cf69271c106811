package ca.lanrazo.generative.geometry;

import ca.lanrazo.generative.model.Feature;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Polygon;

/**
 * A horizontal stadium (obround): two parallel straights closed at each end by a
 * 180° circular arc. It is centred at ({@code centerX}, {@code centerY}), aligned
 * with the x-axis, {@code width} long and {@code height} across; the straight
 * runs are {@code width − height} long, so it is a circle when
 * {@code width == height}.
 *
 * @param centerX the x of the stadium's centre
 * @param centerY the y of the stadium's centre
 * @param width   the full length, left-to-right; {@code >= height}
 * @param height  the full breadth, top-to-bottom; {@code > 0} (also the diameter
 *                of each circular end)
 */
public record Obround(double centerX, double centerY, double width, double height) implements Feature {

    public Obround {
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0, got " + height);
        }
        // Equal width and height give zero-length straights, a circle built from two half-turns.
        if (width < height) {
            throw new IllegalArgumentException("a horizontal obround needs width >= height");
        }
    }

    /**
     * The contour, clockwise: from the left end of the top straight across to the
     * right, round the right end, back along the bottom straight and round the
     * left end.
     */
    public Polygon toPolygon() {
        double r = height / 2.0;
        // Inset by the radius so each semicircle ends exactly at the outline's left or right
        // extreme.
        double xl = centerX - width / 2.0 + r; // x of the two end-arc centres
        double xr = centerX + width / 2.0 - r;
        double top = centerY + r;
        double bottom = centerY - r;
        return Sketch.startingAt(xl, top)
                .lineTo(xr, top)
                .arcTo(xr, bottom, xr, centerY, true)
                .lineTo(xl, bottom)
                .closeArc(xl, centerY, true);
    }

    /** Adds this obround as a {@link Part#features()} island. */
    @Override
    public Part applyTo(Part part) {
        return part.withFeature(toPolygon());
    }
}
