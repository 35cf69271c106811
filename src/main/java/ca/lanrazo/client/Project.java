package ca.lanrazo.client;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A project's live replica: state cache, sub-resource verbs, event wiring.
 *
 * <p>Reconcile: see {@link ReconcileWatchdog}. */
public final class Project implements AutoCloseable {

    private final String projectId;
    private final ProjectReplica replica;
    private final ProjectSetup setup;
    private final ProjectParts parts;
    private final ProjectPaths paths;
    private final ProjectPathGroups pathGroups;
    private final ProjectOperations operations;
    private final ProjectGroups groups;
    private final ProjectUndo undo;
    private final ProjectToolpaths toolpaths;
    private final ProjectExport export;
    private final ProjectPool pool;

    /** Subscribe to the project's events and seed the replica; closing also closes the project server-side. */
    static Project attach(LanraZoClient client, String projectId) {
        return attach(client, projectId, true);
    }

    /** {@code closeServerSide} — pass {@code false} to leave the server-side project open on close.
     *  The local subscription + reconcile loop are still torn down. */
    static Project attach(LanraZoClient client, String projectId, boolean closeServerSide) {
        // The subscription is opened before the seed fetch, so events that arrive while the
        // snapshot loads are still received.
        EventSubscription sub = client.subscribe(projectId);
        ProjectStateDto seed;
        try {
            // Seed-fetch failure is rethrown to the caller unchanged.
            seed = client.projects().get(projectId);
        } catch (RuntimeException e) {
            sub.close(); // don't leak the subscription on a failed seed fetch
            throw e;
        }
        return new Project(client, projectId, seed, sub,
                closeServerSide ? () -> client.projects().close(projectId, true) : () -> {},
                client.config().reconcileInterval(),
                () -> client.projects().get(projectId),
                () -> client.operations().list(projectId));
    }

    /** Core wiring with an explicit reconcile fetch; the operations fetch is
     * derived from the state fetch.
     *
     * @param fetchState refetches the full snapshot
     */
    Project(LanraZoClient client, String projectId, ProjectStateDto seed,
                   EventSubscription subscription, Runnable onClose,
                   @Nullable Duration reconcileInterval, Supplier<ProjectStateDto> fetchState) {
        // Each reconcile of operations pulls a full state snapshot and keeps only its operations
        // list.
        this(client, projectId, seed, subscription, onClose, reconcileInterval, fetchState,
                () -> fetchState.get().operations());
    }

    /** Full wiring: both reconcile fetches injected. */
    Project(LanraZoClient client, String projectId, ProjectStateDto seed,
                   EventSubscription subscription, Runnable onClose,
                   @Nullable Duration reconcileInterval, Supplier<ProjectStateDto> fetchState,
                   Supplier<List<OperationDto>> fetchOperations) {
        this.projectId = projectId;
        // The replica owns the subscription, state and close hook. Most facades share it, so their
        // verbs can read or await the shared state.
        this.replica = new ProjectReplica(client, projectId, seed, subscription, onClose,
                reconcileInterval, fetchState, fetchOperations);
        this.setup = new ProjectSetup(client, projectId, replica);
        this.parts = new ProjectParts(client, projectId, replica);
        this.paths = new ProjectPaths(client, projectId, replica);
        this.pathGroups = new ProjectPathGroups(client, projectId, replica);
        this.operations = new ProjectOperations(client, projectId, replica);
        this.groups = new ProjectGroups(client, projectId, replica);
        this.undo = new ProjectUndo(client, projectId, replica);
        // Toolpaths and export get no replica, so they work only through client calls.
        this.toolpaths = new ProjectToolpaths(client, projectId);
        this.export = new ProjectExport(client, projectId);
        this.pool = new ProjectPool(client, projectId, replica);
    }

    /** Subscribe for event fan-out; detach via {@link #removeListener(ProjectListener)}. */
    public void addListener(ProjectListener l) { replica.addListener(l); }
    public void removeListener(ProjectListener l) { replica.removeListener(l); }

    /** Current project state. */
    public ProjectStateDto state() { return replica.state(); }

    /** Current project. */
    public ProjectDto project() { return replica.project(); }

    /** Project id this replica is bound to. */
    public String id() { return projectId; }

    /** Current local revision. */
    public long revision() { return replica.revision(); }

    public ProjectSetup setup() { return setup; }
    public ProjectParts parts() { return parts; }
    public ProjectPaths paths() { return paths; }
    public ProjectPathGroups pathGroups() { return pathGroups; }
    public ProjectOperations operations() { return operations; }
    public ProjectGroups groups() { return groups; }
    public ProjectUndo undo() { return undo; }
    public ProjectToolpaths toolpaths() { return toolpaths; }
    public ProjectExport export() { return export; }
    /** The project-wide tool/material pool. */
    public ProjectPool pool() { return pool; }

    @Override
    public void close() {
        // All teardown goes through the replica: subscription, reconcile loop and the onClose
        // hook.
        replica.close();
    }

    // --- Package-private forwarders; the real implementations live on ProjectReplica. ---

    void reconcileOnce() { replica.reconcileOnce(); }
    /**
     * A null timeout is handed to the replica as is; its meaning is set there.
     */
    void awaitRevision(long target, @Nullable Duration timeout) { replica.awaitRevision(target, timeout); }

    /** Forwarder to {@link ReconcileWatchdog#forcedReconcileSettle}. */
    @Nullable
    static Duration forcedReconcileSettle(@Nullable Duration interval, boolean everFired,
                                          long lastFiredNanos, long nowNanos) {
        // Static so the settle timing can be computed from plain inputs without building a
        // Project.
        return ReconcileWatchdog.forcedReconcileSettle(interval, everFired, lastFiredNanos, nowNanos);
    }
}
