package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/** Published when an operation's entry point is set; a null point means it was cleared. */
public record OperationEntryPointChangedEvent(
        String operationId, @Nullable Vec3 entryPoint)
        implements Event {}
