package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.Units;

/**
 * Base class for laser cutter/engraver G-code generation.
 *
 * <p>Provides laser-specific behavior while taking the program end code
 * from the dialect.</p>
 *
 * <p>Laser mode specific features:</p>
 * <ul>
 *   <li>S values control laser power, NOT spindle speed</li>
 *   <li>M4 dynamic mode at program start</li>
 *   <li>M5 at program end to stop lasing</li>
 *   <li>Rapid moves carry S0 so the laser is off while travelling</li>
 * </ul>
 */
public abstract class LaserGCodeGenerator extends BaseGCodeGenerator {

    /**
     * Power is used only for the S value on the M4 start line; each move's S comes from the move
     * itself.
     */
    protected final int power;

    /**
     * Creates a laser G-code generator with specified power.
     *
     * @param machine machine configuration (can be null for defaults)
     * @param safeZ safe retract height
     * @param power laser power
     */
    protected LaserGCodeGenerator(Machine machine, double safeZ, int power) {
        // The base class stores the machine and safe Z that are used for retract and limits.
        super(machine, safeZ);
        this.power = power;
    }

    /**
     * Returns the dialect-specific program end code.
     *
     * @return program end command
     */
    protected final String programEndCode() {
        // Resolved through the subclass's getDialect, so each dialect supplies its own end code.
        return getDialect().programEndCode();
    }

    /**
     * Marked final so no laser subclass can report itself as rotary.
     */
    @Override
    public final ToolType getToolType() { return ToolType.LASER; }

    //--------------------------------------------------------------------------------------
    // Hook Implementations
    //--------------------------------------------------------------------------------------

    /**
     * Emits laser-specific program start.
     * Adds M4 (dynamic laser) to enable laser during actual cutting operations.
     *
     * @param gcode g-code object to append to
     * @param toolpath the toolpath being processed (unused for laser)
     * @param state modal state tracker (unused for laser)
     */
    @Override
    protected void emitProgramStart(BaseGCode gcode, Toolpath toolpath, GenerationState state) {
        // Enable laser at start of program (dynamic mode)
        gcode.addLine("M4 S" + power
            + inlineComment("laser on - dynamic mode"));
    }

    /**
     * Emits laser-specific program end.
     * Adds M5 to turn laser off, Z retract, return to origin, program end.
     *
     * @param gcode generated G-code
     */
    @Override
    protected void emitProgramEnd(BaseGCode gcode) {
        // Safe shutdown for laser machines
        gcode.addLine("M5"
            + inlineComment("laser off"));              // Turn laser OFF first

        // Both retract moves carry S0 so the laser cannot fire while returning.
        gcode.addLine("G0 Z" + Units.format(safeZ) + " S0"
            + inlineComment("retract"));

        // The move to origin comes after the Z retract, so XY travel happens at safe height.
        gcode.addLine("G0 X0 Y0 S0"
            + inlineComment("return to origin"));

        // The end code comes from the dialect, so GRBL and LinuxCNC may end differently.
        gcode.addLine(programEndCode() + inlineComment("program end"));
    }

    /**
     * Emits laser power. The S word is always set explicitly (S0 when the move
     * carries no power) so the last set value is never reused by accident.
     *
     * @param line string builder being constructed
     * @param move tool move being processed
     */
    @Override
    protected void appendPower(StringBuilder line, ToolMove move) {
        // A move with no power gets S0, and a fractional value is truncated by intValue.
        line.append(" S").append((move.getPower() != null) ? move.getPower().intValue() : 0);
    }

    /**
     * Generates G-code for an rapid move (movement between cuts).
     * Ensures the laser is turned off for the move.
     *
     * Note: All Laser Generators need "S0"
     *
     * @param gcode The base g-code image we are generating
     * @param from starting position
     * @param to ending position
     */
    @Override
    protected void generateRapid(BaseGCode gcode, Point3D from, Point3D to) {
        // Ignores the from point: the full target is written on every rapid.
        StringBuilder line = new StringBuilder();
        line.append("G0")
            .append(" X").append(Units.format(to.x()))
            .append(" Y").append(Units.format(to.y()))
            .append(" Z").append(Units.format(to.z()))
            .append(" S0");

        gcode.addLine(line.toString());
    }

}
