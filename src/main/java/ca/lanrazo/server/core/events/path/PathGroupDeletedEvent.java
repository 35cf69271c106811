package ca.lanrazo.server.core.events.path;

import ca.lanrazo.server.core.Event;

/** Published when a path group is deleted. */
public record PathGroupDeletedEvent(String partId, String groupId) implements Event {}
