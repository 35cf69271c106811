package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.DogboneStyle;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Plain-data description of an {@link AbstractDogboneModifier}: style,
 * diameter, cut side, fillet ratio and corner markers, mirroring lib-cam's
 * {@link DogboneStyle} / CutSide.
 */
public record PathModifierDto(Style style, double diameter, CutSide cutSide, Double filletRatio,
                              List<Vec3> cornerMarkers) {

    public enum Style { CORNER, HORIZONTAL, VERTICAL, LONG_WALL, SHORT_WALL }

    public enum CutSide { INSIDE, OUTSIDE }

    /**
     * A null cut side becomes INSIDE and a null fillet ratio becomes 0.125, so partial JSON still
     * yields a complete modifier.
     */
    public PathModifierDto {
        if (cutSide == null) cutSide = CutSide.INSIDE;
        if (filletRatio == null) filletRatio = AbstractDogboneModifier.DEFAULT_FILLET_RATIO;
        // A null marker list becomes empty; a null marker inside it makes List.copyOf throw.
        cornerMarkers = cornerMarkers == null ? List.of() : List.copyOf(cornerMarkers);
    }

    /** Convenience: no corner markers. */
    public PathModifierDto(Style style, double diameter, CutSide cutSide, Double filletRatio) {
        this(style, diameter, cutSide, filletRatio, List.of());
    }

    /** Convenience for callers without a fillet ratio (default 0.125). */
    public PathModifierDto(Style style, double diameter, CutSide cutSide) {
        this(style, diameter, cutSide,
                Double.valueOf(AbstractDogboneModifier.DEFAULT_FILLET_RATIO), List.of());
    }

    /** Convenience: inside cut, default fillet ratio. */
    public PathModifierDto(Style style, double diameter) {
        this(style, diameter, CutSide.INSIDE,
                Double.valueOf(AbstractDogboneModifier.DEFAULT_FILLET_RATIO), List.of());
    }

    /** The modifier's shape parameters, or {@code null} for an unmodified path. */
    @Nullable
    public static PathModifierDto from(Path path) {
        // Returns null for any path that is not a dogbone modifier, which PathDto relies on to
        // leave modifier unset.
        if (!(path instanceof AbstractDogboneModifier d)) return null;
        // Style and cut side are mapped by enum name, so a lib-cam constant with no same-named
        // constant here throws IllegalArgumentException.
        return new PathModifierDto(
                Style.valueOf(DogboneStyle.of(d).name()),
                d.getDiameter(),
                CutSide.valueOf(d.getCutSide().name()),
                d.getFilletRatio(),
                d.getCornerMarkers().stream().map(Vec3::from).toList());
    }

    /** Converts to lib-cam's dogbone style of the same name. */
    public DogboneStyle toLibCam() {
        // Maps by name; both enums must keep matching constant names.
        return DogboneStyle.valueOf(style.name());
    }

    public ca.lanrazo.cam.geometry.dogbone.CutSide toLibCamCutSide() {
        return ca.lanrazo.cam.geometry.dogbone.CutSide.valueOf(cutSide.name());
    }

    /** Builds the lib-cam modifier this describes around {@code base}. */
    public AbstractDogboneModifier apply(Path base) {
        // The modifier is created first and then given ratio and markers, so values from create
        // are overwritten by this DTO's values.
        AbstractDogboneModifier dogbone = toLibCam().create(base, diameter, toLibCamCutSide());
        dogbone.setFilletRatio(filletRatio);
        // Each marker becomes a new Point3D, so the modifier shares no objects with this DTO.
        dogbone.setCornerMarkers(cornerMarkers.stream().map(v -> new Point3D(v.x(), v.y(), v.z())).toList());
        return dogbone;
    }
}
