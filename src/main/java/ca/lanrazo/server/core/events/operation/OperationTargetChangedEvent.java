package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.server.core.Event;

import java.util.List;

import javax.annotation.Nullable;

/** Published when an operation's edge or island selection changes. */
public record OperationTargetChangedEvent(
        String operationId, @Nullable PathRefDto edge, List<PathRefDto> islands)
        implements Event {}
