package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * Axis-aligned relief that opens only along Y.
 *
 * <p>The relief direction is the material-into direction snapped to ±Y.</p>
 */
public class VerticalDogboneModifier extends AbstractDogboneModifier {

    /**
     * Creates a new vertical dogbone modifier with the default cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     */
    public VerticalDogboneModifier(Path base, double diameter) {
        super(base, diameter);
    }

    /**
     * Creates a new vertical dogbone modifier with explicit cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @param cutSide which side of the path the cutting tool removes material from
     */
    public VerticalDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base, diameter, cutSide);
    }

    @Override
    protected String getModifierName() {
        return "vertical-dogbone";
    }

    /**
     * Builds the Y-axis relief, opening toward the material's Y side; when the material
     * direction has no Y component, +Y for material toward +X (or straight along the edge),
     * -Y for material toward -X.
     */
    @Override
    protected Relief buildRelief(Point3D corner, Point3D atIn, Point3D atOut,
                                 Point3D intoMaterial, double inLength, double outLength, double radius) {
        double sign;
        // 1e-09 matches PRECISION; below it the Y component counts as zero and the X sign breaks
        // the tie.
        if (Math.abs(intoMaterial.y()) > 1e-09) {
            sign = intoMaterial.y() > 0 ? 1.0 : -1.0;
        } else if (intoMaterial.x() >= 0) {
            sign = 1.0;
        } else {
            sign = -1.0;
        }
        return axisRelief(corner, atIn, atOut, new Point3D(0, sign), radius);
    }
}
