package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorCodes;
import ca.lanrazo.api.dto.ErrorDto;

import javax.annotation.Nullable;

/** Maps a non-2xx response to the exception for its error code. */
public final class Errors {

    private Errors() {
    }

    /**
     * @param status the HTTP status
     * @param error  the parsed error body, or null when the body was empty or not an ErrorDto
     */
    public static LanraZoException fromResponse(int status, @Nullable ErrorDto error) {
        // Without a body the mapping rests on the status alone.
        ErrorDto e = error != null && error.code() != null ? error : new ErrorDto(switch (status) {
            case 404 -> ErrorCodes.NOT_FOUND;
            // Both 400 and 422 map to validation_failed, so callers get a ValidationException.
            case 400, 422 -> ErrorCodes.VALIDATION_FAILED;
            default -> ErrorCodes.INTERNAL;
        }, "HTTP " + status);
        // Only these three codes have subclasses. Any other code, including the status-only
        // fallback to internal, yields the base exception.
        return switch (e.code()) {
            case ErrorCodes.NOT_FOUND -> new NotFoundException(status, e);
            case ErrorCodes.REVISION_CONFLICT -> new RevisionConflictException(status, e);
            case ErrorCodes.VALIDATION_FAILED -> new ValidationException(status, e);
            default -> new LanraZoException(status, e);
        };
    }
}
