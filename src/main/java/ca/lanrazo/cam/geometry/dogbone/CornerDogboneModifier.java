package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

/**
 * Corner dog-bone modifier that adds a diagonal relief at each relieved corner, built by
 * {@link #diagonalRelief}.
 */
public class CornerDogboneModifier extends AbstractDogboneModifier {

    /**
     * Creates a corner dogbone modifier for a path using inside-cut.
     *
     * @param base base path to wrap (must not be null)
     * @param diameter tool diameter in mm (must be positive)
     */
    public CornerDogboneModifier(Path base, double diameter) {
        super(base, diameter);
    }

    /**
     * Creates a corner dogbone modifier for a path with explicit cut side.
     *
     * @param base base path to wrap (must not be null)
     * @param diameter tool diameter in mm (must be positive)
     * @param cutSide side of path to cut material (must not be null)
     */
    public CornerDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base, diameter, cutSide);
    }

    @Override
    protected String getModifierName() {
        return "corner-dogbone";
    }

    @Override
    protected Relief buildRelief(Point3D corner, Point3D inNorm, Point3D outNorm,
                                 Point3D intoMaterial, double inLen, double outLen, double radius) {
        // intoMaterial is used directly as the diagonal, and inLen and outLen are ignored by this
        // style.
        return diagonalRelief(corner, inNorm, outNorm, intoMaterial, radius);
    }
}
