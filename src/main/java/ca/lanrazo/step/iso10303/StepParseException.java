package ca.lanrazo.step.iso10303;

/**
 * Thrown when a {@code .stp} file violates the ISO 10303-21 grammar this parser supports. Most
 * messages identify the character offset of the failure so a malformed file is easy to locate.
 */
public final class StepParseException extends RuntimeException {

    /**
     * This class adds no serialisable state, so a fixed serialVersionUID is enough.
     */
    private static final long serialVersionUID = 1L;

    public StepParseException(String message) {
        super(message);
    }

    public StepParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
