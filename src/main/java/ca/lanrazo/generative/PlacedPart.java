package ca.lanrazo.generative;

/**
 * One part copy as drawn on the sheet.
 *
 * <p>{@code a} to {@code f} are an SVG affine {@code [a b c d e f]} mapping a
 * part-local point to the sheet, with position and rotation folded together.
 *
 * @param name      part name
 * @param scope     the line-item namespace
 * @param pieceId   the per-piece identifier
 * @param index     index into {@link PackedJob#parts()}
 * @param localWidth   the part's local bounding-box width`(mm)`
 * @param localHeight   the part's local bounding-box height`(mm)`
 * @param a         affine coefficient a
 * @param b         affine coefficient b
 * @param c         affine coefficient c
 * @param d         affine coefficient d
 * @param e         affine x translation
 * @param f         affine y translation
 */
public record PlacedPart(String name, String scope, String pieceId, int index,
                         double localWidth, double localHeight,
                         double a, double b, double c, double d, double e, double f) { }
