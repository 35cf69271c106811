package ca.lanrazo.generative.product;

import ca.lanrazo.generative.model.Feature;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

/**
 * Drills a hole into a {@link Part} — a circular void at a position in the face plane.
 */
public record Hole(double centerX, double centerY, double radius) implements Feature {

    public Hole {
        // Zero or negative radii are rejected; the centre may lie anywhere, even outside the part.
        if (radius <= 0) throw new IllegalArgumentException("hole radius must be > 0, got " + radius);
    }

    @Override
    public Part applyTo(Part part) {
        // Returns the part from withFeature; the Part passed in is not reassigned here.
        return part.withFeature(Polygon.circle(new Point(centerX, centerY), radius));
    }
}
