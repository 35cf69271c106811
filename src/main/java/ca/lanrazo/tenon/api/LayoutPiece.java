package ca.lanrazo.tenon.api;

/** A piece of the layout, identified by its id, with the part it belongs to and its scope. */
public record LayoutPiece(String pieceId, String part, String scope) {}
