package ca.lanrazo.cam.toolpath;

/**
 * Signals that a toolpath-generation run was cancelled before it completed.
 *
 * <p>Lets callers distinguish user cancellation from a genuine computation failure.
 */
public class CancelledException extends RuntimeException {

    /**
     * Constructs a new {@code CancelledException} with a default message.
     */
    public CancelledException() {
        // Unchecked, so it can travel out of generation code without every method declaring it.
        super("Toolpath generation was cancelled");
    }

    /**
     * Constructs a new {@code CancelledException} with a custom message.
     *
     * @param message the detail message
     */
    public CancelledException(final String message) {
        // The message is passed through as given; no cancellation state is attached.
        super(message);
    }
}
