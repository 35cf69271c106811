package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

/** An If-Match revision that is no longer current ({@code revision_conflict}). */
public final class RevisionConflictException extends LanraZoException {

    /**
     * Made only from a revision_conflict code; no status alone maps here.
     */
    public RevisionConflictException(int status, ErrorDto error) {
        super(status, error);
    }
}
