package ca.lanrazo.server.core.events.library;

import ca.lanrazo.server.core.Event;

import java.util.List;

/**
 * Published when a library item of {@code kind} is deleted; carries the references that pointed at
 * it.
 */
public record LibraryItemDeletedEvent(
        String kind, String id, List<Object> references)
        implements Event {}
