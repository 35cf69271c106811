package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Contract for everything an a G-code generator needs to know about CNC machine.
 *
 */
public interface Machine extends Comparable<Machine> {

    /**
     * Returns the unique ID of this machine.
     *
     * <p>Must never change once the machine is created.</p>
     *
     * @return machine UUID
     */
    UUID getId();

    /**
     * Returns the human readable name of this machine.
     *
     * @return name of the machine
     */
    String getName();

    /**
     * Returns the minimum RPM the machine can implment (in positive form).
     *
     * @return minimum RPM
     */
    int getMinRpm();

    /**
     * Returns the maximum RPM the machine can implement in positive form
     *
     * @return maximum RPM
     */
    int getMaxRpm();

    /**
     * Returns the maximum feed rate.
     *
     * <p>Used as the cutting feed cap when no maximum cutting rate is configured.</p>
     *
     * @return max feed rate mm/min
     */
    double getMaxFeedRate();

    /**
     * Returns the highest commanded cutting velocity
     *
     * <p>This is the maximum speed at which the machine can cut material.</p>
     *
     * @return max cutting feed rate mm/min
     */
    double getMaxCuttingRate();

    /**
     * Returns the machine work area dimensions.
     *
     * <p>Defines the maximum X, Y, and Z extents that the machine can reach.</p>
     * <ul>
     *   <li>X = maximum X travel width (mm)</li>
     *   <li>Y = maximum Y travel depth (mm)</li>
     *   <li>Z = maximum Z travel height (mm)</li>
     * </ul>
     *
     * @return work area dimensions (X=width, Y=depth, Z=height)
     */
    Point3D getWorkArea();

    /**
     * Indicates whether the machine is spindle controlled.
     *
     * <p>Spindle-controlled machines use M3/M4 (spindle on) and M5 (spindle off) commands.
     * Laser machines use the S word for laser power instead.</p>
     *
     * @return true if machine has a dedicated spindle, false for laser machines
     */
    boolean isSpindleControl();

    /**
     * Returns the spindle spinup time in seconds.
     *
     * <p>This is the time required for the spindle to reach commanded speed after
     * M3/M4 is issued.</p>
     *
     * @return spinup time in seconds (0 if not applicable or unknown)
     */
    double getSpinUpTime();

    /**
     * Returns the mist coolant configuration.
     *
     * @return mist coolant configuration
     */
    CoolantConfig getMistCoolant();

    /**
     * Returns the air coolant configuration.
     *
     * @return air coolant configuration
     */
    CoolantConfig getAirCoolant();

    /**
     * Indicates whether the machine supports automatic tool change (ATC).
     *
     * @return true if machine has automatic tool changer capability
     */
    boolean supportsToolChange();

    /**
     * Indicates whether the machine has spindle control (M3/M4 commands).
     *
     * <p>Laser machines typically return false.</p>
     *
     * @return true if machine supports spindle commands
     */
    boolean supportsSpindle();

    /**
     * Indicates whether the machine has laser power control.
     *
     * <p>Rotary machines typically return false.</p>
     *
     * @return true if machine supports laser commands
     */
    boolean supportsLaser();

    /**
     * Returns the maximum X-axis acceleration in mm/s².
     *
     * @return x axis acceleration, or 0.0 if not configured
     */
    default double getXAcceleration() { return 0.0; }


    /**
     * Returns the maximum Y-axis acceleration in mm/s².
     *
     * @return y axis acceleration, or 0.0 if not configured
     */
    default double getYAcceleration() { return 0.0; }

    /**
     * Returns the maximum Z-axis acceleration in mm/s².
     *
     * @return z axis acceleration, or 0.0 if not configured
     */
    default double getZAcceleration() { return 0.0; }

    /**
     * Returns the laser scan line offset in millimetres.
     *
     * @return laser scan offset in mm (default: 0.0)
     */
    default double getLaserScanOffsetMm() { return 0.0;}

    /**
     * Returns the preferred G-code dialect for this machine, or {@code null} if not set.
     *
     * <p>When non-null, callers may create a correctly-configured generator directly
     * via {@link ca.lanrazo.cam.gcode.GCodeGeneratorFactory} without prompting the
     * operator for a dialect separately.</p>
     *
     * @return preferred G-code dialect, or {@code null} if not configured
     */
    @Nullable
    default GCodeDialect getGcodeDialect() { return null; }

    /**
     * Compares this machine to another machine for ordering.
     *
     * <p>Machines are compared primarily by name, with ID as a tiebreaker
     * for machines with the same name or null names.</p>
     *
     * <p><b>Ordering rules:</b></p>
     * <ol>
     *   <li>Compare by name (case-sensitive, standard string ordering)</li>
     *   <li>If both names are null, compare by ID</li>
     *   <li>If this name is null, it sorts after non-null names</li>
     *   <li>If other name is null, this sorts before it</li>
     *   <li>If names are equal, compare by ID</li>
     * </ol>
     *
     * @param other the machine to compare to
     * @return negative if this &lt; other, zero if this == other, positive if this &gt; other
     * @see #getName()
     * @see #getId()
     */
    @Override
    default int compareTo(Machine other) {
        // Orders by name, then by ID; with both names null only IDs decide, and a null name sorts
        // last.
        return NamedEntityComparator.compare(this.getName(), this.getId(),
            other.getName(), other.getId());
    }

} // interface
