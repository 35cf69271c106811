package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/** Published when an operation moves to another group; a null parent id is the root group. */
public record OperationGroupChangedEvent(
        String operationId, @Nullable String parentGroupId)
        implements Event {}
