package ca.lanrazo.tenon.client;

/**
 * Thrown when a Tenon operation fails. {@link #code()} carries the error
 * code; {@link #status()} is the HTTP status (0 for a client-side failure).
 */
public class TenonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** HTTP status returned by the server (0 for a transport-level failure). */
    private final transient int status;

    /** Machine-readable error code. */
    private final String code;

    public TenonException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** A client-side failure (e.g. transport error) with no server {@code status}. */
    public TenonException(String message, Throwable cause) {
        super(message, cause);
        // Status 0 with code "transport" marks a failure that never got an HTTP response.
        this.status = 0;
        this.code = "transport";
    }

    public int status() {
        return status;
    }

    public String code() {
        return code;
    }
}
