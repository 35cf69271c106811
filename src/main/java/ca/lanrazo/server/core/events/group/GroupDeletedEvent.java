package ca.lanrazo.server.core.events.group;

import ca.lanrazo.server.core.Event;

import java.util.List;

/** Published when an operation group is deleted; its children moved to the parent are listed. */
public record GroupDeletedEvent(
        String groupId, List<String> detachedOperationIds)
        implements Event {}
