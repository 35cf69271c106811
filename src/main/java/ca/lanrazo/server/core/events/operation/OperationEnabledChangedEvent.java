package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

/** Published when an operation is enabled or disabled. */
public record OperationEnabledChangedEvent(String operationId, boolean enabled) implements Event {}
