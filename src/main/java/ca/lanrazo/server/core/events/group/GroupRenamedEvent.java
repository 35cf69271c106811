package ca.lanrazo.server.core.events.group;

import ca.lanrazo.server.core.Event;

/** Published when an operation group is renamed. */
public record GroupRenamedEvent(String groupId, String name) implements Event {}
