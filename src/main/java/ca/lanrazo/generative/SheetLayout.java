package ca.lanrazo.generative;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.polygon.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared sheet layout for a multi-board pack.
 *
 * <p>Boards are laid on a roughly square grid (row-major) with a {@code gap}
 * between them (each board is its own {@code boardWidth × boardLength} frame;
 * the sheet just offsets them apart). Each placed part is emitted with its
 * affine — rotation and position already folded together — so the renderer
 * needs no rotation of its own.
 */
public final class SheetLayout {

    private SheetLayout() { }

    /**
     * The sheet: grid dimensions, board size, gap and the total size.
     *
     * @param cols       grid columns
     * @param rows       grid rows
     * @param boardWidth  single board width`(mm)`
     * @param boardLength  single board height`(mm)`
     * @param gap        gap between boards`(mm)`
     * @param width      total sheet width`(mm)`
     * @param height     total sheet height`(mm)`
     */
    public record Frame(int cols, int rows, double boardWidth, double boardLength,
                        double gap, double width, double height) {

        /** Sheet x origin of board {@code panel}'s frame. */
        public double xOffset(int panel) {
            // Row-major: panel 4 in a 3-column grid sits at column 1, row 1.
            int col = panel % cols;
            return col * (boardWidth + gap);
        }

        /** Sheet y origin of board {@code panel}'s frame. */
        public double yOffset(int panel) {
            int row = panel / cols;
            return row * (boardLength + gap);
        }
    }

    /**
     * Size the sheet for {@code panelCount} boards of a fixed {@code boardWidth ×
     * boardLength} with the given {@code gap} between them.
     *
     * @param panelCount boards to lay out
     * @param boardWidth  single board width`(mm)`
     * @param boardLength  single board height`(mm)`
     * @param gap        gap between boards`(mm)`
     * @return the frame
     */
    public static Frame of(int panelCount, double boardWidth, double boardLength, double gap) {
        // A roughly-square grid: 3 boards → 2 cols × 2 rows, 4 → 2 × 2, 5 → 3 × 2.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(panelCount)));
        int rows = Math.max(1, (int) Math.ceil((double) panelCount / cols));
        // Gaps fall only between boards: 3 columns of 800 mm with a 5 mm gap give 2410 mm.
        double width  = cols * boardWidth  + (cols - 1) * gap;
        double height = rows * boardLength + (rows - 1) * gap;
        return new Frame(cols, rows, boardWidth, boardLength, gap, width, height);
    }

    /**
     * Every placed part in sheet coordinates, with its affine.
     *
     * @param parts the scoped parts, indexed by the placements
     * @param multi the multi-board imposition result
     * @param boardWidth    stock sheet width`(mm)`
     * @param boardLength    stock sheet length`(mm)`
     * @param gap  gap between boards`(mm)`
     * @return the placed parts, board by board
     */
    public static List<PlacedPart> placements(List<ScopedPart> parts, Nesting.MultiPack multi,
                                              double boardWidth, double boardLength, double gap) {
        int panelCount = multi.panels().size();
        Frame frame = SheetLayout.of(panelCount, boardWidth, boardLength, gap);
        List<PlacedPart> out = new ArrayList<>();
        for (int p = 0; p < panelCount; p++) {
            double xOffset = frame.xOffset(p);
            double yOffset = frame.yOffset(p);
            // Every part uses the full sheet height for its y-flip, not its board's height.
            for (Nesting.Placement place : multi.panels().get(p).placements()) {
                out.add(placedInstance(parts, place, xOffset, yOffset, frame.height()));
            }
        }
        return out;
    }

    /**
     * One part copy on a sheet with its affine: a point {@code (px, py)} in the
     * part-local frame maps to
     * {@code sx = a*px + c*py + e}, {@code sy = b*px + d*py + f}, with y flipped
     * against the sheet height.
     */
    private static PlacedPart placedInstance(List<ScopedPart> parts, Nesting.Placement place,
                                             double xOffset, double yOffset, double height) {
        ScopedPart scoped = parts.get(place.index());
        Part local = scoped.part();
        Part turned = Geometry.turn(local, place.quarterTurns());
        BoundingBox tb = turned.outline().bounds();
        // Translation that puts the turned bounds' corner at the placement, offset to the board's frame.
        double dx = xOffset + place.x() - tb.minX();
        double dy = yOffset + place.y() - tb.minY();
        // The local width and height are taken before turning, so they describe the part in its
        // own frame.
        BoundingBox lb = local.outline().bounds();
        double[] m = affine(place.quarterTurns(), dx, dy, height);
        return new PlacedPart(local.name(), scoped.scope(), scoped.pieceId(), place.index(),
            lb.maxX() - lb.minX(), lb.maxY() - lb.minY(), m[0], m[1], m[2], m[3], m[4], m[5]);
    }

    /**
     * The affine {@code [a b c d e f]}: the unit axis vectors turned
     * {@code quarterTurns} quarter turns, a y-flip, and the translation.
     */
    private static double[] affine(int quarterTurns, double dx, double dy, double height) {
        double ux0 = 1, ux1 = 0, uy0 = 0, uy1 = 1;
        for (int i = 0; i < quarterTurns; i++) {
            // Each pass turns both axis vectors a quarter turn counter-clockwise: (x, y) becomes
            // (−y, x).
            double nux0 = -ux1, nux1 = ux0; ux0 = nux0; ux1 = nux1;
            double nuy0 = -uy1, nuy1 = uy0; uy0 = nuy0; uy1 = nuy1;
        }
        // The y components are negated and the y translation measured down from the sheet height,
        // flipping a y-up frame into SVG's y-down one.
        return new double[] {ux0, -ux1, uy0, -uy1, dx, height - dy};
    }

}
