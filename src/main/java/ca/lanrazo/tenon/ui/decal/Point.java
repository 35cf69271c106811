package ca.lanrazo.tenon.ui.decal;

/** A point in millimetres, with Y up. */
public record Point(double x, double y) {
}
