package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

import javax.annotation.Nullable;

/**
 * A failed call to the LanraZo server: the HTTP status (0 when no response arrived) and a message
 * from the server's {@link ErrorDto}, whose {@code code} is one of {@link ca.lanrazo.api.dto.ErrorCodes}.
 * {@link Errors#fromResponse} picks the subclass for the codes callers branch on.
 */
public class LanraZoException extends RuntimeException {

    private final int status;

    public LanraZoException(int status, ErrorDto error) {
        this(status, error, null);
    }

    public LanraZoException(int status, ErrorDto error, @Nullable Throwable cause) {
        // The message reads "code: message (HTTP 404)". The status suffix is left off when status
        // is 0, as for an unanswered request or a failed stream dial.
        super(error.code() + ": " + error.message() + (status > 0 ? " (HTTP " + status + ")" : ""), cause);
        this.status = status;
    }

    /** The HTTP status, or 0 when the request never got a response. */
    public int status() {
        return status;
    }
}
