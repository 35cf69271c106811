package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.tools.Tool;

import java.util.UUID;

/**
 * Tapered ball endmill - a ball endmill with a tapered body above the ball.
 *
 * <p>This is a combination of ball and V-shaped endmill geometry:
 * <ul>
 *   <li>Ball portion at the tip (radius from tip to widest point)</li>
 *   <li>Tapered portion above the ball (linear increase in width)</li>
 * </ul>
 *
 * <p>Geometric profile:
 * <ul>
 *   <li>At tip: width = 0</li>
 *   <li>At dB/2 height: width = dBall (ball diameter/widest point)</li>
 *   <li>Above dB/2: width increases linearly with taper angle</li>
 * </ul>
 */
public class TaperedBallEndmill extends AbstractEndmill {

    /**
     * Derived from tipDiameter: the ball diameter equals the tip diameter, so the taper starts at
     * full ball width.
     */
    private final double ballRadius;
    private final double tipDiameter;
    private final double taperAngle;

    /**
     * Creates a tapered ball endmill with all parameters.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param tipDiameter the ball diameter at the tip in mm
     * @param taperAngle the included taper angle in degrees
     * @param height the total cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public TaperedBallEndmill(UUID id, String name, double tipDiameter, double taperAngle,
                              double height, double shankWidth, int flutes) {
        // The stored diameter is the width at the top of the cutting length, computed before the
        // fields are set. It must stay a static helper because instance fields are not assigned
        // yet.
        super(id, name, calculateMaxDiameter(tipDiameter, taperAngle, height),
              height, shankWidth, flutes);
        this.tipDiameter = tipDiameter;
        this.ballRadius = tipDiameter / 2.0;
        this.taperAngle = taperAngle;
    }

    /**
     * Creates a tapered ball endmill with a new UUID.
     *
     * @param name the human-readable name
     * @param tipDiameter the ball diameter at the tip in mm
     * @param taperAngle the included taper angle in degrees
     * @param height the total cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public TaperedBallEndmill(String name, double tipDiameter, double taperAngle,
                               double height, double shankWidth, int flutes) {
        super(name, calculateMaxDiameter(tipDiameter, taperAngle, height),
              height, shankWidth, flutes);
        this.tipDiameter = tipDiameter;
        this.ballRadius = tipDiameter / 2.0;
        this.taperAngle = taperAngle;
    }

    /**
     * Creates a tapered ball endmill with explicit overall height.
     *
     * @param name the human-readable name
     * @param tipDiameter the ball diameter at the tip in mm
     * @param taperAngle the included taper angle in degrees
     * @param height the total cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public TaperedBallEndmill(String name, double tipDiameter, double taperAngle,
                               double height, double overallHeight,
                               double shankWidth, int flutes) {
        super(name, calculateMaxDiameter(tipDiameter, taperAngle, height),
              height, overallHeight, shankWidth, flutes);
        this.tipDiameter = tipDiameter;
        this.ballRadius = tipDiameter / 2.0;
        this.taperAngle = taperAngle;
    }

    /**
     * Creates a tapered ball endmill with default parameters.
     *
     * @param name the human-readable name
     * @param tipDiameter the ball diameter at the tip in mm
     * @param taperAngle the included taper angle in degrees
     */
    public TaperedBallEndmill(String name, double tipDiameter, double taperAngle) {
        // Shank width defaults to the top width at 20 mm, with 2 flutes. The height is also fixed
        // at 20 mm and passed separately to the width calculation.
        this(name, tipDiameter, taperAngle, 20.0, calculateMaxDiameter(tipDiameter, taperAngle, 20.0), 2);
    }

