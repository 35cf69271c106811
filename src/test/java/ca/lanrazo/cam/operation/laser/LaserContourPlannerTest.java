package ca.lanrazo.cam.operation.laser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Pass depths of a laser contour cut. */
class LaserContourPlannerTest {

    @Test
    void anEndDepthThatIsAnExactMultipleOfThePassDepthCutsEachDepthOnce() {
        LaserContourOperation op = new LaserContourOperation("Cut");
        op.setEndDepth(-2.1);
        op.setCutDepthPerPass(0.3);
        // 2.1 / 0.3 gives 7.000000000000001 in binary: seven passes, not an eighth at -2.1 again.
        List<Double> depths = LaserContourPlanner.calculatePasses(op);
        // assertArrayEquals also compares lengths, so a repeated final pass at -2.1 fails here
        // even though every depth matches within 1e-9.
        assertArrayEquals(new double[] {-0.3, -0.6, -0.9, -1.2, -1.5, -1.8, -2.1},
                depths.stream().mapToDouble(Double::doubleValue).toArray(), 1e-9);
    }
}
