package ca.lanrazo.generative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.generative.nest.ShapeNester;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Catalog;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PackedJobTest {

    private static final Params STOCK = Stock.schema().defaults();

    private static final List<LineItem> ITEMS = List.of(
            new LineItem(Catalog.byId("produce_box"), Params.of(Map.of()), 2, List.of()),
            new LineItem(Catalog.byId("plate"), Params.of(Map.of()), 3, List.of()));

    @Test
    void everyPartIsNestedOnABoardWithoutOverlap() {
        PackedJob job = PackedJob.of(STOCK, ITEMS);

        assertTrue(job.fits());
        // Thirteen parts: each produce_box gives bottom, two long walls and two end walls (5),
        // twice makes 10, plus three plates.
        assertEquals(13, job.parts().size());
        job.assertWithinBoards();
        int placed = 0;
        for (Nesting.Pack pack : job.multi().panels()) {
            List<Polygon> outlines = new ArrayList<>();
            for (Nesting.Placement place : pack.placements()) {
                // place.index() indexes job.parts(), so the outline must come from that same list
                // for the check to mean anything.
                outlines.add(placedOutline(job.parts().get(place.index()).part(),
                        place.quarterTurns(), place.x(), place.y()));
            }
            for (int i = 0; i < outlines.size(); i++) {
                for (int j = i + 1; j < outlines.size(); j++) {
                    assertFalse(ShapeNester.overlaps(outlines.get(i), outlines.get(j)), i + " overlaps " + j);
                }
            }
            placed += outlines.size();
        }
        // Counting placements across all boards confirms that no part is dropped and none is
        // placed twice.
        assertEquals(13, placed);
    }

    @Test
    void aManualLayoutFlagsOverlapsAndLeavesUnposedPiecesUnplaced() {
        List<PlacedPiece> poses = List.of(
                new PlacedPiece("0/bottom#0", 0, 20, 20, 0),
                new PlacedPiece("0/long_wall#0", 0, 60, 60, 0),
                new PlacedPiece("1/plate#0", 1, 1190, 20, 0));
        PackedJob job = PackedJob.ofManual(STOCK, ITEMS, "", new ManualLayout(poses));

        // Two panels because one pose names board index 1.
        assertEquals(2, job.panelCount());
        // 13 parts minus the 3 posed pieces leaves 10 unplaced.
        assertEquals(10, job.unplaced());
        ManualPlan plan = job.manualPlan().orElseThrow();
        // The two pieces on board 0 at (20,20) and (60,60) overlap each other; the plate at x =
        // 1190 on board 1 lies off its board but collides with nothing.
        assertEquals(List.of(true, true, false), plan.placed().stream().map(ManualPlan.Placed::colliding).toList());
        assertEquals(List.of(true, true, false), plan.placed().stream().map(ManualPlan.Placed::onBoard).toList());
        // All three poses are invalid: two for colliding, one for leaving its board.
        assertEquals(3, plan.invalid().size());
        assertEquals(10, plan.unplaced().size());
    }

    /**
     * Turns the part, then shifts it so its bounding box's lower-left corner lands on (x, y), the
     * placement's reference point.
     */
    private static Polygon placedOutline(Part part, int quarterTurns, double x, double y) {
        Part turned = Geometry.turn(part, quarterTurns);
        BoundingBox b = turned.outline().bounds();
        return Geometry.translate(turned.outline(), x - b.minX(), y - b.minY());
    }
}
