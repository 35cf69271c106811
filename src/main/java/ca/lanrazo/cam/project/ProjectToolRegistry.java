package ca.lanrazo.cam.project;

import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Per-project {@link Tool} bookkeeping.
 * UUID-keyed; backed by a {@link Map} for fast by-id lookup. Presets live in
 * {@link ProjectPresetRegistry}.
 */
public final class ProjectToolRegistry {

    private final Project owner;
    private final Map<UUID, Tool> tools = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Package-private: constructed once by {@link Project}. */
    ProjectToolRegistry(Project owner) {
        this.owner = owner;
    }

    /** Returns an unmodifiable view of the tool map. */
    public Map<UUID, Tool> asMap() {
        return Collections.unmodifiableMap(this.tools);
    }

    /** Returns an unmodifiable view of all tools. */
    public Collection<Tool> all() {
        return Collections.unmodifiableCollection(this.tools.values());
    }

    /**
     * Adds a tool to the project.
     *
     * <p>If {@link #findMatching(Tool)} finds a project tool to reuse, that tool
     * is returned; the incoming id is recorded as one of its origins when it
     * differs from the match's id and is not itself a registered id.</p>
     *
     * <p>Otherwise, if the incoming id is already taken, a copy of the tool is
     * registered with the incoming id recorded as its origin, so references can
     * resolve via {@link #get(UUID)}; the copy is returned. If the id is free,
     * the incoming tool is registered as-is and returned. Newly registered
     * tools get a fresh tool number when theirs is unset or already taken.</p>
     */
    public Tool add(Tool tool) {
        if (tool == null) {
            throw new IllegalArgumentException("Tool cannot be null");
        }
        // Matching, id checks and numbering run under one lock so concurrent adds see a consistent
        // map.
        synchronized (this.tools) {
            Tool match = this.findMatching(tool);
            if (match != null) {
                // The incoming id is recorded as an origin only when it differs from the match and
                // no other tool owns it, so a registered id is never shadowed.
                if (!tool.getId().equals(match.getId())
                        && !this.tools.containsKey(tool.getId())) {
                    match.addOriginId(tool.getId());
                }
                return match;
            }
            if (this.tools.containsKey(tool.getId())) {
                // The copy is stored under its own id, which the copy is assumed to give fresh;
                // the taken id stays with the existing tool.
                Tool imported = tool.copy();
                imported.addOriginId(tool.getId());
                this.tools.put(imported.getId(), imported);
                this.assignToolNumberIfNeeded(imported);
                this.owner.invalidateToolpaths();
                return imported;
            }
            this.tools.put(tool.getId(), tool);
            this.assignToolNumberIfNeeded(tool);
            this.owner.invalidateToolpaths();
            return tool;
        }
    }

    /** Removes a tool by id. Returns {@code true} if a tool was actually removed. */
    public boolean remove(UUID toolId) {
        boolean removed = this.tools.remove(toolId) != null;
        if (removed) {
            this.owner.invalidateToolpaths();
        }
        return removed;
    }

