package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

/** The project, part, operation or library item named does not exist ({@code not_found}). */
public final class NotFoundException extends LanraZoException {

    /**
     * Made by Errors.fromResponse for a not_found code or a bodyless 404.
     */
    public NotFoundException(int status, ErrorDto error) {
        super(status, error);
    }
}
