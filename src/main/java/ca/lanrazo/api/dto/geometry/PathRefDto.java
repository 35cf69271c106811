/*
 * Pairs a part id with a path id, both as plain strings.
 */
package ca.lanrazo.api.dto.geometry;

public record PathRefDto(String partId, String pathId) {}
