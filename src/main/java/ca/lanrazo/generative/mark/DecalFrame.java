package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;

import java.util.OptionalDouble;

/**
 * Where a decal means to sit relative to its part's outline, carried on the decal itself so the
 * decal follows the part when the part changes shape.
 *
 * <p>A frame with no {@link DecalPlacement} is blank and leaves the decal where its numbers say.
 */
public record DecalFrame(DecalPlacement placement, double margin,
                         DecalAnchor anchor, double offsetX, double offsetY) {

    /**
     * Blank frame: placement null, so applyTo returns the decal unchanged.
     */
    public static final DecalFrame NONE = new DecalFrame(null, 0.0, DecalAnchor.CENTER, 0.0, 0.0);

    public DecalFrame {
        // Null anchor defaults to CENTER so pointOn/centreFrom never see null.
        if (anchor == null) {
            anchor = DecalAnchor.CENTER;
        }
    }

    public boolean isBlank() {
        return placement == null;
    }

    /**
     * The decal re-placed against {@code part}'s current outline bounds: the anchor point is moved
     * to the placement's position plus the offsets on each axis the placement defines, then the
     * centre is recomputed through {@link DecalAnchor#centreFrom}.
     */
    public Decal applyTo(Decal decal, Part part) {
        if (isBlank()) {
            return decal;
        }
        // Bounds are read from the part passed in, so the decal tracks the outline as it is now.
        BoundingBox bounds = part.outline().bounds();
        Point current = anchor.pointOn(decal.x(), decal.y(), decal.width(), decal.height());
        OptionalDouble spotX = placement.xOn(bounds, margin);
        OptionalDouble spotY = placement.yOn(bounds, margin);
        // Offsets apply only on an axis the placement defines; an undefined axis keeps the
        // anchor's current coordinate, offset ignored.
        double px = spotX.isPresent() ? spotX.getAsDouble() + offsetX : current.x();
        double py = spotY.isPresent() ? spotY.getAsDouble() + offsetY : current.y();
        Point centre = anchor.centreFrom(px, py, decal.width(), decal.height());
        // The frame is kept, so applying again against the same outline gives the same position.
        return new Decal(decal.part(), decal.kind(), decal.payload(), centre.x(), centre.y(),
                decal.width(), decal.height(), decal.quarterTurns(), decal.block(), decal.font(),
                decal.frame());
    }
}
