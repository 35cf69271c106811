package ca.lanrazo.cam.gcode;

/**
 * Interface for converting toolpaths to G-code.
 *
 * <p>Implementations should provide dialect specific G-code generations
 * (e.g., GRBL, LinuxCNC) and support for differnt requirements(e.g., spindle, laser).</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 *     GCodeGenerator generator = new GrblGCodeGenerator(machine);
 *     GCode gcode = generator.generate(toolpath);
 * }</pre>
 *
 * @see GrblGCodeGenerator
 * @see LinuxCncGCodeGenerator
 */
public interface GCodeGenerator {

    /**
     * Generates G-code from a toolpath.
     *
     * @param toolpath input toolpath
     * @return Generated G-code
     */
    GCode generate(Toolpath toolpath);

    /**
     * Returns the G-code dialect this generator implements.
     *
     * @return Dialect
     */
    GCodeDialect getDialect();

    /**
     * Returns the type of tool this generator supports.
     *
     * @return Tool type (ROTARY unless overridden)
     */
    default ToolType getToolType() {
        // Only LaserGCodeGenerator overrides this here, and it makes the override final, so every
        // laser subclass reports LASER and every rotary one inherits ROTARY.
        return ToolType.ROTARY;
    }

}// interface
