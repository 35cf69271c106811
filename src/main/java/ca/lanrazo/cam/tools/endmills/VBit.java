package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.tools.Tool;

import java.util.UUID;

/**
 * V-bit (V-shaped engraving bit) endmill.
 *
 * <p>The V-bit has a conical cutting profile with a specific angle.
 * This means:
 * <ul>
 *   <li>Width increases as you go up from the tip</li>
 *   <li>Cutting width depends on depth</li>
 * </ul>
 *
 * <p>The V-bit profile:
 * <ul>
 *   <li>At tip: width = tipDiameter (0 or small flat)</li>
 *   <li>Width increases linearly with height</li>
 *   <li>The angle is the included angle of the V</li>
 * </ul>
 */
public class VBit extends AbstractEndmill {

    private final double vAngle;
    private final double tipDiameter;

    /**
     * Creates a V-bit with all parameters.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param vAngle the included V angle in degrees
     * @param tipDiameter the diameter at the tip (0 for sharp point)
     * @param height the total cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public VBit(UUID id, String name, double vAngle, double tipDiameter,
                double height, double shankWidth, int flutes) {
        // Diameter is the width at the full cutting length, computed statically before the fields
        // exist.
        super(id, name, calculateMaxDiameter(vAngle, tipDiameter, height),
              height, shankWidth, flutes);
        this.vAngle = vAngle;
        this.tipDiameter = tipDiameter;
    }

    /**
     * Creates a V-bit with a new UUID.
     *
     * @param name the human-readable name
     * @param vAngle the included V angle in degrees
     * @param tipDiameter the diameter at the tip (0 for sharp point)
     * @param height the total cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public VBit(String name, double vAngle, double tipDiameter,
                double height, double shankWidth, int flutes) {
        super(name, calculateMaxDiameter(vAngle, tipDiameter, height),
              height, shankWidth, flutes);
        this.vAngle = vAngle;
        this.tipDiameter = tipDiameter;
    }

    /**
     * Creates a V-bit with explicit overall height.
     *
     * @param name the human-readable name
     * @param vAngle the included V angle in degrees
     * @param tipDiameter the diameter at the tip (0 for sharp point)
     * @param height the total cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public VBit(String name, double vAngle, double tipDiameter,
                double height, double overallHeight,
                double shankWidth, int flutes) {
        super(name, calculateMaxDiameter(vAngle, tipDiameter, height),
              height, overallHeight, shankWidth, flutes);
        this.vAngle = vAngle;
        this.tipDiameter = tipDiameter;
    }

    /**
     * Creates a single-flute V-bit whose shank width equals its maximum diameter.
     *
     * @param name the human-readable name
     * @param vAngle the included V angle in degrees
     * @param tipDiameter the diameter at the tip
     * @param height the total cutting length in mm
     */
    public VBit(String name, double vAngle, double tipDiameter, double height) {
        // Single flute, with shank width equal to the computed top width.
        this(name, vAngle, tipDiameter, height, calculateMaxDiameter(vAngle, tipDiameter, height), 1);
    }

    /**
     * Creates a V-bit with default height (20mm) and tip diameter (0).
     *
     * @param name the human-readable name
     * @param vAngle the included V angle in degrees
     */
    public VBit(String name, double vAngle) {
        // Sharp point with 0 tip diameter and a 20 mm cutting length.
        this(name, vAngle, 0.0, 20.0);
    }

    /**
     * Calculates the maximum diameter given the V-angle and height.
     *
     * @param vAngle the included V angle in degrees
     * @param tipDiameter the tip diameter in mm
     * @param height the height in mm
     * @return the maximum diameter at the top
     */
    private static double calculateMaxDiameter(double vAngle, double tipDiameter, double height) {
        // width = tipDiameter + 2 * height * tan(angle/2)
        double angleRad = Math.toRadians(vAngle) / 2;
        // Example: 60° V, 0 tip, 20 mm gives 2·20·tan 30° ≈ 23.09 mm.
        return tipDiameter + 2 * height * Math.tan(angleRad);
    }

    @Override
    public double getWidthAtHeight(double heightFromTip) {
        if (heightFromTip <= 0) {
            // At or below the tip the width is the tip flat, not zero; this differs from the ball
            // types.
            return tipDiameter;
        }
        // Above the cutting length the width is capped at the top diameter.
        if (heightFromTip > height) {
            return diameter;
        }
        // width = tipDiameter + 2 * h * tan(angle/2)
        double angleRad = Math.toRadians(vAngle) / 2;
        return tipDiameter + 2 * heightFromTip * Math.tan(angleRad);
    }

    @Override
    public double getHeightForWidth(double width) {
        // Exact tip width, within the tolerance, maps to height 0. This check must run before the
        // below-tip rejection.
        if (Math.abs(width - tipDiameter) < 1e-9) {
            return 0;
        }
        if (width < tipDiameter) {
            return -1;
        }
        // h = (width - tipDiameter) / (2 * tan(angle/2))
        double angleRad = Math.toRadians(vAngle) / 2;
        double tanHalfAngle = Math.tan(angleRad);
        // A zero or negative angle cannot be inverted, so the result is -1. This also avoids
        // dividing by zero.
        if (tanHalfAngle <= 0) {
            return -1;
        }
        // Widths larger than the top diameter are not rejected, so the height can be greater than
        // the cutting length. Example: 60° V, 10 mm gives ≈ 8.66 mm.
        return (width - tipDiameter) / (2 * tanHalfAngle);
    }

    @Override
    public double getEndRadius() {
        return 0;
    }

    @Override
    public double getTipDiameter() {
        return tipDiameter;
    }

    @Override
    public double getAngle() {
        return vAngle;
    }

    @Override
    public boolean hasSharpCorners() {
        return true;
    }

    @Override
    public boolean isVariableWidth() {
        return true;
    }

    @Override
    public Tool copy() {
        VBit copy = new VBit(getName(), vAngle, tipDiameter, height, overallHeight, shankWidth, flutes);
        copyPresetsTo(copy);
        return copy;
    }

    /**
     * Returns the included V angle in degrees.
     *
     * @return the V angle
     */
    public double getVAngle() {
        return vAngle;
    }

    @Override
    public String toString() {
        return "VBit[name=" + getName() + ", vAngle=" + vAngle + "deg, tipDiameter=" + tipDiameter + "mm]";
    }
}
