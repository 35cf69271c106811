package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * Relief perpendicular to the longer adjacent edge, pointing into the material.
 *
 * <p>When both edges are equal length the outgoing edge wins the tie.</p>
 */
public class LongWallDogboneModifier extends AbstractDogboneModifier {

    /**
     * Creates a new long-wall dogbone modifier with the default cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     */
    public LongWallDogboneModifier(Path base, double diameter) {
        super(base, diameter);
    }

    /**
     * Creates a new long-wall dogbone modifier with explicit cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @param cutSide which side of the path the cutting tool removes material from
     */
    public LongWallDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base, diameter, cutSide);
    }

    @Override
    protected String getModifierName() {
        return "long-wall-dogbone";
    }

    @Override
    protected Relief buildRelief(Point3D corner, Point3D atIn, Point3D atOut,
                                 Point3D intoMaterial, double inLength, double outLength, double radius) {
        // The greater-or-equal comparison sends a tie to the outgoing edge.
        Point3D longEdge = (outLength >= inLength) ? atOut : atIn;
        Point3D axis = perpendicularIntoMaterial(longEdge, intoMaterial);
        return axisRelief(corner, atIn, atOut, axis, radius);
    }
}
