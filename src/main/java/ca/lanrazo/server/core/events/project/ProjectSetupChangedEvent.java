package ca.lanrazo.server.core.events.project;

import ca.lanrazo.server.core.Event;

import java.util.LinkedHashMap;
import java.util.Map;

/** Published when project setup fields change; {@code changed} holds a copy of the changed fields. */
public record ProjectSetupChangedEvent(Map<String, Object> changed) implements Event {
    /**
     * Copies the map so later edits by the publisher do not show in the event; keeps insertion
     * order.
     */
    public ProjectSetupChangedEvent {
        changed = new LinkedHashMap<>(changed);
    }
}
