package ca.lanrazo.cam.toolpath.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.voxel.StockVolume;

import org.junit.jupiter.api.Test;

/** Lift heights planned against a voxel stock whose top is at Z 0. */
class VoxelPlannerTest {

    @Test
    void smartLiftClearsMaterialJustBelowAnEmptiedTopLayer() {
        // A 20 x 20 x 10 stock at 0.5 mm voxels, with only its top voxel layer removed.
        StockVolume stock = new StockVolume(-2, -2, -10, 22, 22, 0, 0.5, (byte) 0);
        stock.fill(stock.box(0, 0, -10, 20, 20, 0), (byte) 1);
        stock.clear(stock.box(0, 0, 0, 20, 20, 0), (byte) 1);
        VoxelPlanner planner = new VoxelPlanner(5, stock, (byte) 1, (byte) 2, ToolType.ROTARY);

        // Material still reaches Z 0, so the lift has to go to safe Z.
        assertEquals(5.0, planner.findMinSafeLiftZ(2, 10, 18, 10, -1, new SweepProfile(1, 0, 0)), 1e-9);
    }
}
