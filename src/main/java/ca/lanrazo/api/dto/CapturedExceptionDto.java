package ca.lanrazo.api.dto;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * API mirror of a captured exception, with a stable {@code id} and a {@code timestampMs}
 * the client can use for ordering / dedupe.
 *
 * @param id            stable identifier the client can dedupe on
 * @param timestampMs   ms timestamp of the capture
 * @param source        producer-domain id
 * @param projectId     the project that owned the failing operation, or null
 * @param exceptionClass class name of the exception
 * @param message       human-readable message; null when the throwable had none
 * @param libcamOrigin  true when the exception originated in libCAM code
 * @param stackTrace    full stack trace as captured
 * @param causes        the Throwables in the cause chain
 * @param context       producer-supplied diagnostic key-values
 */
public record CapturedExceptionDto(
        String id,
        long timestampMs,
        String source,
        @Nullable String projectId,
        String exceptionClass,
        @Nullable String message,
        boolean libcamOrigin,
        String stackTrace,
        List<Cause> causes,
        Map<String, Object> context) {

    /**
     * Null lists and maps become empty, and both are copied into immutable collections, so later
     * changes to the caller's collections never reach the DTO. List.copyOf and Map.copyOf reject
     * null elements, keys and values, so a context value of null fails here.
     */
    public CapturedExceptionDto {
        causes  = causes  == null ? List.of() : List.copyOf(causes);
        context = context == null ? Map.of()  : Map.copyOf(context);
    }

    /**
     * One link of the cause chain, holding only the class name and the message, which may be null.
     */
    public record Cause(String exceptionClass, @Nullable String message) {}
}
