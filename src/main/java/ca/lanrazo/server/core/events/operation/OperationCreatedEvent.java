package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.server.core.Event;

/** Published when an operation is created; carries its projection. */
public record OperationCreatedEvent(String operationId, OperationDto operation) implements Event {}
