package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * Axis-aligned relief that opens only along X.
 *
 * <p>The relief direction is the material-into direction snapped to ±X.</p>
 */
public class HorizontalDogboneModifier extends AbstractDogboneModifier {

    /**
     * Creates a new horizontal dogbone modifier with the default cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     */
    public HorizontalDogboneModifier(Path base, double diameter) {
        super(base, diameter);
    }

    /**
     * Creates a new horizontal dogbone modifier with explicit cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @param cutSide which side of the path the cutting tool removes material from
     */
    public HorizontalDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base, diameter, cutSide);
    }

    @Override
    protected String getModifierName() {
        return "horizontal-dogbone";
    }

    /**
     * Builds the X-axis relief, opening toward the material's X side; when the material
     * direction has no X component, +X for material toward +Y (or straight along the edge),
     * -X for material toward -Y.
     */
    @Override
    protected Relief buildRelief(Point3D corner, Point3D atIn, Point3D atOut,
                                 Point3D intoMaterial, double inLength, double outLength, double radius) {
        double sign;
        // 1e-09 matches PRECISION; below it the X component counts as zero and the Y sign breaks
        // the tie.
        if (Math.abs(intoMaterial.x()) > 1e-09) {
            sign = intoMaterial.x() > 0 ? 1.0 : -1.0;
        } else if (intoMaterial.y() >= 0) {
            sign = 1.0;
        } else {
            sign = -1.0;
        }
        return axisRelief(corner, atIn, atOut, new Point3D(sign, 0), radius);
    }
}
