package ca.lanrazo.generative.product;

import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * A rectangular panel with two mounting holes at mid-height, 15% in from
 * either side. Width, height and panel count are declared in the schema;
 * thickness is read from {@code T} and the hole radius is fixed, except on
 * panels too narrow for it, where it shrinks to half the edge gap.
 */
public final class Panel implements Product {

    private static final double DEFAULT_WIDTH_MM = 100.0;

    private static final double DEFAULT_HEIGHT_MM = 60.0;

    private static final double DEFAULT_THICKNESS_MM = 6.0;

    private static final double HOLE_RADIUS_MM = 3.0;

    @Override
    public String id() {
        return "panel";
    }

    @Override
    public ParamSchema schema() {
        String item = "Panel";
        return ProductSupport.schema(List.of(
                 new NumberParam("width", item, "Width (mm)", "panel width", DEFAULT_WIDTH_MM, 10.0, 2000.0) ,
                new NumberParam("height", item, "Height (mm)", "panel height", DEFAULT_HEIGHT_MM, 10.0, 2000.0) ,
                 new NumberParam("count", item, "Count", "number of panels", 1.0, 1.0, 100.0) ));
    }

    @Override
    public Assembly build(Params params) {
        double width = params.getDouble("width", DEFAULT_WIDTH_MM);
        double height = params.getDouble("height", DEFAULT_HEIGHT_MM);
        // "T" is not in the schema, so validation never checks it and forms never show it; it
        // falls back to 6 mm.
        double thickness = params.getDouble("T", DEFAULT_THICKNESS_MM);
        // The count comes as an int although the schema declares it as a number from 1 to 100.
        int count = params.getInt("count", 1);
        Polygon outline = Sketch.startingAt(0, 0).lineTo(width, 0).lineTo(width, height).lineTo(0, height
              ).close();
        Part part = Part.of("panel", outline, Grain.NONE, thickness);
        // With the defaults, a 100 x 60 panel gets holes at (15, 30) and (85, 30). A 10 mm width
        // puts the hole centres 7 mm apart.
        double edgeGap = width * 0.15;
        double holeRadius = edgeGap > HOLE_RADIUS_MM ? HOLE_RADIUS_MM : edgeGap / 2;
        part = new Hole(width * 0.15, height * 0.5, holeRadius ).applyTo(part);
        part = new Hole(width * 0.85, height * 0.5, holeRadius ).applyTo(part);
        return new Assembly(List.of(new PartInstance(part, count) ));
    }
}
