package ca.lanrazo.api.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

/** A per-project event. */
public record ProjectEvent(String type, String projectId, long revision, Instant ts,
                           JsonNode data) implements Event {
}
