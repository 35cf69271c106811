package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A CAM operation: the geometry a toolpath follows or avoids, and the tool
 * preset used to carry it out.
 *
 * <p><b>Identity:</b>
 * <ul>
 *   <li>{@link #getId()} — the stable identity of this operation (UUID).</li>
 *   <li>{@link #getName()} — mutable, user-facing label.</li>
 * </ul>
 *
 * <p>One <strong>edge</strong> plus any number of <strong>islands</strong>
 * (exclusion regions), both referenced by path id.
 */
public interface Operation {

    /**
     * Stable identity for this operation.
     */
    UUID getId();

    /**
     * Human-readable label.
     */
    String getName();

    /** Tool-preset reference. Null = inherit from parent group. */
    UUID getToolPresetId();

    void setToolPresetId(UUID toolPresetId);

    /**
     * Effective tool preset id. By default the operation's own tool preset id.
     */
    @Nullable
    default UUID getEffectiveToolPresetId() {
        // Overridden where a null id should fall back to the parent group.
        return getToolPresetId();
    }

    /**
     * Resolves the tool preset of this operation.
     */
    Optional<ToolPreset> getToolPreset();

    /**
     * Owning project.
     */
    Project getProject();

    void setProject(@Nullable Project project);

    /**
     * Enabled state. A disabled operation is skipped by group aggregation.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether this operation is enabled. By default, same as {@link #isEnabled()}. */
    default boolean isEffectivelyEnabled() {
        return isEnabled();
    }

    UUID getEdgeId();

    void setEdgeId(UUID edgeId);

    List<UUID> getIslandIds();

    void addIslandId(UUID islandId);

    void removeIslandId(UUID islandId);

    Optional<Path> getEdge();

    void setEdge(Path edge);

    List<Path> getIslands();

    void addIsland(Path island);

    void removeIsland(Path island);

    void clearIslands();

    /**
     * Compute Cutting Group
     *
     * @return Cutting Group instruction sequence geometry
     */
    default List<CuttingGroup> getPathGroups() {
        return List.of();
    }

    /**
     * Returns the combined 2D region this operation covers.
     *
     * @return the covered region, or null if no valid regions exist
     */
    @Nullable
    default PolygonSet getOperationRegion() {
        return null;
    }

    /**
     * Returns the 3D voxel volume this operation will remove from stock.
     * Returning {@code null} means the operation has no volume.
     *
     * @param stockVolume the current stock volume
     * @return the 3D volume to carve, or null if not applicable
     */
    @Nullable
    default Volume getOperationVolume(StockVolume stockVolume) {
        return null;
    }

    /**
     * Raw (per-instance, un-inherited) tool constraint declared by this operation.
     */
    default ToolRequirement getToolRequirement() {
        return ToolRequirements.any();
    }

    /**
     * Returns a list of validation issues found in this operation.
     * An empty list means the operation is valid.
     *
     * @return validation issues, or empty list if valid
     */
    List<ValidationIssue> validateOperation();

    /**
     * Human-readable source label for this operation's validation issues.
     * Defaults to {@link #getName()}, or "Operation" when the name is null.
     */
    default String validationSource() {
        // Guards against a null name so issues always carry a source label.
        return getName() != null ? getName() : "Operation";
    }

    /**
     * Whether this operation type supports islands (interior
     * exclusion regions).
     */
    default boolean supportsIslands() {
        return true;
    }

    /**
     * Returns the structured capabilities of this operation.
     * Default: requires an edge and supports islands.
     */
    default OperationCapabilities capabilities() {
        return OperationCapabilities.SPINDLE_EDGE_WITH_ISLANDS;
    }

    /**
     * Properties the operation cannot function without.
     * Defaults to empty.
     */
    default List<PropertyDescriptor> requiredProperties() {
        return List.of();
    }

    /**
     * Optional operation properties that have sensible defaults.
     * Defaults to empty.
     */
    default List<PropertyDescriptor> optionalProperties() {
        return List.of();
    }

    /**
     * Creates a copy of this operation.
     */
    Operation copy();

    // ===== Static capability accessors ==================================
    //
    // Facts about an Operation class (not an instance), read from a cached
    // prototype instance of that class.

    /**
     * Default-instance {@link OperationCapabilities} for {@code cls}. Throws
     * {@link IllegalArgumentException} if no prototype can be built.
     */
    static OperationCapabilities capabilitiesFor(Class<? extends Operation> cls) {
        // Construction failures surface here as IllegalArgumentException.
        return OperationPrototypeCache.get(cls).capabilities();
    }

    /**
     * Required properties for {@code cls}. Throws
     * {@link IllegalArgumentException} if no prototype can be built.
     */
    static List<PropertyDescriptor> requiredPropertiesFor(Class<? extends Operation> cls) {
        return OperationPrototypeCache.get(cls).requiredProperties();
    }

    /**
     * Optional properties for {@code cls}. Throws
     * {@link IllegalArgumentException} if no prototype can be built.
     */
    static List<PropertyDescriptor> optionalPropertiesFor(Class<? extends Operation> cls) {
        return OperationPrototypeCache.get(cls).optionalProperties();
    }
}
