package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

/** Published when an operation is deleted. */
public record OperationDeletedEvent(String operationId) implements Event {}
