package ca.lanrazo.tenon.api;

/** A stock board's size. {@code index} is the board number. */
public record LayoutBoard(int index, double width, double length) {}
