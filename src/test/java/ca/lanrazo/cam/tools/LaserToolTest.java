package ca.lanrazo.cam.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LaserToolTest {

    @Test
    void aCopiedLasersPresetsBelongToTheCopy() {
        LaserTool laser = new LaserTool("Diode", 10, 0.1);
        laser.addPreset(new BaseToolPreset("Plywood cut", laser, "Plywood"));

        Tool copy = laser.copy();

        ToolPreset preset = copy.getPresets().first();
        assertEquals(copy.getId(), preset.getToolId());
        assertSame(copy, preset.getTool().orElseThrow());
    }
}
