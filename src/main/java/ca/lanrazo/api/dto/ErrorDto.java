package ca.lanrazo.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Uniform error body.
 *
 * <p>{@code code} is a stable string the frontend branches on. See {@link ErrorCodes}
 * for the defined set.
 *
 * <p>{@code details} carries code-specific extras. Omitted when null.
 *
 * <p>{@code currentRevision} is set on revision-conflict errors. Omitted when null.
 *
 * @param code            stable error code such as {@code not_found},
 *                        {@code revision_conflict}
 * @param message         human-readable failure message
 * @param details         optional code-specific extras
 * @param currentRevision populated on revision-conflict errors
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ErrorDto(
        String code,
        String message,
        @Nullable Map<String, Object> details,
        @Nullable Long currentRevision) {

    /** Convenience constructor: no details, no revision. */
    public ErrorDto(String code, String message) {
        // Both nullable fields are null, so NON_NULL leaves details and currentRevision out of the
        // JSON entirely.
        this(code, message, null, null);
    }
}
