package ca.lanrazo.tenon.api;

/** A piece's outline: its id, its bounding {@code width} x {@code height}, and its path. */
public record PieceOutline(String pieceId, double width, double height, String path) {}
