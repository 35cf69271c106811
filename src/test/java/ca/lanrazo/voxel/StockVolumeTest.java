package ca.lanrazo.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A straight flat end-mill pass removes exactly the capsule it sweeps. */
class StockVolumeTest {

    @Test
    void straightPassRemovesItsSweptCapsule() {
        byte material = 1;
        StockVolume stock = new StockVolume(0, 0, 0, 63, 63, 15, 1.0, material);
        Volume block = stock.box(0, 0, 0, 63, 63, 15);
        assertEquals(64L * 64 * 16, stock.count(block, s -> s == material));

        // Radius 3 bit from (20,32) to (44,32), bottom at z 10, 5 voxels tall: crosses the
        // boundary between chunks at x 32.
        Volume pass = stock.lineSweep(20, 32, 44, 32, 10, 10, 0, 5, 3, 3);
        stock.clear(pass, material);

        // Per layer: 25 columns of 7 voxels along the line, plus two end caps of 5 + 5 + 1.
        long perLayer = 25 * 7 + 2 * 11;
        long removed = 6 * perLayer;
        assertEquals(removed, stock.count(block, s -> s == 0));
        assertEquals(64L * 64 * 16 - removed, stock.count(block, s -> s == material));
        assertEquals(0, stock.get(32, 32, 12));
        assertEquals(material, stock.get(32, 32, 9));
        assertEquals(material, stock.get(32, 36, 12));
    }
}
