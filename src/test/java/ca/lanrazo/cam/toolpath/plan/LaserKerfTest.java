package ca.lanrazo.cam.toolpath.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import org.junit.jupiter.api.Test;

/** Material a laser burn removes from the stock voxels. */
class LaserKerfTest {

    @Test
    void fullCircleBurnCutsTheWholeRing() {
        byte material = 1;
        StockVolume stock = new StockVolume(0, 0, -2, 60, 60, 0, 0.5, material);
        // Start and end both at (40,30) about (30,30): a 10 mm radius circle, 1 mm deep.
        Volume kerf = LaserKerf.arcKerf(stock, 40, 30, 40, 30, 30, 30, false, 0.5, -1);
        // Clearing the kerf sets the burnt voxels to 0, the value the checks below look for.
        stock.clear(kerf, material);

        // The far side of the circle, opposite the start, is burnt too.
        assertEquals(0, stock.get(20, 30, -0.5));
        // (30, 40) is a quarter turn from the start, a second point on the ring besides its far
        // side.
        assertEquals(0, stock.get(30, 40, -0.5));
    }
}
