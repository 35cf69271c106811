package ca.lanrazo.server.core.events.path;

import ca.lanrazo.server.core.Event;

/** Published when a path is renamed. */
public record PathRenamedEvent(String partId, String pathId, String name) implements Event {}
