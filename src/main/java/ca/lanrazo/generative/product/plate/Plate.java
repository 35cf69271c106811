/*
 * Builds one plain rectangular plate: the schema offers width and height, and build turns those
 * values plus the thickness T into an assembly holding a single copy of that part.
 */
package ca.lanrazo.generative.product.plate;

import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * Minimal sign plate: one plain rectangle with no holes or other features.
 */
public final class Plate implements Product {

    private static final double DEFAULT_W = 47.0;
    private static final double DEFAULT_H = 22.0;
    private static final double DEFAULT_T = 1.0;

    @Override
    public String id() {
        return "plate";
    }

    @Override
    public ParamSchema schema() {
        String plate = "Plate";
        // Width and height each accept 5 to 600 mm; with the defaults the plate is 47 × 22 mm.
        return ProductSupport.schema(List.of(
                new NumberParam("PLATE_W", plate, "Plate width (mm)", "plate width",
                        DEFAULT_W, 5, 600),
                new NumberParam("PLATE_H", plate, "Plate height (mm)", "plate height",
                        DEFAULT_H, 5, 600)));
    }

    @Override
    public Assembly build(Params params) {
        double w = params.getDouble("PLATE_W", DEFAULT_W);
        double h = params.getDouble("PLATE_H", DEFAULT_H);
        // Thickness comes from T and falls back to 1 mm when it is not set.
        double t = params.getDouble("T", DEFAULT_T);
        // The rectangle runs from the origin to (w, h), so the plate's lower-left corner sits at
        // (0, 0).
        Part plate = Part.of("plate", Polygon.rectangle(0, 0, w, h), Grain.NONE, t);
        // A count of 1 means the assembly holds exactly one copy of the plate.
        return new Assembly(List.of(new PartInstance(plate, 1)));
    }
}
