/*
 * Plain two-component coordinate used for polygon vertices and arc centres.
 */
package ca.lanrazo.api.dto.geometry;

public record Vec2(double x, double y) {
}
