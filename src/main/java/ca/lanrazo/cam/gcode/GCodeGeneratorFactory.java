package ca.lanrazo.cam.gcode;

import javax.annotation.Nullable;

/**
 * Factory for creating GCodeGenerator instances.
 */
public final class GCodeGeneratorFactory {

    /**
     * Private so the class holds only static helpers and cannot be instantiated.
     */
    private GCodeGeneratorFactory() {
        // Factory class - no instantiation
    }

    /**
     * Creates FULL featured G-code generator.
     * Example usage:
     * <pre>{@code
     *   GCodeGenerator gen = GCodeGeneratorFactory.create(machine, 25.0, ToolType.ROTARY, GCodeDialect.GRBL);
     *   GCodeGenerator laser = GCodeGeneratorFactory.create(machine, 10.0, ToolType.LASER, GCodeDialect.GRBL);
     * }</pre>
     *
     * @param machine machine configuration (can be null)
     * @param safeZ safe height for rapid moves
     * @param toolType type of tool (ROTARY, LASER)
     * @param dialect G-code dialect (GRBL, LinuxCNC, etc.)
     * @return a new GCodeGenerator instance
     * @throws IllegalArgumentException if toolType or dialect is null
     */
    public static GCodeGenerator create(Machine machine, double safeZ, ToolType toolType, GCodeDialect dialect) {
        // Checked before the switch so a null gives this message instead of the
        // NullPointerException a switch on a null enum would throw.
        if (toolType == null) {
            throw new IllegalArgumentException("Tool type cannot be null");
        }
        // Checked here even though only the helpers switch on it, so both tool types fail the same
        // way on a missing dialect.
        if (dialect == null) {
            throw new IllegalArgumentException("Dialect cannot be null");
        }

        // Switch expression over the enum with no default: a new ToolType will not compile until
        // it is handled here.
        return switch (toolType) {
            // Uses the dialect's default spindle settings; createRotary is the path for explicit
            // RPM and coolant.
            case ROTARY -> createRotaryGenerator(machine, safeZ, dialect);
            // Uses each dialect's default power, 255 for GRBL and 1000 for LinuxCNC, which differ;
            // use createLaser to set power explicitly.
            case LASER -> createLaserGenerator(machine, safeZ, dialect);
        };
    }


    /**
     * Creates a rotary G-code generator with explicit spindle speed and coolant.
     * Example usage:
     * <pre>{@code
     *   GCodeGenerator gen = GCodeGeneratorFactory.createRotary(machine, 25.0, GCodeDialect.GRBL, 18000, Coolant.NONE);
     *   GCodeGenerator gen = GCodeGeneratorFactory.createRotary(machine, 25.0, GCodeDialect.GRBL, null, null);
     * }</pre>
     *
     * @param machine machine config (can be null)
     * @param safeZ safe retract height for safe travel (mm)
     * @param dialect G-code dialect (required)
     * @param rpm spindle RPM, or null
     * @param coolant coolant type to activate, or null
     * @return configured rotary generator
     * @throws IllegalArgumentException if dialect is null
     */
    public static GCodeGenerator createRotary(Machine machine, double safeZ, GCodeDialect dialect, @Nullable Integer rpm, @Nullable Coolant coolant) {
        // Same null guard as create, since this method switches on the dialect directly.
        if (dialect == null) {
            throw new IllegalArgumentException("Dialect cannot be null");
        }

        // GRBL and GRBLHAL share one generator, and both report DIALECT as GRBL.
        return switch (dialect) {
            // A null rpm or coolant is passed through unchanged to the spindle base class.
            case GRBL, GRBLHAL -> new GrblGCodeGenerator(machine, safeZ, rpm, coolant);
            case LINUXCNC -> new LinuxCncGCodeGenerator(machine, safeZ, rpm, coolant);
        };
    }

    /**
     * Creates a laser G-code generator with specified power.
     *
     * @param machine machine configuration
     * @param safeZ safe height
     * @param dialect G-code dialect
     * @param power laser power
     * @return a LaserGCodeGenerator instance
     * @throws IllegalArgumentException if dialect is null
     */
    public static GCodeGenerator createLaser(Machine machine, double safeZ, GCodeDialect dialect, int power) {
        // Same null guard as create, since this method switches on the dialect directly.
        if (dialect == null) {
            throw new IllegalArgumentException("Dialect cannot be null");
        }

        // Power is passed as given with no range check; it becomes the S value of the M4 start
        // line.
        return switch (dialect) {
            case GRBL, GRBLHAL -> new GrblLaserGCodeGenerator(machine, safeZ, power);
            case LINUXCNC -> new LinuxCncLaserGCodeGenerator(machine, safeZ, power);
        };
    }


    /**
     * Creates a rotary G-code generator with default spindle settings (internal - for create() method).
     *
     * @param machine machine configuration
     * @param safeZ safe height
     * @param dialect G-code dialect
     * @return a SpindleGCodeGenerator instance
     */
    private static GCodeGenerator createRotaryGenerator(Machine machine, double safeZ, GCodeDialect dialect) {
        // Callers have already rejected a null dialect, so this switch is not guarded again.
        return switch (dialect) {
            case GRBL, GRBLHAL -> new GrblGCodeGenerator(machine, safeZ);
            case LINUXCNC -> new LinuxCncGCodeGenerator(machine, safeZ);
        };
    }

    /**
     * Creates a laser G-code generator with the dialect's default power (internal - for create() method).
     *
     * @param machine machine configuration
     * @param safeZ safe height
     * @param dialect G-code dialect
     * @return a LaserGCodeGenerator instance
     */
    private static GCodeGenerator createLaserGenerator(Machine machine, double safeZ, GCodeDialect dialect) {
        // The two-argument constructors supply the power default: 255 for GRBL and 1000 for
        // LinuxCNC.
        return switch (dialect) {
            case GRBL, GRBLHAL -> new GrblLaserGCodeGenerator(machine, safeZ);
            case LINUXCNC -> new LinuxCncLaserGCodeGenerator(machine, safeZ);
        };
    }

    /**
     * Checks if a tool type and dialect are supported.
     *
     * @param toolType tool type to check
     * @param dialect G-code dialect to check
     * @return true if supported, false otherwise
     */
    public static boolean isSupported(ToolType toolType, GCodeDialect dialect) {
        // A null tool type or dialect is the only unsupported case; every non-null pair returns
        // true.
        if (toolType == null || dialect == null) {
            return false;
        }

        // Currently all combinations are supported
        return true;
    }
}
