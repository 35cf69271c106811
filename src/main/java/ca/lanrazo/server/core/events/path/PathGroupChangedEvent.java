package ca.lanrazo.server.core.events.path;

import ca.lanrazo.server.core.Event;

import java.util.List;

/** Published when a path group's members change; carries the whole member list. */
public record PathGroupChangedEvent(
        String partId, String groupId, List<String> pathIds)
        implements Event {}
