package ca.lanrazo.server.core.events.group;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.server.core.Event;

/** Published when an operation group is created; carries its tree node and group view. */
public record GroupCreatedEvent(OperationDto node, GroupDto group) implements Event {}
