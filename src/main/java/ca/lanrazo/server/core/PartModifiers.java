package ca.lanrazo.server.core;

import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;

/**
 * Walks the {@link PartModifier} decorator chain to its underlying {@link BasePart}.
 */
public final class PartModifiers {

    private PartModifiers() {
    }

    /** Follow {@link PartModifier#getBase()} until the part is no longer a modifier, and return it as a {@link BasePart}. */
    public static BasePart baseOf(Part part) {
        Part current = part;
        // A modifier that wraps itself, directly or in a cycle, would loop forever.
        while (current instanceof PartModifier pm) {
            current = pm.getBase();
        }
        // Throws ClassCastException if the innermost part is neither a modifier nor a BasePart.
        return (BasePart) current;
    }
}
