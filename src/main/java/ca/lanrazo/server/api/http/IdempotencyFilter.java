package ca.lanrazo.server.api.http;

import ca.lanrazo.server.core.IdempotencyStore;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thin Javalin before/after pair that wraps every mutating request with
 * the {@link IdempotencyStore}.
 *
 * <p>Lifecycle per request:
 * <ol>
 *   <li>No {@code Idempotency-Key} header → filter is a no-op.</li>
 *   <li>Verb is not POST/PUT/PATCH/DELETE, or the path is read-only → no-op.</li>
 *   <li>{@code begin(key, fingerprint)} decides how to proceed.</li>
 *   <li>{@code Replay} → write the cached status/body/{@code X-Project-Revision}
 *       and {@code skipRemainingHandlers()}.</li>
 *   <li>{@code Conflict} → a request with the same key is still in progress
 *       → return {@code 409 idempotency_key_conflict}.</li>
 *   <li>{@code Reuse} → key was used for a different request shape → return
 *       {@code 422 idempotency_key_reuse}.</li>
 *   <li>Otherwise → record the key as a request attribute and fall through.
 *       After the handler returns, {@code complete(key, response)} stores the
 *       status, body and revision header, or {@code abort(key)} is called on
 *       a 5xx status.</li>
 * </ol>
 */
public final class IdempotencyFilter {

    static final String HEADER = "Idempotency-Key";
    private static final String CAPTURE_ATTR = "lanrazo.idempotency.key";
    private static final String REVISION_HEADER = "X-Project-Revision";
    private static final Set<HandlerType> MUTATING =
            Set.of(HandlerType.POST, HandlerType.PUT, HandlerType.PATCH, HandlerType.DELETE);

    private final IdempotencyStore store;

    public IdempotencyFilter(IdempotencyStore store) {
        this.store = store;
    }

    public void before(Context ctx) {
        String key = ctx.header(HEADER);
        // Blank keys count as absent, and read-only paths using POST skip bookkeeping entirely.
        if (key == null || key.isBlank() || !MUTATING.contains(ctx.method()) || isReadOnly(ctx.path())) {
            return;
        }
        // Computed before begin() so a same-key request with a different body or query is reported
        // as Reuse.
        String fingerprint = fingerprint(ctx);
        IdempotencyStore.Decision decision = store.begin(key, fingerprint);
        switch (decision) {
            case IdempotencyStore.Replay r -> {
                writeCached(ctx, r.response());
                // Stops the endpoint from running a second time; the cached response alone is
                // returned.
                ctx.skipRemainingHandlers();
            }
            case IdempotencyStore.Conflict c -> {
                writeError(ctx, 409, "idempotency_key_conflict",
                        "a request with this Idempotency-Key is still in progress");
                // The in-flight key is left untouched here; only the request that began it
                // completes or aborts it.
                ctx.skipRemainingHandlers();
            }
            case IdempotencyStore.Reuse r -> {
                writeError(ctx, 422, "idempotency_key_reuse",
                        "this Idempotency-Key was already used for a different request");
                ctx.skipRemainingHandlers();
            }
            // Any other decision value is treated as a fresh start and the key is stashed for
            // after().
            default -> {
                // Fresh request. Stash the key on the context so after()
                // can persist the response (status, body, revision).
                ctx.attribute(CAPTURE_ATTR, key);
            }
        }
    }

    public void after(Context ctx) {
        // Absent for no-op and short-circuited requests, so replays, conflicts and reuses are
        // never re-stored.
        String key = ctx.attribute(CAPTURE_ATTR);
        if (key == null) {
            return;
        }
        int status = ctx.statusCode();
        // Don't cache a server error; abort() releases the key so a
        // retry starts fresh.
        if (status >= 500) {
            store.abort(key);
            return;
        }
        store.complete(key, new IdempotencyStore.CachedResponse(
                status,
                ctx.result(),
                ctx.res().getHeader(REVISION_HEADER)));
    }

    /**
     * Paths of read-only endpoints that use a mutating verb; they skip
     * idempotency bookkeeping.
     */
    private static boolean isReadOnly(String path) {
        // Suffix match, so "/p/1:query" is read-only but "/p/1:query/x" is not; "/export/" matches
        // anywhere in the path.
        return path.endsWith(":query")
                || path.endsWith(":validate")
                || path.contains("/export/");
    }

    /** Fingerprint = method + path + raw query + SHA-256 of the body. */
    private static String fingerprint(Context ctx) {
        String query = ctx.queryString();
        String bodyHash = sha256(ctx.bodyAsBytes());
        // Example: "POST /p/1? <base64 digest>" when there is no query string; an empty body still
        // gets the digest of zero bytes.
        return ctx.method().name() + " " + ctx.path() + "?" + (query == null ? "" : query)
                + " " + bodyHash;
    }

    private static String sha256(byte[] body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(body));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch signals a broken runtime.
            throw new AssertionError("SHA-256 unavailable", e);
        }
    }

    private static void writeCached(Context ctx, IdempotencyStore.CachedResponse cached) {
        ctx.status(cached.status());
        if (cached.revisionHeader() != null) {
            ctx.header(REVISION_HEADER, cached.revisionHeader());
        }
        String body = cached.body();
        // An empty cached body replays only the status and header, with no content type.
        if (body != null && !body.isEmpty()) {
            ctx.contentType("application/json");
            ctx.result(body);
        }
    }

    private static void writeError(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }
}
