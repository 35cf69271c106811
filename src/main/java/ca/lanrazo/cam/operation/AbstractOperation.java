package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Common base of every operation and of {@link OperationGroup}: identity
 * (id, name), the owning project, the tool preset reference, the parent
 * group, the enabled flag, the optional entry point and property-change
 * support. Geometry lives in {@link GeometricOperation}, cutting parameters
 * in {@link ConfigurableOperation}.
 *
 * <p>Reference resolution, regions, volumes, tooling and validation are
 * non-owning static utilities ({@link OperationReferences},
 * {@link OperationRegions}, {@link OperationVolumeModeler},
 * {@link OperationTooling}, {@link OperationValidator}).</p>
 */
public abstract class AbstractOperation implements Operation {

    private final UUID id;
    private String name;
    @Nullable private Project project;
    @Nullable private UUID toolPresetId;
    @Nullable private OperationGroup parentGroup;
    private boolean enabled = true;
    @Nullable private Point3D entryPoint;

    /**
     * Transient keeps listeners out of any Java serialization of the operation.
     */
    private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected AbstractOperation(UUID id, String name) {
        // Only the id is checked; the name may be null.
        this.id = Objects.requireNonNull(id, "ID cannot be null");
        this.name = name;
    }

    // ---- Identity ----

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        // PropertyChangeSupport sends no event when the old and new values are equal and non-null,
        // so setting the same name is silent.
        firePropertyChange("name", old, name);
    }

    // ---- Project ----

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(@Nullable Project project) {
        Project old = this.project;
        this.project = project;
        firePropertyChange("project", old, project);
    }

    /** The polygon execution strategy of the owning project; serial without a project. */
    public ExecutionStrategy executionStrategy() {
        // The serial fallback lets an operation without a project still compute regions.
        return project != null ? project.getExecutionStrategy() : ExecutionStrategy.serial();
    }

    // ---- Tool preset ----

    @Override
    public UUID getToolPresetId() {
        return toolPresetId;
    }

    @Override
    public void setToolPresetId(@Nullable UUID toolPresetId) {
        UUID old = this.toolPresetId;
        this.toolPresetId = toolPresetId;
        firePropertyChange("toolPresetId", old, toolPresetId);
    }

    /** Own preset id, or the parent group's effective one when unset. */
    @Override
    @Nullable
    public UUID getEffectiveToolPresetId() {
        // Resolution walks the parent groups, so changing a group's preset changes this result
        // without firing an event here.
        return OperationReferences.effectiveToolPresetId(this);
    }

    @Override
    public Optional<ToolPreset> getToolPreset() {
        return OperationReferences.toolPreset(this);
    }

    // ---- Group membership ----

    /** The group this operation belongs to, or null at the top of the tree. */
    @Nullable
    public OperationGroup getParentGroup() {
        return parentGroup;
    }

    /** Set by {@link OperationGroup} through {@link GroupMembership}. */
    void setParentGroup(@Nullable OperationGroup parentGroup) {
        // No property change fires, so listeners do not see membership moves.
        this.parentGroup = parentGroup;
    }

    // ---- Enabled state ----

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        // The booleans are boxed, and the event fires only when the flag actually changes.
        firePropertyChange("enabled", old, enabled);
    }

    /** Enabled here and in every enclosing group. */
    @Override
    public boolean isEffectivelyEnabled() {
        // Walks up through every enclosing group, so a disabled ancestor disables this operation
        // whatever its own flag. The group chain must end at a null parent.
        return enabled && (parentGroup == null || parentGroup.isEffectivelyEnabled());
    }

    // ---- Entry point ----

    /** Where the cut should start, or empty to let the planner choose. */
    public Optional<Point3D> getEntryPoint() {
        return Optional.ofNullable(entryPoint);
    }

    public void setEntryPoint(@Nullable Point3D entryPoint) {
        Point3D old = this.entryPoint;
        this.entryPoint = entryPoint;
        firePropertyChange("entryPoint", old, entryPoint);
    }

    // ---- Geometry helpers ----

    /**
     * The material swept by a tool of the given radius following the given paths;
     * null when nothing is swept.
     */
    @Nullable
    public PolygonSet pathCorridorRegion(List<Path> paths, double radius) {
        // Uses the project's execution strategy, or serial when there is no project.
        return OperationRegions.corridor(paths, radius, executionStrategy());
    }

    /**
     * Copies the identity-level state (preset reference, enabled flag, entry point)
     * onto {@code target}. The copy keeps its own id, name, project and group.
     */
    protected void copyIdentityTo(AbstractOperation target) {
        // Writes the fields directly, bypassing the setters, so the target fires no
        // property-change events. Sharing the entry point is fine because Point3D is immutable.
        target.toolPresetId = this.toolPresetId;
        target.enabled = this.enabled;
        target.entryPoint = this.entryPoint;
    }

    // ---- Property change support ----

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String property, @Nullable Object oldValue, @Nullable Object newValue) {
        // Listeners run synchronously on the calling thread before the setter returns.
        pcs.firePropertyChange(property, oldValue, newValue);
    }
}
