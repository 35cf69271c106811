package ca.lanrazo.server.core.events.group;

import ca.lanrazo.server.core.Event;

import java.util.Map;

/** Published when a group's override properties change; carries the written values. */
public record GroupPropertiesChangedEvent(
        String groupId, Map<String, Object> properties)
        implements Event {}
