package ca.lanrazo.client.error;

import ca.lanrazo.api.dto.ErrorDto;

import javax.annotation.Nullable;

/** An If-Match revision that is no longer current ({@code revision_conflict}). */
public final class RevisionConflictException extends LanraZoException {

    public RevisionConflictException(int status, ErrorDto error) {
        super(status, error);
    }

    /** The project's revision at the time of the conflict, when the server sent it. */
    @Nullable
    public Long currentRevision() {
        return error().currentRevision();
    }
}
