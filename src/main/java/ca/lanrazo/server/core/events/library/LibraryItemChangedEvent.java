package ca.lanrazo.server.core.events.library;

import ca.lanrazo.server.core.Event;

import java.util.Map;

/**
 * Published when a library item of {@code kind} is created or updated ({@code action}); carries
 * its wire form.
 */
public record LibraryItemChangedEvent(
        String kind, String action, Map<String, Object> item)
        implements Event {}
