package ca.lanrazo.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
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

    @Test
    void singlePassNeighborUpdateReachesAbsentChunk() {
        // Chunks are 32 wide; only the chunk at x 0..31 is stored, the one at x 32..63 is absent.
        StockVolume stock = new StockVolume(0, 0, 0, 63, 31, 31, 1.0, (byte) 0, 5);
        stock.set(31, 10, 10, (byte) 2);
        stock.updateByNeighbor(stock.box(0, 0, 0, 63, 31, 31),
                state -> state == 0,
                n -> n.anyMatch26(state -> state == 2),
                state -> (byte) (state | 4),
                state -> state == 2,
                true);
        assertEquals(4, stock.get(32, 10, 10));
        assertEquals(0, stock.get(33, 10, 10));
    }

    @Test
    void singlePassNeighborUpdateTestsRegionEndingInsideChunk() {
        // Chunks are 32 wide; the region ends at x 47 inside the second chunk, which holds no
        // trigger, while the first chunk has one on their shared face.
        StockVolume stock = new StockVolume(0, 0, 0, 47, 31, 31, 1.0, (byte) 1, 5);
        stock.set(31, 10, 10, (byte) 3);
        stock.updateByNeighbor(stock.box(0, 0, 0, 47, 31, 31),
                state -> state == 1,
                n -> n.anyMatch26(state -> (state & 2) != 0),
                state -> (byte) (state | 4),
                state -> (state & 2) != 0,
                true);
        assertEquals(5, stock.get(32, 10, 10));
        assertEquals(1, stock.get(47, 20, 20));
    }

    @Test
    void singlePassNeighborUpdateReachesTriggerInsideCoveredChunk() {
        // Chunks are 32 wide; the region covers the first chunk whole, and none of its face
        // neighbors holds a trigger.
        StockVolume stock = new StockVolume(0, 0, 0, 63, 63, 31, 1.0, (byte) 1, 5);
        stock.set(10, 10, 10, (byte) 3);
        stock.updateByNeighbor(stock.box(0, 0, 0, 63, 63, 31),
                state -> state == 1,
                n -> n.anyMatch26(state -> (state & 2) != 0),
                state -> (byte) (state | 4),
                state -> (state & 2) != 0,
                true);
        assertEquals(5, stock.get(11, 10, 10));
        assertEquals(1, stock.get(13, 10, 10));
    }

    @Test
    void countWithNoMatchingNeighborTakesNullFilter() {
        StockVolume stock = new StockVolume(0, 0, 0, 63, 63, 15, 1.0, (byte) 0);
        assertEquals(64L * 64 * 16,
                stock.countWithNoMatchingNeighbor(stock.box(0, 0, 0, 63, 63, 15), null, s -> s == 2));
    }

    @Test
    void pocketLeavesItsIslandUncut() {
        // A square pocket with a small island at 20..26, which lies inside the block 16..31.
        Polygon outer = new Polygon(new Point(0, 0), new Point(63, 0), new Point(63, 63), new Point(0, 63));
        Polygon island = new Polygon(new Point(20, 20), new Point(20, 26), new Point(26, 26), new Point(26, 20));
        StockVolume stock = new StockVolume(0, 0, 0, 63, 63, 15, 1.0, (byte) 1);
        stock.fill(stock.polygon(new PolygonSet(outer, island), 0, 15), (byte) 2);
        assertEquals(1, stock.get(23, 23, 8));
        assertEquals(3, stock.get(18, 18, 8));
    }

    @Test
    void neighborUpdateStaysInsideSphere() {
        StockVolume stock = new StockVolume(0, 0, 0, 63, 63, 15, 1.0, (byte) 1);
        for (int y = 2; y <= 14; y++) {
            stock.set(10, y, 8, (byte) 2);
        }
        stock.updateByNeighbor(stock.sphere(10, 8, 8, 3),
                state -> state == 1,
                n -> n.anyMatch26(state -> state == 2),
                state -> (byte) (state | 4),
                state -> state == 2,
                true);
        // (11, 8, 8) is in the sphere; (11, 5, 8) is in its bounding box only.
        assertEquals(5, stock.get(11, 8, 8));
        assertEquals(1, stock.get(11, 5, 8));
    }
}
