package ca.lanrazo.api.dto;

/**
 * Response body for clearing captured exceptions.
 *
 * @param cleared how many exceptions were dropped
 */
public record ClearedExceptionsDto(int cleared) {}
