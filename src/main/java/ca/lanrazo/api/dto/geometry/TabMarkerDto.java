package ca.lanrazo.api.dto.geometry;

/**
 * One tab marker: its position and a description of its origin.
 */
public record TabMarkerDto(Vec3 position, String origin) {
}
