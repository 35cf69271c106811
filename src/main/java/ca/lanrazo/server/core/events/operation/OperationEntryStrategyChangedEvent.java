package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/** Published when an operation's entry-strategy override changes; null means no override. */
public record OperationEntryStrategyChangedEvent(
        String operationId, @Nullable EntryStrategyDto opEntryStrategy)
        implements Event {}
