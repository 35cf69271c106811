package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.model.Feature;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * A rectangular pocket cut into a part, rotated by {@code angleRadians}.
 *
 * @param center       the rectangle's center, part coordinates, mm
 * @param width        length along the slot axis, mm (> 0)
 * @param height       depth across the slot axis, mm (> 0)
 * @param angleRadians slot axis vs. the part's +X axis
 */
public record RectangularSlot(Point center, double width, double height, double angleRadians)
        implements Feature {

    /**
     * angleRadians is not checked; any value rotates the slot.
     */
    public RectangularSlot {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("slot width and height must be > 0");
        }
    }

    /**
     * The pocket outline as a plain polygon.
     *
     * @return the four-corner rectangle in the same frame as {@link #center}
     */
    public Polygon toPolygon() {
        double ax = Math.cos(angleRadians);
        double ay = Math.sin(angleRadians);
        // (px, py) is the slot axis turned 90 degrees counter-clockwise, the height direction.
        double px = -ay;
        double py = ax;
        double hw = width / 2;
        double hh = height / 2;
        // Corners walk counter-clockwise in the slot frame.
        return new Polygon(List.of(
                corner(-hw, -hh, ax, ay, px, py),
                corner( hw, -hh, ax, ay, px, py),
                corner( hw,  hh, ax, ay, px, py),
                corner(-hw,  hh, ax, ay, px, py)));
    }

    private Point corner(double u, double v, double ax, double ay, double px, double py) {
        return new Point(center.x() + ax * u + px * v,
                         center.y() + ay * u + py * v);
    }

    @Override
    public Part applyTo(Part part) {
        // Only the polygon is stored on the part, not the record.
        return part.withFeature(toPolygon());
    }

    /** A slot at the given rotation. */
    public static Part mortise(Part part, Point center, double width, double height,
                               double angleRadians) {
        return new RectangularSlot(center, width, height, angleRadians).applyTo(part);
    }

    /**
     * A row of identically-sized, unrotated slots, one per center.
     *
     * @param centers slot centers along the part's local X, mm
     * @param band    shared height (Y) for every slot, mm
     * @param width   slot length along the slot axis, mm
     * @param height  slot depth across the slot axis, mm
     */
    public static Part row(Part part, Iterable<Double> centers, double band,
                           double width, double height) {
        Part out = part;
        for (double center : centers) {
            // Applied in iteration order, one feature per center, including repeated centers.
            out = mortise(out, new Point(center, band), width, height, 0.0);
        }
        return out;
    }

}
