package ca.lanrazo.api.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import javax.annotation.Nullable;

/** A per-project toolpath-generation job event. */
public record JobEvent(String type, String projectId, @Nullable Long revision, Instant ts,
                       JsonNode data) implements Event {
}
