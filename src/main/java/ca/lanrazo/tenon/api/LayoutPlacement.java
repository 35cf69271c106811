package ca.lanrazo.tenon.api;

/** A nested piece's position on its board. {@code rotationDeg} is the piece's rotation and {@code part} is the
 *  component name. A placement that is not {@code valid} carries the reason in {@code invalidReason}. */
public record LayoutPlacement(String pieceId, String part, String scope,
                              int board, double x, double y,
                              int rotationDeg, boolean valid, String invalidReason) {}
