/*
 * Applies part, path and path-group events to a project state snapshot and returns the updated
 * state. It never edits the incoming state's parts list in place. The single entry point, handle,
 * picks a private method by event type. Each private method reads its fields from the event's JSON
 * payload and converts nested objects through the shared ReducerJson. It then rebuilds the parts
 * or path groups and hands the new list to a StateOps helper, whose result is returned. Event
 * types outside this set yield null so a caller can try another reducer.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** The part + path events applied locally. */
final class PartReducer {

    /**
     * Shared converter used to turn payload sub-objects into PartDto, PathDto and PathGroupDto
     * values.
     */
    private final ReducerJson json;

    PartReducer(ReducerJson json) {
        this.json = json;
    }

    /** Handle a part/path event, or {@code null} for an event type this reducer
     * does not own. */
    @Nullable
    ProjectStateDto handle(ProjectStateDto s, String type, JsonNode d) {
        // Each case returns a new state value built from s, and the default returns null, which
        // marks the type as not handled here rather than as an empty change.
        return switch (type) {
            case "part.imported" -> addPart(s, d);
            case "part.modifiers.changed" -> setPartModifiers(s, d);
            case "part.deleted" -> removePart(s, ReducerJson.text(d, "part_id"));
            case "path.renamed" -> renamePath(s, d);
            case "path.modifier.changed" -> setPathModifier(s, d);
            case "path_group.created" -> pathGroupCreated(s, d);
            case "path_group.renamed" -> pathGroupRenamed(s, d);
            case "path_group.deleted" -> pathGroupDeleted(s, d);
            case "path_group.changed" -> pathGroupChanged(s, d);
            default -> null;
        };
    }

    private ProjectStateDto addPart(ProjectStateDto s, JsonNode d) {
        PartDto part = json.convert(d.get("part"), PartDto.class);
        // A payload without a paths key gives the part an empty path list instead of failing.
        List<PathDto> paths = d.has("paths")
                ? json.convertList(d.get("paths"), PathDto.class) : List.of();
        // The parts list is copied before appending, and the new part always goes last. There is
        // no check for an existing id, so a repeated import event adds a second entry with the
        // same id.
        List<ProjectStateDto.PartStateDto> parts = new ArrayList<>(s.parts());
        parts.add(new ProjectStateDto.PartStateDto(part, paths));
        return StateOps.withParts(s, parts);
    }

    private ProjectStateDto removePart(ProjectStateDto s, String partId) {
        List<ProjectStateDto.PartStateDto> parts = new ArrayList<>(s.parts());
        // removeIf drops every entry whose id matches, so duplicates are all removed. An unknown
        // id leaves the list's contents as they were.
        parts.removeIf(p -> p.part().id().equals(partId));
        return StateOps.withParts(s, parts);
    }

    private ProjectStateDto setPartModifiers(ProjectStateDto s, JsonNode d) {
        PartDto part = json.convert(d.get("part"), PartDto.class);
        // The event carries the whole part and its path list, which replace the stored ones
        // wholesale. A missing paths key clears the part's paths to an empty list.
        List<PathDto> paths = d.has("paths")
                ? json.convertList(d.get("paths"), PathDto.class) : List.of();
        List<ProjectStateDto.PartStateDto> parts = new ArrayList<>(s.parts());
        for (int i = 0; i < parts.size(); i++) {
            // Only the first part with a matching id is replaced, because of the break. If no part
            // matches, nothing is added and the list's contents are unchanged.
            if (parts.get(i).part().id().equals(part.id())) {
                parts.set(i, new ProjectStateDto.PartStateDto(part, paths));
                break;
            }
        }
        return StateOps.withParts(s, parts);
    }

    private ProjectStateDto renamePath(ProjectStateDto s, JsonNode d) {
        String name = ReducerJson.text(d, "name");
        // The path is rebuilt with every field copied except the name. Any new PathDto component
        // must be added to this constructor call.
        return StateOps.mapPath(s, ReducerJson.text(d, "part_id"), ReducerJson.text(d, "path_id"),
                p -> new PathDto(p.id(), name, p.closed(), p.attributes(), p.modifier(),
                        p.base(), p.direction(), p.length()));
    }

    private ProjectStateDto setPathModifier(ProjectStateDto s, JsonNode d) {
        PathDto path = json.convert(d.get("path"), PathDto.class);
        // The path id comes from the embedded path object, not from a separate field, and the
        // stored path is replaced by the event's path as a whole.
        return StateOps.mapPath(s, ReducerJson.text(d, "part_id"), path.id(), p -> path);
    }

    private ProjectStateDto pathGroupCreated(ProjectStateDto s, JsonNode d) {
        PathGroupDto g = json.convert(d.get("group"), PathGroupDto.class);
        // The new group is appended to the part's group list without checking whether its id
        // already exists.
        return StateOps.mapPartGroups(s, ReducerJson.text(d, "part_id"), groups -> {
            groups.add(g);
            return groups;
        });
    }

    private ProjectStateDto pathGroupRenamed(ProjectStateDto s, JsonNode d) {
        String gid = ReducerJson.text(d, "group_id");
        String name = ReducerJson.text(d, "name");
        return StateOps.mapPartGroups(s, ReducerJson.text(d, "part_id"),
                groups -> StateOps.replace(groups, g -> g.id().equals(gid),
                        g -> new PathGroupDto(g.id(), name, g.pathIds())));
    }

    private ProjectStateDto pathGroupDeleted(ProjectStateDto s, JsonNode d) {
        String gid = ReducerJson.text(d, "group_id");
        return StateOps.mapPartGroups(s, ReducerJson.text(d, "part_id"), groups -> {
            // Every group with the matching id is removed; an unknown id removes nothing.
            groups.removeIf(g -> g.id().equals(gid));
            return groups;
        });
    }

    private ProjectStateDto pathGroupChanged(ProjectStateDto s, JsonNode d) {
        String gid = ReducerJson.text(d, "group_id");
        // The group's membership is replaced outright by the event's path_ids list while the id
        // and name are kept, so the event must carry the full list, not a delta.
        List<String> ids = ReducerJson.names(d.get("path_ids"));
        return StateOps.mapPartGroups(s, ReducerJson.text(d, "part_id"),
                groups -> StateOps.replace(groups, g -> g.id().equals(gid),
                        g -> new PathGroupDto(g.id(), g.name(), ids)));
    }
}
