package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.tools.Tool;

import java.util.UUID;

/**
 * Burr endmill.
 *
 * <p>Geometric profile is the same as {@link FlatEndmill}. The flute
 * count is represented by the {@link #getFlutes()} property.
 */
public class BurrEndmill extends FlatEndmill {

    /**
     * Creates a burr endmill with all parameters.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BurrEndmill(UUID id, String name, double diameter, double height, double shankWidth, int flutes) {
        // Geometry and validation all come from FlatEndmill; this class only changes the type seen
        // by equals, copy and toString.
        super(id, name, diameter, height, shankWidth, flutes);
    }

    /**
     * Creates a burr endmill with a new UUID.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BurrEndmill(String name, double diameter, double height, double shankWidth, int flutes) {
        super(name, diameter, height, shankWidth, flutes);
    }

    /**
     * Creates a burr endmill with explicit overall height.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes
     */
    public BurrEndmill(String name, double diameter, double height, double overallHeight,
                       double shankWidth, int flutes) {
        super(name, diameter, height, overallHeight, shankWidth, flutes);
    }

    /**
     * Creates a burr endmill with the shank width equal to the diameter.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param flutes the number of flutes
     */
    public BurrEndmill(String name, double diameter, double height, int flutes) {
        super(name, diameter, height, diameter, flutes);
    }

    /**
     * Creates a burr endmill with default height (12mm).
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param flutes the number of flutes
     */
    public BurrEndmill(String name, double diameter, int flutes) {
        // Defaults: 12 mm cutting length and shank width equal to the diameter; the flute count
        // has no default here.
        super(name, diameter, 12.0, diameter, flutes);
    }

    @Override
    public Tool copy() {
        // Rebuilt as a BurrEndmill so the copy keeps its subclass rather than becoming a plain
        // FlatEndmill.
        BurrEndmill copy = new BurrEndmill(getName(), diameter, height, overallHeight, shankWidth, flutes);
        copyPresetsTo(copy);
        return copy;
    }

    @Override
    public String toString() {
        return "BurrEndmill[name=" + getName() + ", diameter=" + diameter + "mm, flutes=" + flutes + "]";
    }
}
