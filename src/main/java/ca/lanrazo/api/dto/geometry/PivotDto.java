package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Pivot;

import javax.annotation.Nullable;

/**
 * A pivot: either an {@code anchor}, or custom {@code x}/{@code y}
 * coordinates.
 */
public record PivotDto(@Nullable Anchor anchor, @Nullable Double x, @Nullable Double y) {

    public enum Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

    /** Converts a live {@link Pivot} (anchored or custom) to its wire form. */
    public static PivotDto from(Pivot pivot) {
        // Any pivot that is not anchored is cast to Custom, so a third kind would throw
        // ClassCastException.
        if (pivot instanceof Pivot.Anchored anchored) {
            return new PivotDto(Anchor.valueOf(anchored.anchor().name()), null, null);
        }
        Pivot.Custom custom = (Pivot.Custom) pivot;
        return new PivotDto(null, custom.x(), custom.y());
    }

    /** Converts to the live {@link Pivot} record (anchored or custom). */
    public Pivot toLibCam() {
        // An anchor takes priority, and x and y are then ignored even when set.
        if (anchor != null) return new Pivot.Anchored(Pivot.Anchor.valueOf(anchor.name()));
        return new Pivot.Custom(x == null ? 0 : x, y == null ? 0 : y); // a missing coordinate defaults to 0
    }
}