    /**
     * Looks up a tool by id. Primary behavior is direct id lookup; falls back
     * to a scan over each tool's origin ids (see
     * {@link Tool#addOriginId(java.util.UUID)}). Returns {@code null} if no tool
     * has that id, neither as its own id nor in any tool's origin set.
     */
    @Nullable
    public Tool get(UUID toolId) {
        if (toolId == null) {
            return null;
        }
        // A direct id always wins over any origin match.
        Tool direct = this.tools.get(toolId);
        if (direct != null) {
            return direct;
        }
        // Fall back to origin ids. The map keeps insertion order, so when
        // several tools carry the same origin id the first inserted one wins.
        synchronized (this.tools) {
            for (Tool t : this.tools.values()) {
                if (t.getOriginIds().contains(toolId)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Returns a tool's TN number (0 when no tool is catalogued for it). */
    public int numberOf(UUID toolId) {
        Tool tool = this.get(toolId);
        return tool != null ? tool.getToolNumber() : 0;
    }

    /**
     * Sets a catalogued tool's TN number explicitly and invalidates the
     * generated toolpaths.
     *
     * @throws IllegalArgumentException if no tool with that id is registered, or {@code number <= 0}
     */
    public void setNumber(UUID toolId, int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("Tool number must be positive");
        }
        Tool tool = this.get(toolId);
        if (tool == null) {
            throw new IllegalArgumentException("Tool not found in project: " + toolId);
        }
        tool.setToolNumber(number);
        this.owner.invalidateToolpaths();
    }

    /** Returns an immutable snapshot of local tool registry TN numbers. */
    public Map<UUID, Integer> numbers() {
        Map<UUID, Integer> numbers = new LinkedHashMap<>();
        synchronized (this.tools) {
            for (Tool tool : this.tools.values()) {
                numbers.put(tool.getId(), tool.getToolNumber());
            }
        }
        return Collections.unmodifiableMap(numbers);
    }

    /** Returns all tools in their configured TN order, ascending. */
    public List<Tool> inNumberOrder() {
        // The values are copied without holding the map lock.
        List<Tool> ordered = new ArrayList<>(this.tools.values());
        // Sorts by the same number numbers() reports; ties keep insertion order because the list
        // sort is stable.
        ordered.sort((a, b) -> Integer.compare(this.numberOf(a.getId()), this.numberOf(b.getId())));
        return Collections.unmodifiableList(ordered);
    }

    /**
     * Finds a project tool that should be reused for {@code tool}.
     *
     * <p>Matching is staged: first a same-id tool with matching properties,
     * then a tool linked by id or origin id, and only then any project tool
     * with equal properties.</p>
     *
     * @param tool the incoming tool to match, may be {@code null}
     * @return the matching project tool, or {@code null} if no tool matches
     */
    @Nullable
    public Tool findMatching(Tool tool) {
        if (tool == null) {
            return null;
        }
        Tool directMatch = this.tools.get(tool.getId());
        // A same-id tool with different properties is not reused here; the later stages still get
        // a chance.
        if (directMatch != null && directMatch.matchesProperties(tool)) {
            return directMatch;
        }
        for (Tool projectTool : this.all()) {
            if (this.hasUnshadowedOriginMatch(tool, projectTool)) {
                return projectTool;
            }
        }
        for (Tool projectTool : this.all()) {
            if (tool.matchesProperties(projectTool)) {
                return projectTool;
            }
        }
        return null;
    }

    /**
     * Whether {@code projectTool} is linked to {@code incoming} by id: either
     * the incoming id is not registered and appears among the project tool's
     * origins, or one of the incoming origin ids is the project tool's id or
     * origin — unless that origin id is registered to a different tool.
     */
    private boolean hasUnshadowedOriginMatch(Tool incoming, Tool projectTool) {
        UUID incomingId = incoming.getId();
        if (!this.tools.containsKey(incomingId)
                && projectTool.getOriginIds().contains(incomingId)) {
            return true;
        }
        for (UUID originId : incoming.getOriginIds()) {
            Tool primaryOwner = this.tools.get(originId);
            // An origin id that is registered to another tool belongs to that tool and cannot link
            // to this one.
            if (primaryOwner != null && primaryOwner != projectTool) {
                continue;
            }
            if (projectTool.getId().equals(originId)
                    || projectTool.getOriginIds().contains(originId)) {
                return true;
            }
        }
        return false;
    }

    private void assignToolNumberIfNeeded(Tool tool) {
        int number = tool.getToolNumber();
        // Zero, negative and duplicate numbers are all replaced.
        if (number <= 0 || this.numberTakenByOther(tool, number)) {
            tool.setToolNumber(this.nextToolNumber());
        }
    }

    private boolean numberTakenByOther(Tool tool, int number) {
        for (Tool t : this.tools.values()) {
            if (t != tool && t.getToolNumber() == number) {
                return true;
            }
        }
        return false;
    }

    private int nextToolNumber() {
        // Always one above the highest number, so gaps are never reused; an empty registry gives
        // 1.
        return this.tools.values().stream().mapToInt(Tool::getToolNumber).max().orElse(0) + 1;
    }
}
