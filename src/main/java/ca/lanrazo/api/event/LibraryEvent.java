package ca.lanrazo.api.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

/** A library event ({@code library.*}). */
public record LibraryEvent(String type, Instant ts, JsonNode data) implements Event {
}
