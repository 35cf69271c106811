package ca.lanrazo.server.core.events.project;

import ca.lanrazo.server.core.Event;

/** Published when a project is closed. */
public record ProjectClosedEvent(int clients) implements Event {}
