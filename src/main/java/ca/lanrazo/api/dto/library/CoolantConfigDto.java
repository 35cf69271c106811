/*
 * Holds the on and off command strings for one coolant channel.
 */
package ca.lanrazo.api.dto.library;

public record CoolantConfigDto(String onCommand, String offCommand) {}
