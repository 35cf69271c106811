/*
 * Holds one machine's profile: speed and feed limits, work area, coolant commands, capability
 * flags, per-axis accelerations, laser scan offset and G-code dialect, all in final fields exposed
 * through the Machine getters. The shorter constructor delegates to the full one, which rejects a
 * missing id, name or work area and turns null flags and numbers into fixed defaults. Two factory
 * methods build preset profiles, each with a fresh random UUID. Equality and hashing use the id
 * alone, so the profile can serve as a map key regardless of its settings.
 */
package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Basic machine profile.
 */
public class BaseMachine implements Machine {
    /**
     * The only field used by equals and hashCode; it identifies the profile, and the other fields
     * are just its settings.
     */
    private final UUID id;
    private final String name;
    private final int minRpm;
    private final int maxRpm;
    private final double maxFeedRate;
    private final double maxCuttingRate;
    private final Point3D workArea;
    private final boolean spindleControl;
    private final double spinUpTime;
    private final CoolantConfig mistCoolant;
    private final CoolantConfig airCoolant;
    private final boolean supportsToolChange;
    private final boolean supportsSpindle;
    private final boolean supportsLaser;
    private final double xAcceleration;
    private final double yAcceleration;
    private final double zAcceleration;
    private final double laserScanOffsetMm;
    private final GCodeDialect gcodeDialect;

    /**
     * Same as the full constructor with laserScanOffsetMm passed as null, which the full
     * constructor stores as 0.
     */
    public BaseMachine(UUID id, String name, int minRpm, int maxRpm,
                       double maxFeedRate, double maxCuttingRate,
                       Point3D workArea, boolean spindleControl, double spinUpTime,
                       @Nullable CoolantConfig mistCoolant, @Nullable CoolantConfig airCoolant,
                       @Nullable Boolean supportsToolChange,
                       @Nullable Boolean supportsSpindle,
                       @Nullable Boolean supportsLaser,
                       @Nullable GCodeDialect gcodeDialect,
                       @Nullable Double xAcceleration,
                       @Nullable Double yAcceleration,
                       @Nullable Double zAcceleration) {
        this(id, name, minRpm, maxRpm, maxFeedRate, maxCuttingRate, workArea, spindleControl, spinUpTime,
            mistCoolant, airCoolant, supportsToolChange, supportsSpindle, supportsLaser, gcodeDialect,
            xAcceleration, yAcceleration, zAcceleration, null);
    }

