package ca.lanrazo.tenon.api;

/** Body of a failed request. {@code message} is for humans, {@code code} is a machine token the client can
 *  branch on. */
public record ErrorResponse(String code, String message) {}
