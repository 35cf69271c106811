package ca.lanrazo.server.core.events.project;

import ca.lanrazo.server.core.Event;

/** Published when a project is opened. */
public record ProjectOpenedEvent(int clients) implements Event {}