    /**
     * Numeric limits are stored exactly as given with no range checks. For example, a minRpm above
     * maxRpm or a negative feed rate is accepted.
     */
    public BaseMachine(UUID id, String name, int minRpm, int maxRpm,
                       double maxFeedRate, double maxCuttingRate,
                       Point3D workArea, boolean spindleControl, double spinUpTime,
                       @Nullable CoolantConfig mistCoolant, @Nullable CoolantConfig airCoolant,
                       @Nullable Boolean supportsToolChange,
                       @Nullable Boolean supportsSpindle,
                       @Nullable Boolean supportsLaser,
                       @Nullable GCodeDialect gcodeDialect,
                       @Nullable Double xAcceleration,
                       @Nullable Double yAcceleration,
                       @Nullable Double zAcceleration,
                       @Nullable Double laserScanOffsetMm) {
        // A null id fails with IllegalArgumentException, but a null name or work area fails with
        // NullPointerException from requireNonNull. Callers that catch only one of these types
        // will miss the other.
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }
        this.id = id;
        this.name = Objects.requireNonNull(name, "Machine name must not be null");
        this.minRpm = minRpm;
        this.maxRpm = maxRpm;
        this.maxFeedRate = maxFeedRate;
        this.maxCuttingRate = maxCuttingRate;
        this.workArea = Objects.requireNonNull(workArea, "Work area must not be null");
        this.spindleControl = spindleControl;
        this.spinUpTime = spinUpTime;
        this.mistCoolant = mistCoolant;
        this.airCoolant = airCoolant;
        // Each Boolean is unboxed only after the null check, so a null argument picks the default
        // instead of throwing: tool change false, spindle true, laser false.
        this.supportsToolChange = supportsToolChange != null ? supportsToolChange : false;
        this.supportsSpindle = supportsSpindle != null ? supportsSpindle : true;
        this.supportsLaser = supportsLaser != null ? supportsLaser : false;
        // A null acceleration or scan offset becomes 0. That is the same value createDefault
        // passes explicitly to mean no defined acceleration.
        this.xAcceleration = xAcceleration != null ? xAcceleration : 0;
        this.yAcceleration = yAcceleration != null ? yAcceleration : 0;
        this.zAcceleration = zAcceleration != null ? zAcceleration : 0;
        this.laserScanOffsetMm = laserScanOffsetMm != null ? laserScanOffsetMm : 0;
        // Kept as null when none is given, so getGcodeDialect can return null and callers must
        // handle that case.
        this.gcodeDialect = gcodeDialect; // Can be null
    }


    /**
     * A 300 x 300 x 100 work area with spindle control on and the GRBL dialect. It calls the
     * 18-argument constructor, so the laser scan offset ends up 0. Every call draws a new UUID, so
     * two defaults with the same name are not equal.
     */
    public static BaseMachine createDefault(String name) {
        return new BaseMachine(
            UUID.randomUUID(),
            name,
            10000,      // minRpm
            30000,      // maxRpm
            5000.0,     // maxFeedRate
            3000.0,     // maxCuttingRate
            new Point3D(300.0, 300.0, 100.0),
            true,       // spindleControl
            2.0,        // spinUpTime
            CoolantConfig.MIST,
            CoolantConfig.AIR,
            false,      // supportsToolChange
            true,       // supportsSpindle
            false,      // supportsLaser
            GCodeDialect.GRBL,
            0.0,        // xAcceleration (no defined acceleration)
            0.0,        // yAcceleration (no defined acceleration)
            0.0         // zAcceleration (no defined acceleration)
        );
    }

    /**
     * 48x30-inch Long Mill Mk2 — CNC router with laser support.
     * Work area: ~1200mm x ~815mm Z=~100mm.
     * Defaults for mist and air coolant.
     */
    public static BaseMachine createLongMillMk2_48x30(String name) {
        // Spindle control is false while supportsSpindle is true, and the laser is enabled. The
        // scan offset defaults to 0 because this also goes through the 18-argument constructor.
        return new BaseMachine(
            UUID.randomUUID(),
            name,
            10000,      // minRpm
            30000,      // maxRpm
            4000.0,     // maxFeedRate
            3000.0,     // maxCuttingRate
            new Point3D(1200.0, 815.0, 100.0),
            false,      // spindleControl
            2.0,        // spinUpTime
            CoolantConfig.MIST,
            CoolantConfig.AIR,
            false,      // supportsToolChange
            true,       // supportsSpindle
            true,       // supportsLaser
            GCodeDialect.GRBL,
            750.0,      // xAcceleration
            750.0,      // yAcceleration
            500.0       // zAcceleration
        );
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinRpm() {
        return minRpm;
    }

    @Override
    public int getMaxRpm() {
        return maxRpm;
    }

    @Override
    public double getMaxFeedRate() {
        return maxFeedRate;
    }

    @Override
    public double getMaxCuttingRate() {
        return maxCuttingRate;
    }

    @Override
    public Point3D getWorkArea() {
        return workArea;
    }

    @Override
    public boolean isSpindleControl() {
        return spindleControl;
    }

    @Override
    public double getSpinUpTime() {
        return spinUpTime;
    }

    @Override
    public CoolantConfig getMistCoolant() {
        // May be null, because both coolant configs are optional constructor arguments.
        return mistCoolant;
    }

    @Override
    public CoolantConfig getAirCoolant() {
        return airCoolant;
    }

    @Override
    public boolean supportsToolChange() {
        return supportsToolChange;
    }

    @Override
    public boolean supportsSpindle() {
        return supportsSpindle;
    }

    @Override
    public boolean supportsLaser() {
        return supportsLaser;
    }

    @Override
    public double getXAcceleration() {
        return xAcceleration;
    }

    @Override
    public double getYAcceleration() {
        return yAcceleration;
    }

    @Override
    public double getZAcceleration() {
        return zAcceleration;
    }

    @Override
    public double getLaserScanOffsetMm() {
        return laserScanOffsetMm;
    }

    @Override
    public GCodeDialect getGcodeDialect() {
        return gcodeDialect;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // BaseMachine, even when both have the same id.
        if (obj == null || getClass() != obj.getClass()) return false;
        BaseMachine that = (BaseMachine) obj;
        // Name, limits and flags are ignored. Two profiles with one id but different settings
        // count as equal and share a hash bucket.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Only id and name are shown; settings are left out.
        return "BaseMachine[id=" + id + ", name=" + name + "]";
    }
}
