package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Accessor for a project's cutting operations. Grouped here are the operation CRUD and ordering, the per-operation configuration
 * mutations, the operation type listing and the read-only region / tab / surface geometry. Each mutation forwards to the operations
 * service and then applies the response through the shared {@link ProjectReplica}.
 *
 * <p>Creates wait for the replica to reach the response's revision via {@link ProjectReplica#awaitCreated} (or
 * {@link ProjectReplica#awaitCreatedBatch}) and return the new entities as read from the replica.
 */
public final class ProjectOperations {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectOperations(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Creates an operation and returns it as read from the replica. */
    public OperationDto create(OperationCreateDto spec) {
        long before = replica.revision();
        // The before-revision is captured ahead of the request. The created operation is read back
        // from the replica by id, not taken from the response.
        return replica.awaitCreated(before, client.operations().create(projectId, spec, null).revision(), replica::operation);
    }

    /** Creates several operations in one request and returns them as read from the replica. */
    public List<OperationDto> createBatch(List<OperationCreateDto> specs) {
        long before = replica.revision();
        // One request gives one acknowledged revision for the whole batch, so a single
        // before/after pair covers every created operation.
        long after = client.operations().createBatch(projectId, specs, null).revision();
        return replica.awaitCreatedBatch(before, after, replica::operation);
    }

    /** Duplicates an operation, optionally under a new {@code name}. */
    public OperationDto duplicate(String operationId, @Nullable String name) {
        long before = replica.revision();
        // Duplicates use the same wait-and-read path as creates, so the copy is returned as the
        // replica holds it.
        return replica.awaitCreated(before, client.operations().duplicate(projectId, operationId, name, null).revision(), replica::operation);
    }

    /** Reorders top-level operations. */
    public void reorder(List<String> order) {
        // A null group id selects the top-level scope.
        reorderInGroup(null, order);
    }

    /** Reorders the operations of one scope (a group, or top-level when {@code groupId} is null). */
    public void reorderInGroup(@Nullable String groupId, List<String> order) {
        replica.apply(client.operations().reorder(projectId, groupId, order, null));
    }

    /** Deletes an operation. */
    public void delete(String operationId) {
        replica.apply(client.operations().delete(projectId, operationId, null));
    }

    /** Updates an operation's properties. */
    public void setProperties(String operationId, Map<String, Object> properties) {
        replica.apply(client.operations().updateProperties(projectId, operationId, properties, null));
    }

    /** Renames an operation. */
    public void rename(String operationId, String name) {
        replica.apply(client.operations().rename(projectId, operationId, name, null));
    }

    /** Enables or disables an operation. */
    public void setEnabled(String operationId, boolean enabled) {
        replica.apply(client.operations().setEnabled(projectId, operationId, enabled, null));
    }

    /** Sets an operation's tool preset, or clears it ({@code null}). */
    public void setToolPreset(String operationId, @Nullable String toolPresetId) {
        // A null preset id is passed through unchanged, and it clears the preset.
        replica.apply(client.operations().setToolPreset(projectId, operationId, toolPresetId, null));
    }

    /** Sets an operation's tab spec. */
    public void setTabs(String operationId, TabsSpecDto tabs) {
        replica.apply(client.operations().setTabs(projectId, operationId, tabs, null));
    }

    /** Attaches the surface at {@code path} to an operation, with an optional {@code chord} value. */
    public void attachSurface(String operationId, String path, @Nullable Double chord) {
        replica.apply(client.operations().attachSurface(projectId, operationId, path, chord, null));
    }

    /** Moves an operation into a group, or out to top level ({@code null}). */
    public void moveToGroup(String operationId, @Nullable String groupId) {
        replica.apply(client.operations().moveToGroup(projectId, operationId, groupId, null));
    }

    /** Sets an operation's cut target. */
    public void setTarget(String operationId, OperationTargetDto target) {
        replica.apply(client.operations().setTarget(projectId, operationId, target, null));
    }

    /** Sets an operation's entry point, or clears it ({@code null}). */
    public void setEntryPoint(String operationId, @Nullable Vec3 point) {
        replica.apply(client.operations().setEntryPoint(projectId, operationId, point, null));
    }

    /** Sets an operation's entry strategy, or clears it ({@code null}). */
    public void setEntryStrategy(String operationId, @Nullable EntryStrategyDto strategy) {
        replica.apply(client.operations().setEntryStrategy(projectId, operationId, strategy, null));
    }

    /** Sets which paths this operation cuts. */
    public void setSelector(String operationId, PathSelectorDto selector) {
        replica.apply(client.operations().setSelector(projectId, operationId, selector, null));
    }

    /** Descriptors for the available operation types. */
    public List<OperationTypeDto> listTypes() {
        // Read straight from the service on each call, not from the replica.
        return client.operations().listTypes(projectId);
    }

    /** An operation's region, or {@link Optional#empty empty} when the service returns none. */
    public Optional<PolygonSetDto> region(String operationId) {
        // A null from the service becomes an empty Optional, so callers never receive null here.
        return Optional.ofNullable(client.operations().getRegion(projectId, operationId));
    }

    /** An operation's tab positions, or {@link Optional#empty empty} when the service returns none. */
    public Optional<TabPositionsDto> tabPositions(String operationId) {
        return Optional.ofNullable(client.operations().getTabPositions(projectId, operationId));
    }

    /** An operation's surface geometry, or {@link Optional#empty empty} when the service returns none. */
    public Optional<SurfaceGeometryDto> surfaceGeometry(String operationId) {
        return Optional.ofNullable(client.operations().getSurfaceGeometry(projectId, operationId));
    }
}
