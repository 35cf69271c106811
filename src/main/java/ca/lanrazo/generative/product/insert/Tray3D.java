package ca.lanrazo.generative.product.insert;

import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.mesh.Vec3;

import java.util.ArrayList;
import java.util.List;

/** Explicit home-corner placement for {@link Tray}: floor at z=0, walls and dividers standing up. */
final class Tray3D {

    private Tray3D() {
    }

    static SpatialAssembly assemble(Assembly a, Tray.Dimensions d) {
        // Walls and dividers stand on the floor's top face, which is one thickness above z=0.
        double top = d.t; // board bottom
        List<PlacedPart> placed = new ArrayList<>();

        // Floor flat at z=0.
        placed.add(new PlacedPart("floor", named(a, "floor"), new Frame(
            vec(0, 0, 0), vec(1, 0, 0), vec(0, 1, 0), vec(0, 0, 1))));

        // Long walls at y=t (front) and y=width (back), boards along +X rising to +Z.
        Part longWall = named(a, "long_wall");
        placed.add(new PlacedPart("long_wall_front", longWall, new Frame(
            vec(0, d.t, top), vec(1, 0, 0), vec(0, 0, 1), vec(0, -1, 0))));
        placed.add(new PlacedPart("long_wall_back", longWall, new Frame(
            vec(0, d.width, top), vec(1, 0, 0), vec(0, 0, 1), vec(0, -1, 0))));

        // Short walls at x=0 (left) and x=length-t (right), boards along +Y rising to +Z.
        Part shortWall = named(a, "short_wall");
        placed.add(new PlacedPart("short_wall_left", shortWall, new Frame(
            vec(0, d.t, top), vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0))));
        placed.add(new PlacedPart("short_wall_right", shortWall, new Frame(
            vec(d.length - d.t, d.t, top), vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0))));

        placeDividers(placed, a, d, top);

        return new SpatialAssembly(placed);
    }

    private static void placeDividers(List<PlacedPart> placed, Assembly a,
                                      Tray.Dimensions d, double top) {
        // Cross dividers: local x = world y, local y = world z, local z = world x, each centred
        // on its bay boundary.
        for (int i = 1; i < d.bayCount; i++) {
            placed.add(new PlacedPart("cross_divider_" + i, named(a, "cross_divider_" + i), new Frame(
                vec(d.bayLeft(i) - d.t / 2, d.t, top), vec(0, 1, 0), vec(0, 0, 1),
                vec(1, 0, 0))));
        }

        // Row dividers: local x = world x, local y = world z, local z = world −y, each centred
        // on its row line.
        for (int k = 0; k < d.bayCount; k++) {
            List<Double> centers = d.rowCenters(k);
            if (centers.isEmpty()) {
                continue;
            }
            Part board = named(a, "row_divider_" + k);
            double x0 = d.rowLeftEnd(k);
            for (int r = 0; r < centers.size(); r++) {
                placed.add(new PlacedPart("row_divider_" + k + "_" + r, board, new Frame(
                    vec(x0, centers.get(r) + d.t / 2, top), vec(1, 0, 0), vec(0, 0, 1),
                    vec(0, -1, 0))));
            }
        }
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    private static Part named(Assembly a, String name) {
        return a.parts().stream()
            .filter(p -> name.equals(p.part().name()))
            .findFirst()
            .orElseThrow()
            .part();
    }
}
