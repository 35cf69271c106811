package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Edit-model rendering of a path: metadata (id/name/closed/attributes) plus
 * any dogbone/fillet modifier and its base path.
 *
 * <p>{@code direction} is emitted for closed paths only; {@code length} is
 * the path's length.
 */
public record PathDto(String id, String name, boolean closed,
                      Map<String, String> attributes, @Nullable PathModifierDto modifier,
                      @Nullable PathDto base, @Nullable String direction, double length) {
    /**
     * Map.copyOf rejects a null attributes map or any null key or value, so such a path cannot be
     * rendered.
     */
    public PathDto {
        attributes = Map.copyOf(attributes); // preserve immutability like the other collection DTOs
    }

    public static PathDto from(Path path) {
        PathModifierDto modifier = null;
        PathDto base = null;
        // Only a dogbone modifier carries a base; the base is rendered recursively, so stacked
        // modifiers nest one PathDto per level.
        if (path instanceof AbstractDogboneModifier d) {
            modifier = PathModifierDto.from(path);
            base = PathDto.from(d.getBase());
        }
        // direction is only reported for closed paths
        String direction = path.isClosed() ? path.getDirection().name() : null;
        // The id is sent as its string form; length is always filled, open or closed.
        return new PathDto(path.getId().toString(), path.getName(), path.isClosed(),
                path.getAttributes(), modifier, base, direction, path.getLength());
    }
}
