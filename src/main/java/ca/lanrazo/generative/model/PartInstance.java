package ca.lanrazo.generative.model;

/**
 * One part and how many identical copies of it an {@link Assembly} contains.
 * 1 for something unique (a rounded top), 4 for the doors.
 */
public record PartInstance(Part part, int quantity) {

    public PartInstance {
        // Zero or negative counts are rejected, so every instance stands for at least one piece.
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity must be >= 1, got " + quantity);
        }
    }
}
