package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.tools.Tool;

import java.util.UUID;

/**
 * Ball endmill - a hemispherical cutting end.
 *
 * <p>The ball endmill has a hemispherical profile where the cutting
 * surface is a quarter-circle arc from the centerline to the sides:
 * <ul>
 *   <li>At tip: radius = 0</li>
 *   <li>At middle: radius = diameter/2</li>
 *   <li>At top: radius = diameter/2</li>
 * </ul>
 */
public class BallEndmill extends AbstractEndmill {

    private final double ballRadius;

    /**
     * Creates a ball endmill with all parameters.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param diameter the ball diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BallEndmill(UUID id, String name, double diameter, double height, double shankWidth, int flutes) {
        super(id, name, diameter, height, shankWidth, flutes);
        // Ball radius is half the diameter, so the ball alone spans the full cutting width.
        // Example: 6 mm diameter gives a 3 mm radius.
        this.ballRadius = diameter / 2.0;
    }

    /**
     * Creates a ball endmill with a new UUID.
     *
     * @param name the human-readable name
     * @param diameter the ball diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BallEndmill(String name, double diameter, double height, double shankWidth, int flutes) {
        super(name, diameter, height, shankWidth, flutes);
        this.ballRadius = diameter / 2.0;
    }

    /**
     * Creates a ball endmill with explicit overall height.
     *
     * @param name the human-readable name
     * @param diameter the ball diameter in mm
     * @param height the cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BallEndmill(String name, double diameter, double height, double overallHeight,
                       double shankWidth, int flutes) {
        super(name, diameter, height, overallHeight, shankWidth, flutes);
        this.ballRadius = diameter / 2.0;
    }

    /**
     * Creates a ball endmill with default parameters.
     *
     * @param name the human-readable name
     * @param diameter the ball diameter in mm
     */
    public BallEndmill(String name, double diameter) {
        // Defaults: 20 mm cutting length, shank width equal to the diameter, 2 flutes.
        this(name, diameter, 20.0, diameter, 2);
    }

    @Override
    public double getWidthAtHeight(double heightFromTip) {
        if (heightFromTip <= 0) {
            return 0;
        }
        // Above the ball's equator the sides are straight, so the width stays at the full diameter
        // up to any height.
        if (heightFromTip >= ballRadius) {
            return diameter;
        }
        // Width of ball at height h: 2 * sqrt(2Rh - h²)
        double widthSquared = 2 * ballRadius * heightFromTip - heightFromTip * heightFromTip;
        // Only reachable when the height is outside the ball range; kept so sqrt never sees a
        // negative value.
        if (widthSquared < 0) {
            return 0;
        }
        return 2 * Math.sqrt(widthSquared);
    }

    @Override
    public double getHeightForWidth(double width) {
        if (width <= 0) {
            return -1;
        }
        // Widths wider than the ball cannot be reached, so the result is -1.
        if (width > diameter) {
            return -1;
        }
        // After the previous check this only matches width equal to the diameter; that width is
        // first reached at the equator. Example: 6 mm ball gives 3 mm.
        if (width >= diameter) {
            return ballRadius;
        }

        // Solve: h = r - sqrt(r² - (w/2)²)
        // This is the lower hemisphere of the ball
        double halfWidth = width / 2.0;
        double discriminant = ballRadius * ballRadius - halfWidth * halfWidth;
        if (discriminant < 0) {
            return -1;
        }
        // Lower root of the circle equation. Example: r = 3, w = 4 gives 3 - sqrt(9 - 4) ≈ 0.76
        // mm.
        return ballRadius - Math.sqrt(discriminant);
    }

    @Override
    public double getEndRadius() {
        return ballRadius;
    }

    @Override
    public double getTipDiameter() {
        return 0;
    }

    @Override
    public double getAngle() {
        return 0;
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
        // Built through the new-id constructor, so the copy gets a fresh UUID and is not equal to
        // this endmill.
        BallEndmill copy = new BallEndmill(getName(), diameter, height, overallHeight, shankWidth, flutes);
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

    @Override
    public String toString() {
        return "BallEndmill[name=" + getName() + ", diameter=" + diameter + "mm]";
    }
}
