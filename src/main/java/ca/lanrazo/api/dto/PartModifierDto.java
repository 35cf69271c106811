package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PivotDto;
import ca.lanrazo.cam.geometry.FlipPart;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;
import ca.lanrazo.cam.geometry.TransformPart;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.Nullable;

/**
 * A single modifier in a part's chain. The {@code type} discriminates the variant:
 * {@code "transform"} (a rigid placement {@link #transform}) or {@code "flip"} (a mirror about an
 * axis {@link #flip}). Both kinds carry the shared identity/state — a {@link #label}, the
 * {@link #enabled} flag — and reuse one {@link PivotDto} anchor vocabulary.
 *
 * <p>Kept as a flat tagged record: only the fields relevant to a modifier's {@code type} are set,
 * the rest omitted from JSON.
 */
public record PartModifierDto(
    String type,
    String label,
    boolean enabled,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Double translateX,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Double translateY,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Double scale,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Double rotation,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) PivotDto pivot,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Axis axis) {

    /** Discriminator string for a {@link TransformPart}. */
    public static final String TRANSFORM = "transform";

    /** Discriminator string for a {@link FlipPart}. */
    public static final String FLIP = "flip";

    /** Mirror axis on the wire. Mirrors {@link ca.lanrazo.cam.geometry.FlipPart.Axis}. */
    public enum Axis {
        X,
        Y
    }

    /**
     * Transform variant: every translate, scale and rotation field is set and the axis is left
     * null, so the JSON carries no axis.
     */
    public static PartModifierDto transform(String label, boolean enabled, double x, double y,
            double scale, double rotationDegrees, PivotDto pivot) {
        return new PartModifierDto(TRANSFORM, label, enabled, x, y, scale, rotationDegrees, pivot, null);
    }

    /**
     * Flip variant: the four transform numbers are null and are omitted from JSON; only the axis
     * and pivot are carried.
     */
    public static PartModifierDto flip(String label, boolean enabled, Axis axis, PivotDto pivot) {
        return new PartModifierDto(FLIP, label, enabled, null, null, null, null, pivot, axis);
    }

    /** DTO from the domain modifier. */
    public static PartModifierDto from(PartModifier modifier) {
        if (modifier instanceof TransformPart t) {
            return transform(t.getLabel(), t.isEnabled(), t.getTranslateX(), t.getTranslateY(),
                    t.getScale(), t.getRotation(), PivotDto.from(t.getPivot()));
        } else if (modifier instanceof FlipPart f) {
            // The domain and wire axis enums are matched by constant name, so renaming a constant
            // on either side makes valueOf throw.
            return flip(f.getLabel(), f.isEnabled(), Axis.valueOf(f.getAxis().name()),
                    PivotDto.from(f.getPivot()));
        }
        // Any other PartModifier subtype is rejected instead of being serialised with a guessed
        // type.
        throw new IllegalArgumentException("unknown part modifier: " + modifier.getClass().getName());
    }

    /**
     * Build the {@link PartModifier} this DTO describes, wrapping {@code base}. Throws if
     * {@code type} is unknown or required fields are missing. The new modifier is returned disabled
     * iff {@link #enabled} is false.
     */
    public PartModifier applyTo(Part base) {
        final PartModifier modifier;
        if (TRANSFORM.equals(type)) {
            modifier = toTransformPart(base);
        } else if (FLIP.equals(type)) {
            modifier = toFlipPart(base);
        } else {
            throw new IllegalArgumentException("unknown part modifier type: " + type);
        }
        // Enabled is applied after construction, so a disabled modifier is still built and wrapped
        // around base.
        modifier.setEnabled(enabled);
        return modifier;
    }

    private PartModifier toTransformPart(Part base) {
        // Missing fields fall back to an identity transform: zero translation, scale 1.0 and zero
        // rotation. A client may therefore send only the fields it changes.
        return new TransformPart(base, label,
                translateX == null ? 0.0 : translateX,
                translateY == null ? 0.0 : translateY,
                scale == null ? 1.0 : scale,
                rotation == null ? 0.0 : rotation,
                pivotOrCenter().toLibCam());
    }

    private PartModifier toFlipPart(Part base) {
        // Unlike the transform fields, the axis has no neutral default, so a flip without one is
        // rejected.
        if (axis == null) {
            throw new IllegalArgumentException("flip modifier requires an axis");
        }
        return new FlipPart(base, label, FlipPart.Axis.valueOf(axis.name()), pivotOrCenter().toLibCam());
    }

    /** The default pivot when the client omitted one: the centre anchor. */
    private PivotDto pivotOrCenter() {
        // An omitted pivot means the centre anchor, so the transform and flip variants share the
        // same default.
        return pivot == null ? new PivotDto(PivotDto.Anchor.CENTER, null, null) : pivot;
    }
}
