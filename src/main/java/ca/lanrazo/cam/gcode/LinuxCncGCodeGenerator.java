package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Units;

import javax.annotation.Nullable;

/**
 * G-code generator for LinuxCNC controlled CNC machines.
 *
 * <h3>LinuxCNC-specific features:</h3>
 * <ul>
 *   <li>Program numbers: O12345 at start (optional)</li>
 *   <li>Tape markers: % at start and end (optional)</li>
 *   <li>Path blending: G64 or G64 P{tolerance} (optional)</li>
 * </ul>
 *
 * <h3>Path blending:</h3>
 * <ul>
 *   <li>G64 without param: naive cam mode</li>
 *   <li>G64 P{value}: User-specified tolerance</li>
 * </ul>
 */
public class LinuxCncGCodeGenerator extends SpindleGCodeGenerator {

    /**
     * A LinuxCNC-specific rotary generator that adds tape markers, a program number and path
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
     * Creates rotary LinuxCNC generator with full options.
     *
     * @param machine machine configuration
     * @param safeZ safe height
     * @param rpm spindle speed (may be null)
     * @param coolant coolant mode (may be null)
     * @param useTapeMarkers include % at start/end
     * @param programNumber program number for O code (null = no O code)
     * @param pathBlendingTolerance Max allowable deviation.
     *                              Set to 0.0 for plain G64 (naive mode).
     *                              Negative disables blending.
     */
    public LinuxCncGCodeGenerator(Machine machine, double safeZ, @Nullable Integer rpm, @Nullable Coolant coolant,
                                  boolean useTapeMarkers, @Nullable Integer programNumber, double pathBlendingTolerance) {
        super(machine, safeZ, rpm, coolant);
        this.useTapeMarkers = useTapeMarkers;
        this.programNumber = programNumber;
        this.pathBlendingTolerance = pathBlendingTolerance;
        // A tolerance of 0.0 still enables blending as plain G64; only negative values turn it
        // off.
        this.usePathBlending = pathBlendingTolerance >= 0; // negative tolerance disables blending
    }

    public LinuxCncGCodeGenerator(Machine machine, double safeZ, Integer rpm, Coolant coolant) {
        // The short constructors default to no % markers, no O number, and plain G64.
        this(machine, safeZ, rpm, coolant, false, null, 0.0);
    }
    /**
     * Same defaults as above, with rpm and coolant left null.
     */
    public LinuxCncGCodeGenerator(Machine machine, double safeZ) { this(machine, safeZ, null, null, false, null, 0.0);}
    /**
     * Uses the default safe Z of 25.0.
     */
    public LinuxCncGCodeGenerator(Machine machine) {this(machine, DEFAULT_SAFE_Z, null, null, false, null, 0.0); }

    //--------------------------------------------------------------------------------------
    // Hook Implementations
    //--------------------------------------------------------------------------------------

    /**
     * Returns whether to wrap program with % tape markers.
     *
     * @return true if tape markers should be included
     */
    @Override
    protected boolean useTapeMarkers() {
        // The move writer checks this flag before and after the program to add both % markers.
        return useTapeMarkers;
    }

    /**
     * Enhanced preamble with program number and path blending
     *
     * @param gcode g-code object to append to
     * @param bounds bounds object
     */
    @Override
    protected void emitPreamble(BaseGCode gcode, @Nullable Bounds bounds) {
        // The common spindle preamble runs first, so the O number comes after it.
        super.emitPreamble(gcode, bounds);

        // Add program number at start if specified
        if (programNumber != null) {
            // The number is not range-checked; for example 12345 produces O12345.
            gcode.addLine("O" + programNumber);
        }

        // A tolerance of 0.05 gives G64 P0.05, 0.0 gives a bare G64, and -1 gives no G64 line.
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
        // DIALECT is LINUXCNC, which also selects the program end code.
        return DIALECT;
    }

    /**
     * Unlike the laser variant, this output does not include any settings.
     */
    @Override
    public String toString() {
        return "LinuxCncGCodeGenerator[machine=" +
               (machine != null ? machine.getName() : "null") + "]";
    }

}
