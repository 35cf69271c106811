package ca.lanrazo.cam.toolpath.plan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.voxel.StockVolume;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Transitions between cuts planned by the runner against a voxel stock. */
class PlanRunnerTest {

    @Test
    void smartLiftAfterALoopClearsMaterialBesideTheLoopStart() {
        // The stock is left 8 mm deep, except for a post up to Z -2 just off the first loop's
        // start, on the straight line to the second loop.
        StockVolume stock = new StockVolume(-3, -14, -12, 14, 4, 0, 0.1, (byte) 0);
        // Everything from the stock bottom up to Z −8 is material.
        stock.fill(stock.box(-3, -14, -12, 14, 4, -8), (byte) 1);
        // A 0.2 × 0.2 mm post around (1.5, −1.5) rises to Z −2.
        stock.fill(stock.box(1.4, -1.6, -12, 1.6, -1.4, -2), (byte) 1);
        // Safe Z is 3, the height a lift that cannot be shortened must reach.
        ToolpathPlanner planner = new ToolpathPlanner(3, stock, (byte) 1, (byte) 2,
                BaseMachine.createDefault("m"), ToolType.ROTARY);

        CuttingLoop first = new CuttingLoop(List.of(new Point3D(0, 0, -10), new Point3D(2, 0, -10),
                new Point3D(2, 2, -10), new Point3D(0, 2, -10)));
        CuttingLoop second = new CuttingLoop(List.of(new Point3D(10, -10, -10), new Point3D(12, -10, -10),
                new Point3D(12, -12, -10), new Point3D(10, -12, -10)));
        Toolpath toolpath = planner.plan(List.of(group(first), group(second)), new Point3D(0, 0, 3));

        // The first rapid onto the second loop's start at (10, −10). The exact comparison holds
        // because that point comes straight from the loop.
        ToolMove toSecond = toolpath.getMoves().stream()
                .filter(m -> m.getType() == ToolMove.MoveType.RAPID)
                .filter(m -> m.getTarget().x() == 10 && m.getTarget().y() == -10)
                .findFirst().orElseThrow();
        // The traverse must pass above the post top at −2.
        assertTrue(toSecond.getTarget().z() > -2, "traverse at Z " + toSecond.getTarget().z());
    }

    private static CuttingGroup group(CuttingLoop loop) {
        // A 2 mm flat end mill with a 1 mm micro-retract.
        return new CuttingGroup(List.of(loop), 600, 200, 1, 0, new PlungeEntry(), null, 1, 0,
                new SweepProfile(1, 0, 0));
    }
}
