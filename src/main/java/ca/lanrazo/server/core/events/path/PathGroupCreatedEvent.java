package ca.lanrazo.server.core.events.path;

import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.server.core.Event;

/** Published when a path group is created in a part. */
public record PathGroupCreatedEvent(String partId, PathGroupDto group) implements Event {}
