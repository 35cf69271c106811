package ca.lanrazo.server.core.events.path;

import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.server.core.Event;

/** Published when a path's modifier is set or cleared; carries the stored path. */
public record PathModifierChangedEvent(String partId, PathDto path) implements Event {}
