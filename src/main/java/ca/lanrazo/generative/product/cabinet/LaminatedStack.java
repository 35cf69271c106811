package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * A laminated stack: N equal plies of one outline, carried as the instance's multiplicity,
 * with optional registration pin holes through every ply. Grain is {@link Grain#NONE}.
 */
public final class LaminatedStack {
    private LaminatedStack() {}

    /** The stack's total thickness: {@code layers · tLayer}. */
    public static double thickness(int layers, double tLayer) {
        // e.g. 4 plies of 6 give 24.
        return layers * tLayer;
    }

    /**
     * A laminated part: the plan outline drilled once per registration pin, {@code layers}
     * multiplicity in the instance.
     */
    public static PartInstance of(
            String name, Polygon layer, int layers, double tLayer, List<Point> pins, double pinRadius) {
        // Rejects fewer than one layer.
        if (layers < 1)
            throw new IllegalArgumentException("a laminated stack needs at least one layer, got " + layers);
        // One ply outline is cut; the layer count rides on the instance multiplicity, and every
        // ply gets the same pin holes.
        Part part = Part.of(name, layer, Grain.NONE, tLayer);
        // Pins are drilled only when the list is non-empty.
        if (!pins.isEmpty())
            part = HolePattern.applyAll(part, HolePattern.atPoints(pins, pinRadius));
        return new PartInstance(part, layers);
    }
}
