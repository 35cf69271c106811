package ca.lanrazo.server.core;

/**
 * Marker for a domain event emitted by a mutation. Events are appended to an {@link EventLog}, which
 * assigns each one a revision and buffers it for replay.
 */
public interface Event {
}
