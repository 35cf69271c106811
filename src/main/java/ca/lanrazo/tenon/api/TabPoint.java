package ca.lanrazo.tenon.api;

/** A tab midpoint. */
public record TabPoint(double x, double y) {}
