package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

import java.util.List;

import javax.annotation.Nullable;

/** Published when a group's children are reordered; a null group id is the root group. */
public record OperationOrderChangedEvent(
        @Nullable String groupId, List<String> order)
        implements Event {}
