/*
 * Arc data for one polygon edge: its centre and turning direction.
 */
package ca.lanrazo.api.dto.geometry;

public record EdgeArcDto(Vec2 center, boolean clockwise) {
}
