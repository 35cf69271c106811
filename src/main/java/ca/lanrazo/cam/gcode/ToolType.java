package ca.lanrazo.cam.gcode;

/**
 * The tool family G-code is generated for.
 */
public enum ToolType {
    /**
     * Rotary tool family — a spinning tool.
     */
    ROTARY,

    /**
     * Laser tool family.
     */
    LASER,
}
