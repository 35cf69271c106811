package ca.lanrazo.generative.assembly;

import ca.lanrazo.mesh.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * A built spatial assembly: each part positioned in 3D by the {@link Frame} of its {@link PlacedPart}.
 */
public record SpatialAssembly(List<PlacedPart> parts) {

    /**
     * Copies the list defensively, so later changes to the caller's list don't reach the assembly.
     * List.copyOf also rejects null elements.
     */
    public SpatialAssembly {
        parts = List.copyOf(parts);
    }

    /** The whole assembly's {@linkplain Box3 bounds} in world coordinates. */
    public Box3 envelope() {
        // Asks for every role that is present, so this takes the bounds of all parts. An empty
        // assembly yields the zero box.
        return envelopeOf(parts.stream().map(PlacedPart::role).toArray(String[]::new));
    }

    /** The bounds of only the parts whose {@linkplain PlacedPart#role() role} is in {@code roles}. */
    public Box3 envelopeOf(String... roles) {
        // Duplicate roles are harmless because the lookup is only a membership test. List.of
        // throws if any role passed in is null.
        final List<String> want = List.of(roles);
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (final PlacedPart p : parts) {
            if (!want.contains(p.role())) {
                continue;
            }
            any = true;
            final Box3 b = p.worldBounds();
            minX = Math.min(minX, b.min().x());
            minY = Math.min(minY, b.min().y());
            minZ = Math.min(minZ, b.min().z());
            maxX = Math.max(maxX, b.max().x());
            maxY = Math.max(maxY, b.max().y());
            maxZ = Math.max(maxZ, b.max().z());
        }
        // If no part matches, including an empty role list, this returns a degenerate box at the
        // origin instead of infinite bounds.
        if (!any) {
            return new Box3(new Vec3(0, 0, 0), new Vec3(0, 0, 0));
        }
        return new Box3(new Vec3(minX, minY, minZ), new Vec3(maxX, maxY, maxZ));
    }

    /**
     * This assembly with each part pushed radially away from the assembly centre by
     * {@code amount × diagonal}, so overlapping panels separate for viewing. Only each
     * {@link PlacedPart}'s frame origin is translated.
     */
    public SpatialAssembly exploded(double amount) {
        final Box3 env = envelope();
        final Vec3 centre = env.centre();
        // Uses the envelope's diagonal length as the scale, so the explode distance grows with the
        // size of the assembly.
        final double diag = Math.sqrt(env.sizeX() * env.sizeX() + env.sizeY() * env.sizeY()
                + env.sizeZ() * env.sizeZ());
        final double distance = amount * diag;
        final List<PlacedPart> out = new ArrayList<>(parts.size());
        for (final PlacedPart p : parts) {
            final Vec3 dir = p.worldCentre().subtract(centre);
            final double len = Math.sqrt(dir.dot(dir));
            // A part centred on the assembly centre has no direction to move in, so it stays put
            // instead of dividing by zero. Every other part moves exactly distance in total.
            final Vec3 offset = len < 1e-9 ? new Vec3(0, 0, 0) : dir.scale(distance / len);
            // Keeps the role and Part and changes only the frame origin.
            out.add(new PlacedPart(p.role(), p.part(), p.frame().translated(offset)));
        }
        return new SpatialAssembly(out);
    }
}
