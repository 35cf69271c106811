package ca.lanrazo.server.core;

/**
 * A domain {@link Event} paired with the {@link Revision} it was
 * stamped at when the {@link ProjectSession} appended it to its
 * {@link EventLog}.
 *
 * <p>Listeners receive the revision alongside the event so downstream
 * payloads can carry it, e.g. for client-side out-of-order rejection.
 */
public record RevisionedEvent(Revision revision, Event event) {}
