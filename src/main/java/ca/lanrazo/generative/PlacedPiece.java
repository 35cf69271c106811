package ca.lanrazo.generative;

import java.util.Locale;

/**
 * One part copy placed on a board: <em>which</em> piece (by its piece id) at
 * <em>where</em> on which board, turned how.
 *
 * <p>Coordinates are in the board's own frame, in millimetres;
 * {@code (x, y)} is the corner of the placed part's bounding box.
 *
 * @param pieceId       the piece's id (see {@link ScopedPart#pieceId()})
 * @param board         the zero-based board the part sits on
 * @param x             part bounding-box x on the board`(mm)`
 * @param y             part bounding-box y on the board`(mm)`
 * @param rotationDeg   a multiple of 90, normalised to 0, 90, 180 or 270
 */
public record PlacedPiece(String pieceId, int board, double x, double y, int rotationDeg) {

    /** Compact canonical constructor — rejects a negative board and an off-grid rotation. */
    public PlacedPiece {
        // Rejects negatives before rotation is normalised, so an invalid board fails regardless of
        // rotation.
        if (board < 0) {
            throw new IllegalArgumentException("board must be >= 0, got " + board);
        }
        // floorMod maps negatives into 0..359, e.g. -90 becomes 270, before the multiple-of-90
        // check.
        int normalised = Math.floorMod(rotationDeg, 360);
        if (normalised % 90 != 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "rotationDeg must be a multiple of 90, got %d", rotationDeg));
        }
        rotationDeg = normalised;
    }

    /** The rotation in whole quarter turns (0..3). */
    public int quarterTurns() {
        return rotationDeg / 90;
    }
}
