package ca.lanrazo.api.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

/** A project-set event that is not scoped to one open project (created/renamed/closed). */
public record ProjectsEvent(String type, Instant ts, JsonNode data) implements Event {
}
