package ca.lanrazo.generative.joinery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

import org.junit.jupiter.api.Test;

class HookedTenonTest {

    @Test
    void mirroredHooksSharingAGapSplitItWithoutCrossing() {
        // Edge 0 is 100 mm long, so band positions 0.42 and 0.58 put the centres at 42 and 58 mm.
        Polygon base = new Polygon(List.of(new Point(0, 0), new Point(100, 0), new Point(100, 20), new Point(0, 20)));
        // Bands at 37..47 and 53..63 leave a 6 mm gap that both hooks flare into.
        HookedTenon.EdgeHook hooks = new HookedTenon.EdgeHook(0,
                List.of(new TenonBand(0.42, 10), new TenonBand(0.58, 10)), List.of(0, 1),
                new HookSpec(3, 8, 45, 8, 0, 3), true, true);
        // Both hooks flare into the same 6 mm gap, so only a simple outline shows that their
        // flares meet without crossing.
        assertTrue(HookedTenon.growEdges(base, List.of(hooks)).isSimple());
    }
}
