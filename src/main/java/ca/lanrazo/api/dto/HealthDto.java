package ca.lanrazo.api.dto;

/**
 * Health check body.
 *
 * @param status   server status
 * @param uptimeMs milliseconds since the server started
 */
public record HealthDto(
        String status,
        long uptimeMs) {
}
