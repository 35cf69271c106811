package ca.lanrazo.tenon.api;

/**
 * The sizing summary of a build: how many parts, how many pieces to cut, whether the design fits the stock, and
 * how many pieces were left unplaced.
 *
 * @param parts    number of parts in the design
 * @param pieces   number of pieces to cut
 * @param fits     true when the design fits the stock
 * @param unplaced number of pieces that could not be placed
 */
public record SizingReport(int parts, int pieces, boolean fits, int unplaced) {}
