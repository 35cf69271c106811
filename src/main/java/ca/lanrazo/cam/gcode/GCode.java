package ca.lanrazo.cam.gcode;

import java.util.List;

/**
 * Represents G-code output from all or part of a machining program.
 */
public interface GCode {

    /**
     * Returns full G-code as a single string
     */
    String asString();

    /**
     * Returns lines as a list for streaming and pagination
     */
    List<String> asLines();

    /**
     * Gets number of lines
     */
    default int lineCount() {
        // Each call builds the full line list through asLines, so it costs as much as that call.
        return asLines().size();
    }

    /**
     * Checks if empty
     */
    default boolean isEmpty() {
        return asLines().isEmpty();
    }
}
