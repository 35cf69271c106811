package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PathDto;

import java.util.List;
import java.util.Optional;

/**
 * A project's whole state in one snapshot: the envelope plus every collection a client renders
 * from. Served by {@code GET /v1/projects/{id}} and carried by {@code project.snapshot} events.
 *
 * @param project    the project envelope (setup, revision, persistence)
 * @param parts      every part, each bundled with its own paths
 * @param groups     every operation group below the root, depth-first in pre-order
 * @param operations every operation below the root (groups included), depth-first in pre-order
 */
public record ProjectStateDto(
        ProjectDto project,
        List<PartStateDto> parts,
        List<GroupDto> groups,
        List<OperationDto> operations) {

    /**
     * Immutable copies. Null lists or null elements are rejected.
     */
    public ProjectStateDto {
        // List.copyOf throws NullPointerException on a null list or element, and later changes to
        // the caller's lists do not reach this snapshot.
        parts = List.copyOf(parts);
        groups = List.copyOf(groups);
        operations = List.copyOf(operations);
    }

    /** The operation (or group) with this id, if present. */
    public Optional<OperationDto> operation(String id) {
        // A linear scan where the first match wins if ids repeat. A null id matches nothing and
        // gives an empty result.
        return operations.stream().filter(o -> o.id().equals(id)).findFirst();
    }

    /** The part with this id, if present. */
    public Optional<PartStateDto> part(String id) {
        // Matches on the wrapped part's id, not on any path id.
        return parts.stream().filter(p -> p.part().id().equals(id)).findFirst();
    }

    /** The group with this id, if present. */
    public Optional<GroupDto> group(String id) {
        return groups.stream().filter(g -> g.id().equals(id)).findFirst();
    }

    /**
     * One part with its geometry.
     *
     * @param part  the part
     * @param paths the part's direct child paths, in order
     */
    public record PartStateDto(PartDto part, List<PathDto> paths) {

        /**
         * Immutable copy of the paths.
         */
        public PartStateDto {
            // Throws NullPointerException for null paths or a null element.
            paths = List.copyOf(paths);
        }
    }
}
