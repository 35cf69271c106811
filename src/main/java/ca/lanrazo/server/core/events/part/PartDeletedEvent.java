package ca.lanrazo.server.core.events.part;

import ca.lanrazo.server.core.Event;

/** Published when a part is deleted. */
public record PartDeletedEvent(String partId) implements Event {}
