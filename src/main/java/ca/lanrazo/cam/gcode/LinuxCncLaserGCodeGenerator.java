package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Units;

import javax.annotation.Nullable;

/**
 * G-code generator for LinuxCNC laser controlled CNC machines.
 *
 * <p>Supports optional tape markers, program number and G64 path blending,
 * like the rotary LinuxCNC generator.</p>
 */
public class LinuxCncLaserGCodeGenerator extends LaserGCodeGenerator {

    /**
     * A LinuxCNC-specific laser generator with the same optional tape markers, program number and
     * blending.
     */
    public static final GCodeDialect DIALECT = GCodeDialect.LINUXCNC;

    // Dialect-specific parameters
    private final boolean useTapeMarkers;
    /**
     * Null means no O line is emitted.
     */
    private final Integer programNumber;
    /**
     * Only read when usePathBlending is true.
     */
    private final double pathBlendingTolerance;
    /**
     * Derived once in the constructor from the sign of the tolerance.
     */
    private final boolean usePathBlending;

    //--------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------

    /**
     * Creates laser LinuxCNC generator.
     *
     * @param machine machine configuration
     * @param safeZ safe retract height
     * @param power laser power
     * @param useTapeMarkers include % markers
     * @param programNumber program number (null = no number)
     * @param pathBlendingTolerance = path blending tolerance (0 = plain G64, negative = disabled)
     */
    public LinuxCncLaserGCodeGenerator(Machine machine, double safeZ, int power,
                                        boolean useTapeMarkers, @Nullable Integer programNumber,
                                       double pathBlendingTolerance) {
        // Power is stored by the laser base class for the M4 start line.
        super(machine, safeZ, power);
        this.useTapeMarkers = useTapeMarkers;
        this.programNumber = programNumber;
        this.pathBlendingTolerance = pathBlendingTolerance;
        // Zero still means plain G64; only a negative tolerance disables blending.
        this.usePathBlending = pathBlendingTolerance >= 0; // negative tolerance disables blending
    }

    public LinuxCncLaserGCodeGenerator(Machine machine, double safeZ, int power) {
        // Defaults to no % markers, no O number, and plain G64.
        this(machine, safeZ, power, false, null, 0.0);
    }
    public LinuxCncLaserGCodeGenerator(Machine machine, double safeZ) {

        // LinuxCNC lasers default to a power of 1000, while GRBL uses 255.
        this(machine, safeZ, 1000, false, null, 0.0);
    }
    /**
     * Uses the default safe Z of 25.0 and a power of 1000.
     */
    public LinuxCncLaserGCodeGenerator(Machine machine) { this(machine, DEFAULT_SAFE_Z, 1000, false, null, 0.0); }

    /**
     * The move writer checks this flag before and after the program to add both % markers.
     */
    @Override
    protected boolean useTapeMarkers() {
        return useTapeMarkers;
    }

    //--------------------------------------------------------------------------------------
    // Hook Implementations
    //--------------------------------------------------------------------------------------

    /**
     * Preamble for laser operation.
     * Emits header, bounds, optional program number, modal setup and optional path blending.
     *
     * @param gcode g-code object to append to
     * @param bounds bounds
     */
    @Override
    protected void emitPreamble(BaseGCode gcode, Bounds bounds) {
        // Unlike GRBL laser, no $32 line is written; laser state is set only by the M4 that
        // follows.
        emitGeneratorHeader(gcode, "(Laser mode)");

        // The bounds comment is skipped when no bounds were computed.
        if (bounds != null) {
            emitComment(gcode, "Bounds: " + bounds.format());
        }

        // Add program number at start if specified
        if (programNumber != null) {
            // The O line comes after the header comments and before the modal setup.
            gcode.addLine("O" + programNumber);
        }

        // Units, positioning and plane are set here because the base preamble is not called.
        gcode.addLine("G21"
            + inlineComment("mm mode"));   // Units: mm

        gcode.addLine("G90"
            + inlineComment("absolute positioning"));     // Absolute positioning

        gcode.addLine("G17"
            + inlineComment("XY plane"));   // XY plane

        // A tolerance of 0.05 gives G64 P0.05, 0.0 gives a bare G64, and a negative value gives no
        // line.
        if (usePathBlending) {
            if (pathBlendingTolerance > 0.0) {
                // Path blending with explicit tolerance
                gcode.addLine("G64 P"
                    + Units.format(pathBlendingTolerance)
                    + inlineComment("path blending with tolerance"));
            } else {
                // G64 without parameter = naive cam mode
                gcode.addLine( "G64"
                    + inlineComment("path blending - naive mode"));
            }
        }
    }

    //--------------------------------------------------------------------------------------
    // Dialect API + Helpers
    //--------------------------------------------------------------------------------------

    @Override
    public GCodeDialect getDialect() {
        // LINUXCNC selects the program end code that programEndCode uses.
        return DIALECT;
    }

    /**
     * Includes power, the setting that sets laser instances apart.
     */
    @Override
    public String toString() {
        return "LinuxCncLaserGCodeGenerator[machine=" +
               (machine != null ? machine.getName() : "null") +
               ", power=" + power + "]";
    }

}
