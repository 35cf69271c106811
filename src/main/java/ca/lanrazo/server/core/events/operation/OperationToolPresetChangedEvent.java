package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/**
 * Published when an operation's tool preset changes; {@code broken} marks a reference cleared
 * because its preset was deleted.
 */
public record OperationToolPresetChangedEvent(
        String operationId, @Nullable String toolPresetId, boolean broken)
        implements Event {}
