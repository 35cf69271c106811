package ca.lanrazo.server.core.events.project;

import ca.lanrazo.server.core.Event;

import java.util.Map;

/** Published when a project tool preset changes. */
public record ProjectToolPresetChangedEvent(Map<String, Object> preset) implements Event {}
