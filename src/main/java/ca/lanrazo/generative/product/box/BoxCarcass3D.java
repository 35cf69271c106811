package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.mesh.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * The box carcass as placed parts: four walls, the bottom and an optional lid. Both the long and
 * the end walls are mirrored with {@link Geometry#flipFace} before placing.
 */
public final class BoxCarcass3D {

    private BoxCarcass3D() {}

    /**
     * Place the walls, the bottom and, when {@code cover} is not null, the lid into a
     * {@link PlacedPart} list.
     *
     * <p>{@code botZ} is the height at which the bottom panel sits; the lid sits at
     * {@code height - thickness}.
     */
    public static List<PlacedPart> place(Part longWall, Part endWall, Part bottom, Part cover,
                                         double length, double width, double thickness,
                                         double botZ, double height) {
        // The long walls are mirrored about half the length and the end walls about half the
        // width, so the one mirrored part serves both walls of each pair.
        Part lw = Geometry.flipFace(longWall, length / 2.0);
        Part ew = Geometry.flipFace(endWall, width / 2.0);
        double o = 0.0, L = length, W = width, T = thickness;
        List<PlacedPart> placed = new ArrayList<>();
        // Long walls at Y=0 / Y=W, end walls at X=0 / X=L, each standing with its V axis along z.
        placed.add(new PlacedPart("front", lw, new Frame(vec(L, o, 0), vec(-1, 0, 0), vec(0, 0, 1), vec(0, 1, 0))));
        // Each frame is origin, then the part's U axis, then V along z, then the outward or inward
        // normal; front starts at X=L with U running back along -X so both long walls read the
        // same way round.
        placed.add(new PlacedPart("back", lw, new Frame(vec(0, W, 0), vec(1, 0, 0), vec(0, 0, 1), vec(0, -1, 0))));
        placed.add(new PlacedPart("left", ew, new Frame(vec(0, 0, 0), vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0))));
        // Right starts at the far corner (L, W) with U along -Y, matching left turned half a turn.
        placed.add(new PlacedPart("right", ew, new Frame(vec(L, W, 0), vec(0, -1, 0), vec(0, 0, 1), vec(-1, 0, 0))));
        // The bottom lies flat at botZ, starting at (T, T).
        placed.add(new PlacedPart("bottom", bottom, new Frame(vec(T, T, botZ), vec(1, 0, 0), vec(0, 1, 0), vec(0, 0, 1))));
        // A null cover means no lid, so the list holds five parts instead of six.
        if (cover != null) {
            // Lid lies flat one thickness below the top, starting at (T, T).
            placed.add(new PlacedPart("lid", cover, new Frame(vec(T, T, height - T), vec(1, 0, 0), vec(0, 1, 0), vec(0, 0, 1))));
        }
        // The list order is front, back, left, right, bottom, then lid.
        return placed;
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }
}
