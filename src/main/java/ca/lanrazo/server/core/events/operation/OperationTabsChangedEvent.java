package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/** Published when an operation's tabs change; null tabs means they were cleared. */
public record OperationTabsChangedEvent(
        String operationId, @Nullable TabsSpecDto tabs)
        implements Event {}
