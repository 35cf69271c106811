package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

/** A request body or path that the server refused ({@code validation_failed}). */
public final class ValidationException extends LanraZoException {

    /**
     * Made from a validation_failed code, or from a bodyless 400 or 422.
     */
    public ValidationException(int status, ErrorDto error) {
        super(status, error);
    }
}
