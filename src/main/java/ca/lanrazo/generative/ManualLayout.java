package ca.lanrazo.generative;

import java.util.List;

/**
 * The operator's hand-made arrangement: one {@link PlacedPiece} pose per
 * placed piece. Pieces without a pose are unplaced.
 *
 * @param pieces the poses, in placement order
 */
public record ManualLayout(List<PlacedPiece> pieces) {

    /**
     * Shared so that empty() never allocates.
     */
    private static final ManualLayout EMPTY = new ManualLayout(List.of());

    public ManualLayout {
        // Copied so later changes to the caller's list do not reach the layout; null poses are
        // rejected.
        pieces = List.copyOf(pieces);
    }

    /** The layout with no poses. */
    public static ManualLayout empty() {
        return EMPTY;
    }

    /** True when no piece is posed. */
    public boolean isEmpty() {
        return pieces.isEmpty();
    }
}
