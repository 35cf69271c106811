package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

/** Published when an operation is renamed. */
public record OperationRenamedEvent(String operationId, String name) implements Event {}
