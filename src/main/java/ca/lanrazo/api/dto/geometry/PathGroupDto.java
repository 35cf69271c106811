package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.PathGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Edit-model view of a {@link PathGroup} subtree: id, name, directly-owned
 * {@code pathIds}, and nested children. The overload without
 * {@code children} is for nodes that have none.
 */
public record PathGroupDto(String id, String name, List<String> pathIds, List<PathGroupDto> children) {
    /**
     * Both lists are copied unmodifiable, and a null entry in either makes construction throw.
     */
    public PathGroupDto {
        pathIds = List.copyOf(pathIds);
        children = List.copyOf(children); // defensive copy, as pathIds above
    }

    public PathGroupDto(String id, String name, List<String> pathIds) {
        this(id, name, pathIds, List.of());
    }

    /**
     * Recurses through the whole child tree, so depth is bounded only by the group nesting; ids
     * are sent as strings.
     */
    public static PathGroupDto from(PathGroup group) {
        List<String> ids = new java.util.ArrayList<>(group.size());
        for (UUID p : group.getPathIds()) ids.add(p.toString());
        List<PathGroupDto> children = new java.util.ArrayList<>(group.getChildren().size());
        for (PathGroup child : group.getChildren()) children.add(PathGroupDto.from(child));
        return new PathGroupDto(group.getId().toString(), group.getName(), ids, children);
    }
}