    /**
     * Calculates the maximum diameter given tip diameter, taper angle, and height.
     *
     * @param tipDiameter the tip diameter in mm
     * @param taperAngle the included taper angle in degrees
     * @param height the total height in mm
     * @return the maximum diameter (at the top)
     */
    private static double calculateMaxDiameter(double tipDiameter, double taperAngle, double height) {
        double ballRadius = tipDiameter / 2;
        double angleRad = Math.toRadians(taperAngle) / 2;
        // When the cutting length stays within the ball, the top width is the ball width.
        if (height <= ballRadius) {
            return tipDiameter;
        }
        // Example: 1 mm tip, 10° included angle, 20 mm height gives 1 + 2·19.5·tan 5° ≈ 4.41 mm.
        return tipDiameter + 2 * (height - ballRadius) * Math.tan(angleRad);
    }

    @Override
    public double getWidthAtHeight(double heightFromTip) {
        if (heightFromTip <= 0) {
            return 0;
        }
        // Above the cutting length the width is capped at the top diameter.
        if (heightFromTip > height) {
            return diameter;
        }
        // The ball runs only up to its radius; past that the width grows linearly from the tip
        // diameter, so both pieces meet at the same width.
        if (heightFromTip <= ballRadius) {
            // Ball portion: w = 2 * sqrt(2Rh - h²)
            double widthSquared = 2 * ballRadius * heightFromTip - heightFromTip * heightFromTip;
            if (widthSquared < 0) {
                return 0;
            }
            return 2 * Math.sqrt(widthSquared);
        }
        // Taper portion: w = tipDiameter + 2 * (h - r) * tan(angle/2)
        double angleRad = Math.toRadians(taperAngle) / 2;
        // Example: 1 mm tip, 10° angle, h = 5.5 gives 1 + 2·5·0.0875 ≈ 1.87 mm.
        return tipDiameter + 2 * (heightFromTip - ballRadius) * Math.tan(angleRad);
    }

    @Override
    public double getHeightForWidth(double width) {
        if (width <= 0) {
            return -1;
        }

        // Widths up to the tip diameter lie on the ball, since the ball's widest point equals the
        // tip diameter.
        if (width <= tipDiameter) {
            // Ball portion: h = r - sqrt(r² - (w/2)²)
            double halfWidth = width / 2.0;
            double discriminant = ballRadius * ballRadius - halfWidth * halfWidth;
            if (discriminant < 0) {
                return -1;
            }
            return ballRadius - Math.sqrt(discriminant);
        }

        // Taper portion: h = r + (w - tipDiameter) / (2 * tan(angle/2))
        double angleRad = Math.toRadians(taperAngle) / 2;
        double tanHalfAngle = Math.tan(angleRad);
        // Zero or negative angles leave no taper to invert, so the result is -1. This also guards
        // against dividing by zero.
        if (tanHalfAngle <= 0) {
            return -1;
        }
        // Widths beyond the top diameter are not rejected; the result is then higher than the
        // cutting length.
        return ballRadius + (width - tipDiameter) / (2 * tanHalfAngle);
    }

    @Override
    public double getEndRadius() {
        return ballRadius;
    }

    @Override
    public double getTipDiameter() {
        return tipDiameter;
    }

    @Override
    public double getAngle() {
        return taperAngle;
    }

    @Override
    public boolean hasSharpCorners() {
        return false;
    }

    @Override
    public boolean isVariableWidth() {
        return true;
    }

    @Override
    public Tool copy() {
        // The tip and angle are passed again, not the stored diameter, so the constructor
        // recomputes the top width.
        TaperedBallEndmill copy = new TaperedBallEndmill(getName(), tipDiameter, taperAngle,
                                                          height, overallHeight, shankWidth, flutes);
        copyPresetsTo(copy);
        return copy;
    }

    /**
     * Returns the ball radius in mm.
     *
     * @return the ball radius
     */
    public double getBallRadius() {
        return ballRadius;
    }

    /**
     * Returns the included taper angle in degrees.
     *
     * @return the taper angle
     */
    public double getTaperAngle() {
        return taperAngle;
    }

    @Override
    public String toString() {
        return "TaperedBallEndmill[name=" + getName() + ", tipDiameter=" + tipDiameter +
               "mm, taperAngle=" + taperAngle + "deg]";
    }
}
