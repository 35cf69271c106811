package ca.lanrazo.server.api.ws;

/**
 * The WebSocket close codes lanrazo uses. Codes below 4000 are defined by RFC 6455; custom
 * application codes live in 4000-4999.
 */
public final class WsCloseCodes {

    /** Normal closure - a clean, expected disconnect. */
    public static final int NORMAL_CLOSURE = 1000;

    /** The server hit an unexpected internal error (1011, RFC 6455). */
    public static final int INTERNAL_ERROR = 1011;

    /** The subscriber's outbound queue overflowed; the client could not keep up. */
    public static final int BACKPRESSURE_OVERFLOW = 4001;

    /**
     * A replay was requested from a revision the retained buffer can no longer serve: the client's
     * last-seen revision is too old to be fully caught up. Distinct from {@link #BACKPRESSURE_OVERFLOW}
     * (a slow consumer).
     */
    public static final int REPLAY_TOO_OLD = 4002;

    /**
     * Constants only; never instantiated.
     */
    private WsCloseCodes() {}
}
