package ca.lanrazo.tenon.ui.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ca.lanrazo.tenon.api.LayoutBoard;
import ca.lanrazo.tenon.api.LayoutPlacement;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PieceOutline;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SnapContextTest {

    @Test
    void snapStaysOnItsBoardAndIgnoresOtherBoardsPieces() {
        // A 20 × 20 piece dropped at x 85 on a 100 × 100 board: its own board's piece at x 81 would
        // snap it off the board, another board's piece at x 79.5 is nearer still.
        LayoutView layout = new LayoutView("manual",
                List.of(new LayoutBoard(0, 100, 100), new LayoutBoard(1, 100, 100)),
                List.of(new LayoutPlacement("same", "p", "s", 0, 81, 0, 0, true, null),
                        new LayoutPlacement("other", "p", "s", 1, 79.5, 0, 0, true, null)),
                List.of(), 2);
        Map<String, PieceOutline> outlines = Map.of(
                "moving", new PieceOutline("moving", 20, 20, ""),
                "same", new PieceOutline("same", 10, 10, ""),
                "other", new PieceOutline("other", 10, 10, ""));

        // The moving piece starts on board 0 at (85, 40).
        double[] pose = SnapContext.pose(layout, outlines, "moving", 0, 85, 40, 0, 100, 100, true, 8, 2);

        // x 80 puts the 20-wide piece's right edge on the board edge at 100. y is unchanged.
        assertArrayEquals(new double[] { 80, 40 }, pose, 1e-9);
    }
}
