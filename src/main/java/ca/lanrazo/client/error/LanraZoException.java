package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

import javax.annotation.Nullable;

/**
 * A failed call to the LanraZo server: the HTTP status (0 when no response arrived) and the server's
 * {@link ErrorDto}, whose {@code code} is one of {@link ca.lanrazo.api.dto.ErrorCodes}.
 * {@link Errors#fromResponse} picks the subclass for the codes callers branch on.
 */
public class LanraZoException extends RuntimeException {

    private final int status;
    private final ErrorDto error;

    public LanraZoException(int status, ErrorDto error) {
        this(status, error, null);
    }

    public LanraZoException(int status, ErrorDto error, @Nullable Throwable cause) {
        super(error.code() + ": " + error.message() + (status > 0 ? " (HTTP " + status + ")" : ""), cause);
        this.status = status;
        this.error = error;
    }

    /** The HTTP status, or 0 when the request never got a response. */
    public int status() {
        return status;
    }

    public ErrorDto error() {
        return error;
    }

    /** The server's stable error code, such as {@code not_found}. */
    public String code() {
        return error.code();
    }
}
