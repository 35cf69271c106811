package ca.lanrazo.cam.gcode;

/**
 * G-code generator for GRBL laser cutting/engraving.
 *
 * Laser mode specific features:
 * <ul>
 *   <li>S values control laser power, NOT spindle speed</li>
 *   <li>Laser mode is enabled in the preamble with {@code $32=1}</li>
 * </ul>
 */
public class GrblLaserGCodeGenerator extends LaserGCodeGenerator {

    /**
     * This also covers GRBLHAL, since the factory maps both to this class.
     */
    public static final GCodeDialect DIALECT = GCodeDialect.GRBL;

    //--------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------

    public GrblLaserGCodeGenerator(Machine machine, double safeZ, int power) {
        // Power is not range-checked here or in the base class.
        super(machine, safeZ, power);
    }

    public GrblLaserGCodeGenerator(Machine machine, double safeZ) {
        // GRBL uses a default power of 255.
        this(machine, safeZ, 255);
    }

    public GrblLaserGCodeGenerator(Machine machine) {
        // Uses the default safe Z of 25.0 and GRBL power of 255.
        this(machine, DEFAULT_SAFE_Z, 255);
    }


    //--------------------------------------------------------------------------------------
    // Hook Implementations
    //--------------------------------------------------------------------------------------

    /**
     * Preamble for laser operation.
     * Sets mm units, absolute positioning, XY plane and enables laser mode ($32=1).
     *
     * @param gcode g-code object to append to
     * @param bounds bounds object
     */
    @Override
    protected void emitPreamble(BaseGCode gcode, Bounds bounds) {
        // Does not call the base class preamble; the laser setup below is written out in full.
        emitGeneratorHeader(gcode, "(Laser mode)");

        // The bounds comment is skipped when no bounds were computed.
        if (bounds != null) {
            emitComment(gcode, "Bounds: " + bounds.format());
        }

        gcode.addLine("G21"
            + inlineComment("mm mode"));   // Units: mm

        gcode.addLine("G90"
            + inlineComment("absolute positioning"));     // Absolute positioning

        gcode.addLine("G17"
            + inlineComment("XY plane"));   // XY plane

        // Laser mode is set last, after units and positioning, and persists in the controller
        // after the job.
        gcode.addLine("$32=1"
            + inlineComment("enable laser mode"));  // Enable laser mode
    }

    //--------------------------------------------------------------------------------------
    // Dialect API + Helpers
    //--------------------------------------------------------------------------------------

    @Override
    public GCodeDialect getDialect() {
        return DIALECT;
    }

    /**
     * Includes power because it is the only setting that sets laser instances apart.
     */
    @Override
    public String toString() {
        return "GrblLaserGCodeGenerator[machine=" +
               (machine != null ? machine.getName() : "null") +
               ", power=" + power + "]";
    }

}
