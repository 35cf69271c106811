package ca.lanrazo.generative.model;

/** The pair of parts produced by {@link Joint#apply}. */
public record PartPair(Part a, Part b) {
}
