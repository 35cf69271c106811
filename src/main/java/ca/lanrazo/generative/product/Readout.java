package ca.lanrazo.generative.product;

/**
 * One line of derived data a {@link Product} can show — surface area, cut
 * length, a hole count. Produced by {@link Product#readouts}.
 *
 * <p>{@code value} is a human display string, e.g. including its unit.
 */
public record Readout(String label, String value) {}
