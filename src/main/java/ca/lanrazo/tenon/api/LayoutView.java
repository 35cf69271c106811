package ca.lanrazo.tenon.api;

import java.util.List;

/**
 * The board layout for a design: the boards, the pieces placed on them, and the pieces left unplaced.
 * {@code mode} names how the layout was produced and {@code gap} is the spacing between parts.
 */
public record LayoutView(String mode,
                         List<LayoutBoard> boards,
                         List<LayoutPlacement> placements,
                         List<LayoutPiece> unplaced,
                         double gap) {}
