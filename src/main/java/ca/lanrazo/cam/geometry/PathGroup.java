package ca.lanrazo.cam.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a user-defined group of paths within a part.
 * Used for organizing paths into logical groups (shapes).
 *
 * <p>Groups reference paths by UUID to avoid duplication.
 */
public final class PathGroup {

    private final UUID id;
    private String name;
    /**
     * A list, not a set, to keep insertion order; addPath keeps ids unique.
     */
    private final List<UUID> pathIds = new ArrayList<>();

    /**
     * Sub-groups. Child paths are conventionally interpreted as cuts inside
     * this group's paths (e.g. holes). Multiple child groups may be defined
     * for multiple holes.
     */
    private final List<PathGroup> children = new ArrayList<>();

    /**
     * Creates a new PathGroup with a generated UUID.
     */
    public PathGroup(String name) {
        this(UUID.randomUUID(), name);
    }

    /**
     * Creates a new PathGroup with the given UUID and name.
     */
    public PathGroup(UUID id, String name) {
        if (id == null) {
            throw new IllegalArgumentException("PathGroup id cannot be null");
        }
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns an unmodifiable view of path IDs in this group.
     */
    public List<UUID> getPathIds() {
        return Collections.unmodifiableList(pathIds);
    }

    /**
     * Adds a path ID to this group if not already present.
     */
    public void addPath(UUID pathId) {
        // Nulls and duplicates are ignored without error, so adding twice keeps one entry.
        if (pathId != null && !pathIds.contains(pathId)) {
            pathIds.add(pathId);
        }
    }

    /**
     * Removes a path ID from this group.
     */
    public boolean removePath(UUID pathId) {
        // Removes only the first match, which is the only one while addPath keeps ids unique.
        return pathIds.remove(pathId);
    }

    /**
     * Returns true if this group contains the given path ID.
     */
    public boolean contains(UUID pathId) {
        return pathIds.contains(pathId);
    }

    /**
     * Returns the number of paths in this group.
     */
    public int size() {
        return pathIds.size();
    }

    /**
     * Returns an unmodifiable view of child groups (sub-groups).
     */
    public List<PathGroup> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Adds a child group unless one with the same id is already present.
     */
    public void addChild(PathGroup child) {
        // Children are compared by id only, so a different instance with the same id is rejected.
        if (child != null && children.stream().noneMatch(c -> c.getId().equals(child.getId()))) {
            children.add(child);
        }
    }

    /**
     * Removes a child group by UUID. Returns true if removed.
     */
    public boolean removeChild(UUID childId) {
        return children.removeIf(c -> c.getId().equals(childId));
    }

    /**
     * Returns all path IDs in this group AND all descendant subgroups,
     * in depth-first order (this group's paths first, then each subgroup's paths),
     * without duplicates.
     */
    public List<UUID> getAllPathIds() {
        List<UUID> all = new ArrayList<>();
        // The shared seen set keeps ids that appear in both a parent and a child only at their
        // first place in depth-first order.
        collectPathIds(all, new HashSet<>());
        return all;
    }

    private void collectPathIds(List<UUID> sink, Set<UUID> seen) {
        for (UUID pid : pathIds) {
            if (seen.add(pid)) sink.add(pid);
        }
        for (PathGroup child : children) {
            // There is no cycle guard; a group that is its own descendant would recurse without
            // end.
            child.collectPathIds(sink, seen);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PathGroup that = (PathGroup) obj;
        // Identity is the id alone; name, paths and children play no part in equality.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "PathGroup[id=" + id + ", name=" + name + ", paths=" + pathIds.size() + "]";
    }
}
