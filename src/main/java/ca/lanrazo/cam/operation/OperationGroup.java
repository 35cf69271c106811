package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * A logical organizational grouping of Operation objects.
 * OperationGroup holds the parent (group) properties. A group value is
 * resolved as: group local → group's toolPresetId (if set) → parent group
 * (recursively).
 */
public class OperationGroup extends ConfigurableOperation {

    // Children of this group. Each child carries a back-pointer to this group
    // via AbstractOperation.parentGroup; the list here is the group's ordered source of truth.
    private final List<Operation> children = new ArrayList<>();

    private boolean expanded;
    private boolean autoOptimize;

    // A single PropertyChangeListener shared by all children. Any child change except
    // a project change is re-fired as "children" on the group.
    private final transient PropertyChangeListener childListener = evt -> {
        if ("project".equals(evt.getPropertyName())) return;
        // Fan-in to the group's own PCL so the group bubbles up to its listeners.
        firePropertyChange("children", null, null);
    };

    public OperationGroup(String name) {
        // New groups start collapsed with auto-optimize off.
        this(UUID.randomUUID(), name, false, false);
    }

    public OperationGroup(UUID id, String name, boolean expanded, boolean autoOptimize) {
        // A null id is rejected, a null name becomes "Unnamed Group"; groups have no edge or
        // islands.
        super(Objects.requireNonNull(id, "ID cannot be null"),
              name != null ? name : "Unnamed Group",
              null, null);
        this.expanded = expanded;
        this.autoOptimize = autoOptimize;
    }

    @Override
    public void setName(String name) {
        super.setName(name != null ? name : "Unnamed Group");
    }

    // Group-specific overrides

    /**
     * Cascades project assignment to children too, since children resolve their tool presets
     * through {@link Operation#getProject()}.
     */
    @Override
    public void setProject(Project project) {
        // Children get the same project, including null, so their preset lookups stay consistent.
        super.setProject(project);
        for (Operation child : children) {
            child.setProject(project);
        }
    }

    @Override
    public boolean supportsIslands() {
        return false; // Groups don't cut geometry directly
    }

    // Aggregation over children

    @Override
    public List<CuttingGroup> getPathGroups() {
        return getPathGroups(null);
    }

    /**
     * Returns path groups for all enabled children, optionally reordered to reduce
     * rapid travel. When auto-optimize is enabled, path groups are computed
     * once per child and reused for both ordering and the result.
     *
     * @param cancelCheck callback invoked to check for cancellation (may be null)
     */
    public List<CuttingGroup> getPathGroups(@Nullable Runnable cancelCheck) {
        return GroupAggregator.pathGroups(children, autoOptimize, cancelCheck);
    }

    @Override
    public PolygonSet getOperationRegion() {
        return GroupAggregator.operationRegion(children);
    }

    @Override
    @Nullable
    public Volume getOperationVolume(StockVolume stockVolume) {
        return GroupAggregator.operationVolume(children, stockVolume);
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        return GroupAggregator.validate(children, getName());
    }

    /**
     * Creates a copy of this group with copies of all child operations (including nested children).
     *
     * @return independent copy of this group
     */
    @Override
    public Operation copy() {
        // The copy has a fresh id; each child is deep-copied and added through addOperation so
        // parent links and listeners are wired to the copy.
        OperationGroup copy = new OperationGroup(getName() + " (Copy)");
        copyStateTo(copy);
        copy.expanded = this.expanded;
        copy.autoOptimize = this.autoOptimize;
        for (Operation child : children) {
            copy.addOperation(child.copy());
        }
        return copy;
    }

    // Child management

    /**
     * Returns a read-only view of child operations.
     */
    public List<Operation> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addOperation(Operation operation) {
        // Null and already-present children are ignored; membership is by equals.
        if (operation != null && !children.contains(operation)) {
            // Move entirely from old parent (handles both flat→group and group→group).
            OperationGroup previousParent = GroupMembership.parentOf(operation);
            // Detaching from the old parent first keeps a child in at most one group and removes
            // the old listener.
            if (previousParent != null && previousParent != this) {
                previousParent.removeOperation(operation);
            }
            children.add(operation);
            // Inherit project from this group.
            if (this.getProject() != null) operation.setProject(this.getProject());
            // Back-pointer so the child can cascade values through this group.
            GroupMembership.setParent(operation, this);

            // Listener is attached last so the project and parent changes above do not trigger
            // "children" events.
            GroupMembership.attach(operation, childListener);
            firePropertyChange("children", null, null);
        }
    }

    public boolean removeOperation(Operation operation) {
        // Parent pointer and listener are dropped only when the child was actually present.
        if (children.remove(operation)) {
            GroupMembership.setParent(operation, null);
            GroupMembership.detach(operation, childListener);
            firePropertyChange("children", null, null);
            return true;
        }
        return false;
    }

    public boolean containsOperation(Operation operation) {
        return children.contains(operation);
    }

    public boolean moveOperationUp(Operation operation) {
        int index = children.indexOf(operation);
        // -1 (absent) and 0 (already first) both return false.
        if (index <= 0) return false;
        Collections.swap(children, index, index - 1);
        firePropertyChange("children", null, null);
        return true;
    }

    public boolean moveOperationDown(Operation operation) {
        int index = children.indexOf(operation);
        // Absent or already-last children return false.
        if (index < 0 || index >= children.size() - 1) return false;
        Collections.swap(children, index, index + 1);
        firePropertyChange("children", null, null);
        return true;
    }

    /**
     * Reorders the children list to match {@code ordered}. Requires the new
     * list to have the same size and to contain all current children.
     * Returns true on a successful reorder.
     */
    public boolean reorderChildren(List<Operation> ordered) {
        // The size check plus containsAll accepts a permutation, but an input with duplicates of
        // some children can pass and replace others.
        if (ordered.size() != children.size() || !children.containsAll(ordered)) {
            return false;
        }
        children.clear();
        children.addAll(ordered);
        firePropertyChange("children", null, null);
        return true;
    }

    // Container Properties

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        boolean old = this.expanded;
        this.expanded = expanded;
        firePropertyChange("expanded", old, expanded);
    }

    public boolean isAutoOptimize() {
        return autoOptimize;
    }

    public void setAutoOptimize(boolean autoOptimize) {
        boolean old = this.autoOptimize;
        this.autoOptimize = autoOptimize;
        firePropertyChange("autoOptimize", old, autoOptimize);
    }

    public int size() {
        return children.size();
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    // Cascade resolution

    /**
     * Resolves a cascaded value through the group chain and preset.
     * see {@link GroupCascade#resolve}
     */
    @Nullable
    <T> T cascadeValue(Function<BaseToolPreset, T> presetGetter) {
        return GroupCascade.resolve(this, presetGetter);
    }

    // Entry strategy aliases

    /**
     * Returns the entry strategy override for this group.
     */
    public EntryStrategy getEntryStrategy() {
        return getOpEntryStrategy();
    }

    /**
     * Sets the entry strategy override for this group.
     */
    public void setEntryStrategy(EntryStrategy entryStrategy) {
        setOpEntryStrategy(entryStrategy);
    }

    // Capabilities

    @Override
    public OperationCapabilities capabilities() {
        // Groups need no edge, support nothing and accept both machine kinds, since children
        // decide.
        return new OperationCapabilities(false, false, false, false,
                List.of("spindle", "laser"));
    }

    // Object overrides

    @Override
    public String toString() {
        return "OperationGroup[id=" + getId()
                + ", name=" + getName()
                + ", children=" + children.size()
                + "]";
    }
}
