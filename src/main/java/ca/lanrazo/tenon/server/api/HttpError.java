package ca.lanrazo.tenon.server.api;

/**
 * An HTTP error response: a status plus a machine {@code code} and
 * human {@code message}. Handlers throw it.
 */
public final class HttpError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so a deserialized instance reads status 0 while code and message
     * survive.
     */
    private final transient int status;
    private final String code;

    /**
     * @param status  the HTTP status code to respond with
     * @param code    the machine-readable error code
     * @param message the human-readable detail (becomes the throwable's message)
     */
    public HttpError(int status, String code, String message) {
        // The detail goes into the throwable's message. code is the stable value clients match on.
        super(message);
        this.status = status;
        this.code = code;
    }

    /** A 404 for an unknown id. */
    public static HttpError notFound(String message) {
        // Every not-found uses the fixed code "not_found". Only the message varies.
        return new HttpError(404, "not_found", message);
    }

    /** A 400 for a malformed request. */
    public static HttpError badRequest(String code, String message) {
        return new HttpError(400, code, message);
    }

    /** A 422 for a payload that parsed but failed content checks. */
    public static HttpError unprocessable(String code, String message) {
        return new HttpError(422, code, message);
    }

    /** A 502 when the CAM engine is unavailable. */
    public static HttpError badGateway(String message) {
        // Its code is fixed, unlike badRequest and unprocessable, which take the caller's code.
        return new HttpError(502, "cam_unavailable", message);
    }

    /** The HTTP status code this error responds with. */
    public int status() {
        return status;
    }

    /** The machine-readable error code. */
    public String code() {
        return code;
    }
}
