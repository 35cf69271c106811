package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * Relief perpendicular to the shorter adjacent edge, pointing into the material.
 *
 * <p>When both edges are equal length the outgoing edge wins the tie.</p>
 */
public class ShortWallDogboneModifier extends AbstractDogboneModifier {

    /**
     * Creates a new short-wall dogbone modifier with the default cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     */
    public ShortWallDogboneModifier(Path base, double diameter) {
        super(base, diameter);
    }

    /**
     * Creates a new short-wall dogbone modifier with explicit cut side.
     *
     * @param base the base path to dogbone
     * @param diameter the tool diameter for relief sizing
     * @param cutSide which side of the path the cutting tool removes material from
     */
    public ShortWallDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base, diameter, cutSide);
    }

    @Override
    protected String getModifierName() {
        return "short-wall-dogbone";
    }

    /**
     * Builds the short-edge relief, pointing into the material perpendicular to the
     * shorter adjacent edge.
     */
    @Override
    protected Relief buildRelief(Point3D corner, Point3D atIn, Point3D atOut,
                                 Point3D intoMaterial, double inLength, double outLength, double radius) {
        // The less-or-equal comparison also sends a tie to the outgoing edge.
        Point3D shortEdge = (outLength <= inLength) ? atOut : atIn;
        Point3D axis = perpendicularIntoMaterial(shortEdge, intoMaterial);
        return axisRelief(corner, atIn, atOut, axis, radius);
    }
}
