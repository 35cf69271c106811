package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.server.core.Event;

/** Published when an operation is duplicated; carries the copy's projection. */
public record OperationDuplicatedEvent(
        String sourceOperationId, OperationDto operation)
        implements Event {}
