package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/** Published when an operation's path selector changes; null means it was cleared. */
public record OperationSelectorChangedEvent(
        String operationId, @Nullable PathSelectorDto selector)
        implements Event {}
