package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

/** Published when a surface mesh is attached to or detached from an operation. */
public record OperationSurfaceChangedEvent(
        String operationId, boolean surfaceAttached)
        implements Event {}
