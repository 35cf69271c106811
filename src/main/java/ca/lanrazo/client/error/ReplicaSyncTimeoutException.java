package ca.lanrazo.client.error;

/**
 * A write succeeded on the server, but the local replica did not see its event within the
 * replica-await timeout (or the wait was interrupted).
 */
public final class ReplicaSyncTimeoutException extends RuntimeException {

    /**
     * Also thrown when the replica closes during the wait, not only when the timeout runs out.
     */
    public ReplicaSyncTimeoutException(String message) {
        super(message);
    }

    public ReplicaSyncTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
