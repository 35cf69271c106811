package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.BoundingBoxDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * API mirror of {@link Part} at every nesting level.
 *
 * <p>{@link #source()} is whatever the caller supplies; nested base parts get null.
 * {@link #modifier()} and {@link #base()} are populated for modifier parts and null
 * otherwise.
 *
 * @param id         part id
 * @param name       user-facing part name
 * @param source     caller-supplied source info; null on nested base parts
 * @param modifier   populated for modifier parts; null otherwise
 * @param base       mirrors a modifier part's inner Part; null otherwise
 * @param pathIds    direct child path ids in order
 * @param pathGroups the part's path groups
 * @param bbox       part bounding box
 * @param width      part width
 * @param height     part height
 */
public record PartDto(
        String id,
        String name,
        @Nullable PartSource source,
        @Nullable PartModifierDto modifier,
        @Nullable PartDto base,
        List<String> pathIds,
        List<PathGroupDto> pathGroups,
        @Nullable BoundingBoxDto bbox,
        double width,
        double height) {

    /**
     * Immutable copies. Null lists or null elements are rejected.
     */
    public PartDto {
        pathIds = List.copyOf(pathIds);
        pathGroups = List.copyOf(pathGroups);
    }

    /**
     * The source is applied only to the outermost part. A nested base always gets null.
     */
    public static PartDto from(Part part, @Nullable PartSource source) {
        PartModifierDto modifier = null;
        PartDto base = null;
        // Plain parts keep modifier and base null, and only PartModifier wrappers get both.
        if (part instanceof PartModifier pm) {
            modifier = PartModifierDto.from(pm);
            // Nested call recurses through any further modifier wrapping — the wire
            // DTO surfaces the whole chain rather than only the outermost layer.
            base = from(pm.getBase(), null);
        }
        // Path ids come from getPaths, in order, and each PathGroup is converted independently of
        // these ids.
        List<String> ids = new ArrayList<>(part.getPaths().size());
        for (Path p : part.getPaths()) ids.add(p.getId().toString());
        List<PathGroupDto> groups = new ArrayList<>(part.getPathGroups().size());
        for (PathGroup g : part.getPathGroups()) groups.add(PathGroupDto.from(g));
        return new PartDto(
                part.getId().toString(),
                part.getName(),
                source,
                modifier,
                base,
                ids,
                groups,
                BoundingBoxDto.from(part.getBoundingBox()),
                part.getWidth(),
                part.getHeight());
    }
}
