package ca.lanrazo.cam.gcode;

import javax.annotation.Nullable;

// Spindle G-code Generator - GRBL dialect
/**
 * G-code generator for GRBL controlled CNC machines with a spindle.
 *
 * <p>In addition to the common spindle preamble, laser mode is explicitly
 * disabled with {@code $32=0}.</p>
 *
 * Usage example:
 * <pre>
 * {@code
 *     GrblGCodeGenerator generator = new GrblGCodeGenerator(machine);
 *     GCode gcode = generator.generate(toolpath);
 * }
 * </pre>
 */
public class GrblGCodeGenerator extends SpindleGCodeGenerator {

    /**
     * The dialect produced by this generator
     */
    public static final GCodeDialect DIALECT = GCodeDialect.GRBL;

    //--------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------

    /**
     * Creates rotary GRBL generator with full options.
     *
     * @param machine machine configuration
     * @param safeZ safe height for rapid moves
     * @param rpm spindle RPM (may be null)
     * @param coolant coolant mode (may be null)
     */
    public GrblGCodeGenerator(Machine machine, double safeZ, @Nullable Integer rpm, @Nullable Coolant coolant) {
        // A null rpm or coolant is forwarded; the spindle base class decides what a missing value
        // means.
        super(machine, safeZ, rpm, coolant);
    }

    /**
     * Leaves rpm and coolant null, so the spindle base class defaults apply.
     */
    public GrblGCodeGenerator(Machine machine, double safeZ) { this(machine, safeZ, null, null); }

    /**
     * A safe Z of 25.0 is the default shared by all of the one-argument constructors.
     */
    public GrblGCodeGenerator(Machine machine) { this(machine, DEFAULT_SAFE_Z, null, null); }


    //--------------------------------------------------------------------------------------
    // Hook Implementations
    //--------------------------------------------------------------------------------------

    /**
     * Preamble for GRBL.
     *
     * @param gcode g-code object to append to
     * @param bounds bounds object
     */
    @Override
    protected void emitPreamble(BaseGCode gcode, @Nullable Bounds bounds) {
        // The common spindle setup runs first so $32=0 comes after the modal lines.
        super.emitPreamble(gcode, bounds);
        // GRBL's $32 setting persists in the controller, so a spindle job must clear laser mode in
        // case a laser job set it.
        gcode.addLine("$32=0"
            + inlineComment("disable laser mode"));
    }

    //--------------------------------------------------------------------------------------
    // Dialect API + Helpers
    //--------------------------------------------------------------------------------------

    @Override
    public GCodeDialect getDialect() { return DIALECT; }

    /**
     * A null machine prints as "null" instead of throwing.
     */
    @Override
    public String toString() {
        return "GrblGCodeGenerator[machine=" + ((machine != null) ? machine.getName() : "null") + "]";
    }


}
