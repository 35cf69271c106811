package ca.lanrazo.cam.toolpath.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;

import org.junit.jupiter.api.Test;

/** Lift heights planned against a voxel stock whose top is at Z 0. */
class VoxelPlannerTest {

    @Test
    void smartLiftClearsMaterialJustBelowAnEmptiedTopLayer() {
        // A 20 x 20 x 10 stock at 0.5 mm voxels, with only its top voxel layer removed.
        StockVolume stock = new StockVolume(-2, -2, -10, 22, 22, 0, 0.5, (byte) 0);
        // Material fills the 20 × 20 mm block from −10 up to the top at Z 0.
        stock.fill(stock.box(0, 0, -10, 20, 20, 0), (byte) 1);
        // A zero-height box at Z 0 clears only the top voxel layer.
        stock.clear(stock.box(0, 0, 0, 20, 20, 0), (byte) 1);
        VoxelPlanner planner = new VoxelPlanner(5, stock, (byte) 1, (byte) 2, ToolType.ROTARY);

        // Material still reaches Z 0, so the lift has to go to safe Z.
        assertEquals(5.0, planner.findMinSafeLiftZ(2, 10, 18, 10, -1, new SweepProfile(1, 0, 0)), 1e-9);
    }

    @Test
    void fullCircleArcCarvesTheWholeRing() {
        StockVolume stock = new StockVolume(-2, -2, -10, 22, 22, 0, 0.5, (byte) 0);
        stock.fill(stock.box(0, 0, -10, 20, 20, 0), (byte) 1);
        VoxelPlanner planner = new VoxelPlanner(5, stock, (byte) 1, (byte) 2, ToolType.ROTARY);

        // A clockwise arc from (15, 10) back to itself about (10, 10), 2 mm deep.
        Point3D start = new Point3D(15, 10, -2);
        // Start and end are the same point, so the arc must be carved as a full turn rather than
        // as zero length.
        planner.carveSegment(start, start, new ArcInfo(new Point3D(10, 10), true), new SweepProfile(1, 0, 0), null);
        // (5, 10) is opposite the start; bit 1 is the material value filled in above.
        assertTrue((stock.get(5, 10, -1) & 1) == 0, "the far side of the circle is cut");
    }
}
