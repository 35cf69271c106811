package ca.lanrazo.api.dto;

/**
 * String constants accepted in {@link ErrorDto#code()}.
 *
 * <ul>
 *     <li>{@link #NOT_FOUND} — id doesn't exist.</li>
 *     <li>{@link #REVISION_CONFLICT} — revision mismatch.</li>
 *     <li>{@link #REFERENTIAL_CONFLICT} — delete blocked by referrers.</li>
 *     <li>{@link #VALIDATION_FAILED} — request body or path failed validation.</li>
 *     <li>{@link #UNSAVED_CHANGES} — the working copy has unsaved changes.</li>
 *     <li>{@link #NO_TOOLPATH} — no generated toolpath yet.</li>
 *     <li>{@link #IDEMPOTENCY_KEY_CONFLICT} — idempotency key hit but current state
 *         incompatible.</li>
 *     <li>{@link #IDEMPOTENCY_KEY_REUSE} — idempotency key reused with a different
 *         request.</li>
 *     <li>{@link #PAYLOAD_TOO_LARGE} — request body too large.</li>
 *     <li>{@link #INTERNAL} — uncaught server error.</li>
 * </ul>
 */
public final class ErrorCodes {

    /**
     * These values are sent on the wire and the frontend branches on them, so renaming one breaks
     * clients even when the constant name stays the same.
     */
    public static final String NOT_FOUND                 = "not_found";
    public static final String REVISION_CONFLICT         = "revision_conflict";
    public static final String REFERENTIAL_CONFLICT      = "referential_conflict";
    public static final String VALIDATION_FAILED         = "validation_failed";
    public static final String UNSAVED_CHANGES           = "unsaved_changes";
    public static final String NO_TOOLPATH               = "no_toolpath";
    public static final String IDEMPOTENCY_KEY_CONFLICT  = "idempotency_key_conflict";
    public static final String IDEMPOTENCY_KEY_REUSE     = "idempotency_key_reuse";
    public static final String PAYLOAD_TOO_LARGE         = "payload_too_large";
    public static final String INTERNAL                  = "internal";

    /**
     * The class only holds constants and is never instantiated.
     */
    private ErrorCodes() {}
}
