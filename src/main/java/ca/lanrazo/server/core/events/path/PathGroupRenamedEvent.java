package ca.lanrazo.server.core.events.path;

import ca.lanrazo.server.core.Event;

/** Published when a path group is renamed. */
public record PathGroupRenamedEvent(String partId, String groupId, String name) implements Event {}
