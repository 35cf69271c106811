package ca.lanrazo.server.api.http;

import ca.lanrazo.server.core.Revision;

import javax.annotation.Nullable;

/**
 * Optimistic-locking guard for project mutations: compares the
 * {@code If-Match} header to the project's current revision.
 */
public final class RevisionGuard {

    private RevisionGuard() {
    }

    /**
     * Compare the {@code If-Match} header value (or {@code null} when no
     * header was sent) to {@code currentRevision}. Returns an ok result
     * when the request should proceed; otherwise a failed result carrying
     * the current revision.
     *
     * <p>A malformed (non-integer) or negative header is rejected as a
     * mismatch rather than bypassing optimistic locking.
     */
    public static Result check(@Nullable String ifMatchHeader, Revision currentRevision) {
        // Optimistic locking is opt-in: a missing or blank header always passes.
        if (ifMatchHeader == null || ifMatchHeader.isBlank()) {
            // No If-Match → allow the call.
            return new Result(true, null);
        }
        long expected;
        try {
            // Surrounding whitespace is tolerated; quoted ETag forms like "\"3\"" fail to parse
            // and count as a mismatch.
            expected = Long.parseLong(ifMatchHeader.trim());
        } catch (NumberFormatException e) {
            return new Result(false, currentRevision);
        }
        // Negative values never match, even if a revision value were negative.
        if (expected < 0) {
            return new Result(false, currentRevision);
        }
        if (expected == currentRevision.value()) {
            return new Result(true, null);
        }
        // A failed result always carries the current revision so the caller can report it; an ok
        // result never does.
        return new Result(false, currentRevision);
    }

    public record Result(boolean ok, @Nullable Revision currentRevision) {
    }
}
