package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.tools.Tool;

import java.util.UUID;

/**
 * Flat endmill - a cutting tool with flat cylindrical sides.
 *
 * <p>The flat endmill has vertical cutting edges along the entire axial length.
 * This means:
 * <ul>
 *   <li>Constant cutting diameter at all heights</li>
 *   <li>Sharp bottom corners</li>
 *   <li>No taper angle</li>
 * </ul>
 *
 * <p>{@link #getEndRadius()} returns 0 and {@link #getTipDiameter()}
 * returns the diameter.
 */
public class FlatEndmill extends AbstractEndmill {

    /**
     * Creates a flat endmill with all parameters.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public FlatEndmill(UUID id, String name, double diameter, double height, double shankWidth, int flutes) {
        super(id, name, diameter, height, shankWidth, flutes);
    }

    /**
     * Creates a flat endmill with a new UUID.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public FlatEndmill(String name, double diameter, double height, double shankWidth, int flutes) {
        super(name, diameter, height, shankWidth, flutes);
    }

    /**
     * Creates a flat endmill with explicit overall height.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public FlatEndmill(String name, double diameter, double height, double overallHeight,
                       double shankWidth, int flutes) {
        super(name, diameter, height, overallHeight, shankWidth, flutes);
    }

    /**
     * Creates a flat endmill with the shank width equal to the diameter.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param flutes the number of flutes
     */
    public FlatEndmill(String name, double diameter, double height, int flutes) {
        super(name, diameter, height, diameter, flutes);
    }

    /**
     * Creates a flat endmill with default height (20mm) and 2 flutes.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     */
    public FlatEndmill(String name, double diameter) {
        // Shank width defaults to the cutting diameter.
        super(name, diameter, 20.0, diameter, 2);
    }

    @Override
    public double getWidthAtHeight(double heightFromTip) {
        // Flat endmill has constant diameter at all heights
        if (heightFromTip < 0) {
            // Negative heights report no width. Zero and any height above the cutting length still
            // report the full diameter.
            return 0;
        }
        return diameter;
    }

    @Override
    public double getHeightForWidth(double width) {
        // Flat endmill only has one cutting width (the diameter)
        if (Math.abs(width - diameter) < 1e-9) {
            // Zero means the full width is available right at the tip.
            return 0; // Any height is valid, return 0 as reference
        }
        return -1; // No other width is achievable
    }

    @Override
    public double getEndRadius() {
        return 0;
    }

    @Override
    public double getTipDiameter() {
        return diameter;
    }

    @Override
    public double getAngle() {
        return 0;
    }

    @Override
    public boolean hasSharpCorners() {
        return true;
    }

    @Override
    public boolean isVariableWidth() {
        return false;
    }

    @Override
    public Tool copy() {
        // Uses the new-id constructor, so the copy is a distinct endmill with its own UUID.
        FlatEndmill copy = new FlatEndmill(getName(), diameter, height, overallHeight, shankWidth, flutes);
        copyPresetsTo(copy);
        return copy;
    }

    @Override
    public String toString() {
        return "FlatEndmill[name=" + getName() + ", diameter=" + diameter + "mm]";
    }
}
