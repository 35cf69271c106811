package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.event.Event;
import ca.lanrazo.api.event.JobEvent;
import ca.lanrazo.api.event.ProjectEvent;
import ca.lanrazo.client.error.ReplicaSyncTimeoutException;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A project's live, push-synced state. It holds the current {@link ProjectStateDto}, folds
 * each streamed {@link ProjectEvent} into it through a private {@link ProjectStateReducer}, and
 * hands every folded revision to a {@link ProjectDispatcher} for the listeners. A
 * {@link JobEvent} is only handed to the dispatcher.
 *
 * <p>Reads are the cached snapshot. {@link #apply(RevisionAck)} blocks until the replica has
 * folded the acknowledged revision, so a write's own consequence is visible afterwards.
 *
 * <p>Coherence is repaired by the {@link ReconcileWatchdog}: a revision gap or an event the
 * reducer cannot fold triggers a full-state reconcile, and the watchdog is re-armed after
 * each event and on every reconnect.
 */
final class ProjectReplica {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectReplica.class);

    private final String projectId;
    /** Bound on a write's synchronous wait for the replica; null = wait forever. */
    @Nullable
    private final Duration awaitTimeout;
    private final ProjectStateReducer reducer;
    private final EventSubscription subscription;
    private final Runnable onClose;
    /** The single drain thread; interrupted on {@link #close} to break its blocked {@code take()}. */
    private final Thread drainer;
    /**
     * Derived-state event types. Folding one of them asks the watchdog for a forced full
     * reconcile, subject to {@link #forceReconcileWarranted}.
     */
    private static final Set<String> DERIVED_REFRESH_TYPES = Set.of(
            "operation.tool_preset.changed",
            "operation.group.changed",
            "group.properties.changed",
            "project.tool_preset.changed",
            "group.deleted",
            "operation.selector.changed",
            "operation.enabled.changed",
            "part.imported",
            "part.deleted");
    /** Revision of a folded creation event -> the created id, so a caller can find the
     *  entity once that revision is folded. Written by the drain thread, read by caller
     *  threads. */
    private final Map<Long, String> createdIds = new ConcurrentHashMap<>();

    private final ProjectDispatcher dispatcher;
    /** Owner of the reconcile triggers and the recovery fetches. */
    private final ReconcileWatchdog watchdog;

    /** The current folded state. Replaced wholesale on each applied event, never mutated in place. */
    private volatile ProjectStateDto state;
    private volatile boolean closed;

    /**
     * @param reconcileInterval idle cadence for the watchdog, or {@code null}.
     * @param reconcileFetcher loads the full {@link ProjectStateDto}.
     * @param operationsFetcher loads the operations array for the op-only recovery path.
     */
    ProjectReplica(LanraZoClient client, String projectId, ProjectStateDto seed,
            EventSubscription subscription, Runnable onClose,
            @Nullable Duration reconcileInterval,
            Supplier<ProjectStateDto> reconcileFetcher,
            Supplier<List<OperationDto>> operationsFetcher) {
        this.projectId = projectId;
        this.awaitTimeout = client.config().replicaAwaitTimeout();
        this.state = seed;
        this.subscription = subscription;
        this.reducer = new ProjectStateReducer(client.json());
        this.onClose = onClose;
        this.dispatcher = new ProjectDispatcher(client, projectId);
        this.watchdog = new ReconcileWatchdog(new HostImpl(), projectId, reconcileInterval,
                reconcileFetcher, operationsFetcher);
        // The single drain thread owns every fold; a virtual thread parks in take() between
        // frames at no OS-thread cost.
        this.drainer = Thread.ofVirtual().name("lanrazo-replica-" + projectId).start(this::drain);
    }

    /** The watchdog's view onto this replica: the live state plus the two coherence heals.
     *  {@link #adoptFull} discards a fetch that is not newer than the current state. */
    private final class HostImpl implements ReconcileWatchdog.ReplicaHost {
        @Override
        public ProjectStateDto state() {
            return state;
        }

        @Override
        public boolean adoptFull(ProjectStateDto fresh) {
            return ProjectReplica.this.adoptFull(fresh);
        }

        @Override
        public long adoptOps(List<OperationDto> freshOps) {
            return ProjectReplica.this.adoptOps(freshOps);
        }

        @Override
        public boolean closed() {
            return closed;
        }
    }

    ProjectStateDto state() {
        return state;
    }

    ProjectDto project() {
        return state.project();
    }

    long revision() {
        return state.project().revision();
    }

    Optional<OperationDto> operation(String id) {
        return state.operation(id);
    }

    Optional<ProjectStateDto.PartStateDto> part(String id) {
        return state.part(id);
    }

    Optional<GroupDto> group(String id) {
        return state.group(id);
    }

    /** The {@link PathGroupDto} within a part aggregate, looked up by (partId,
     *  pathGroupId), or empty. */
    Optional<PathGroupDto> pathGroup(String partId, String pathGroupId) {
        return part(partId).flatMap(p -> p.part().pathGroups().stream()
                .filter(g -> g.id().equals(pathGroupId)).findFirst());
    }

    void addListener(ProjectListener listener) {
        dispatcher.addListener(listener);
    }

    void removeListener(ProjectListener listener) {
        dispatcher.removeListener(listener);
    }

    // -------------------------------------------------------------- the drain loop

    /** The single drain thread. Folds every frame inline, re-arms the watchdog on a
     *  reconnect, and stops on close or interrupt. */
    private void drain() {
        try {
            for (;;) {
                StreamItem item = subscription.queue().take();
                if (item instanceof StreamItem.Frame frame) {
                    // Frames are folded in the order they arrive from the queue; a slow fold holds
                    // up every frame behind it.
                    applyFrame(frame.event());
                } else if (item instanceof StreamItem.Reconnected) {
                    // A reconnect may have lost frames, so the watchdog is re-armed to catch the
                    // gap.
                    watchdog.arm();
                } else if (item instanceof StreamItem.Closed) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; close() interrupts this thread to end the loop.
            Thread.currentThread().interrupt();
        }
    }

    /** Apply one frame: hand a {@link JobEvent} to the dispatcher, or fold a
     *  {@link ProjectEvent} and reconcile if the fold could not be done. */
    private void applyFrame(Event event) {
        if (event instanceof JobEvent je) {
            dispatcher.enqueueJob(je);
            return;
        }
        if (event instanceof ProjectEvent pe) {
            boolean snapshot = "project.snapshot".equals(pe.type());
            // A non-snapshot frame at or below the current revision is a duplicate and is
            // dropped. A snapshot is always applied.
            boolean needsHeal;
            synchronized (this) {
                long current = state.project().revision();
                // For example, at revision 10 a frame at revision 10 or 7 is dropped, and one at
                // 11 is folded.
                if (!snapshot && pe.revision() <= current) {
                    return;
                }
                needsHeal = foldOrHeal(pe, snapshot, current);
            }
            // Outside the lock: the watchdog heal does HTTP.
            if (needsHeal) {
                watchdog.reconcileFullState();
            } else {
                watchdog.armAfterEvent();
            }
        }
        // Any other event shape is ignored.
    }

    /**
     * Fold the event and notify waiters, or report that a full reconcile is needed instead.
     * Caller holds the {@code this} lock. Returns true iff the event was not folded — a
     * revision gap or an event the reducer rejects — so the caller runs the HTTP heal once
     * it has released the lock.
     */
    private boolean foldOrHeal(ProjectEvent pe, boolean snapshot, long current) {
        // A jump in the continuous revision sequence means a dropped frame; skip folding and
        // reconcile. A snapshot is exempt.
        if (!snapshot && pe.revision() > current + 1L) {
            LOG.warn("gap in event stream for project {}: have rev {}, got {} ({}) \u2014 reconciling",
                    projectId, current, pe.revision(), pe.type());
            return true;
        }
        // Decided against the pre-fold state.
        boolean willForce = DERIVED_REFRESH_TYPES.contains(pe.type()) && forceReconcileWarranted(pe.type());
        ProjectStateDto next;
        try {
            // reducer.apply never changes its input, so when it throws, state still holds the
            // pre-fold snapshot.
            next = reducer.apply(state, pe);
        } catch (RuntimeException e) {
            // Dropping the event would leave the replica one revision stale, so reconcile.
            LOG.warn("dropping unmodelable event {} on project {} \u2014 reconciling", pe.type(), projectId, e);
            return true;
        }
        if (willForce) {
            // Only requested once the fold has succeeded; a failed fold takes the full-reconcile
            // path instead.
            watchdog.requestForced();
        }
        // Publish then notify under the same monitor, so a woken awaitRevision reads the new state.
        state = next;
        // Keep a created entity's id under its revision so an awaiter can find it.
        String created = createdId(pe);
        if (created != null) {
            createdIds.put(pe.revision(), created);
        }
        dispatcher.enqueueState(state, pe);
        // Wakes awaitRevision callers blocked on this monitor.
        notifyAll();
        return false;
    }

    /**
     * Whether a derived-state event should force a full reconcile. {@code part.imported} and
     * {@code part.deleted} force only when some operation has matched paths; every other
     * derived-state event forces unconditionally. Computed against the pre-fold state.
     */
    private boolean forceReconcileWarranted(String type) {
        if (!"part.imported".equals(type) && !"part.deleted".equals(type)) {
            return true;
        }
        // An operation with a null matchedPaths does not count as having matched paths.
        return state.operations().stream().anyMatch(o -> o.matchedPaths() != null);
    }

    /** Run one watchdog reconcile now. */
    void reconcileOnce() {
        watchdog.reconcileOnce();
    }

    /** Adopt a fetched full state if it is newer than the current one; a fetch that lost a
     *  race to a newer event is discarded. Enqueues a reconcile tick for the listeners. */
    private boolean adoptFull(ProjectStateDto fresh) {
        synchronized (this) {
            // Equal revisions are rejected too, so a fetch that only catches up to the folded
            // state changes nothing.
            if (fresh.project().revision() <= state.project().revision()) {
                return false;
            }
            state = fresh;
            dispatcher.enqueueReconcile(fresh);
            notifyAll();
            return true;
        }
    }

    /** Adopt a freshly-fetched operation array (op-only recovery). Substitutes the new list
     *  into the current state, keeping its project, parts and groups. Returns the current
     *  revision. Enqueues a reconcile tick for the listeners. */
    private long adoptOps(List<OperationDto> freshOps) {
        synchronized (this) {
            // Leaves the revision unchanged, so no awaitRevision caller is released by revision;
            // notifyAll only lets waiters check again.
            state = new ProjectStateDto(state.project(), state.parts(), state.groups(), freshOps);
            var rev = state.project().revision();
            dispatcher.enqueueReconcile(state);
            notifyAll();
            return rev;
        }
    }

    /** The entity id a creating event carries in its data, or {@code null} for a
     *  non-creating event or a missing id. */
    @Nullable
    private static String createdId(ProjectEvent pe) {
        JsonNode d = pe.data();
        return switch (pe.type()) {
            case "operation.created", "operation.duplicated" -> textOrNull(d.path("operation").path("id"));
            case "group.created", "path_group.created" -> textOrNull(d.path("group").path("id"));
            case "part.imported" -> textOrNull(d.path("part_id"));
            default -> null;
        };
    }

    @Nullable
    private static String textOrNull(JsonNode n) {
        // Missing and JSON-null ids both count as no id, so nothing is recorded for that revision.
        return (n.isMissingNode() || n.isNull()) ? null : n.asText();
    }

    // ----------------------------------------------------- read-your-own-writes floor

    /**
     * Block until the replica has folded the revision a committing write acknowledged.
     * Bounded by the configured await timeout.
     */
    void apply(RevisionAck ack) {
        awaitRevision(ack.revision());
    }

    /**
     * Block until the replica has folded forward to {@code target} (no-op if already there),
     * bounded by the configured await timeout.
     */
    void awaitRevision(long target) {
        awaitRevision(target, awaitTimeout);
    }

    /**
     * Block until the replica has folded forward to {@code target}; a {@code null}
     * {@code deadline} waits forever.
     */
    void awaitRevision(long target, @Nullable Duration deadline) {
        synchronized (this) {
            if (deadline == null) {
                awaitRevisionUnbounded(target);
                return;
            }
            long deadlineNanos = System.nanoTime() + deadline.toNanos();
            // Loops because of spurious wakeups and because notifyAll runs on every fold, not only
            // at the target.
            while (state.project().revision() < target) {
                long remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0) {
                    throw new ReplicaSyncTimeoutException("replica reached revision "
                            + state.project().revision() + " but the write expected " + target
                            + " within " + deadline);
                }
                try {
                    // Splits the remaining nanoseconds into millis plus a nanos remainder;
                    // 2_500_000 ns becomes wait(2, 500000).
                    wait(remaining / 1_000_000, (int) (remaining % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and reports the interrupt as a sync failure
                    // rather than a checked exception.
                    throw new ReplicaSyncTimeoutException("interrupted awaiting revision " + target, e);
                }
            }
        }
    }

    private void awaitRevisionUnbounded(long target) {
        while (state.project().revision() < target) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ReplicaSyncTimeoutException("interrupted awaiting revision " + target, e);
            }
        }
    }

    /**
     * Await the creation a write caused and return the created entity from the replica:
     * block until {@code ack} is folded, take the newest created id in the
     * {@code (before, ack]} band, and resolve it off the current state. Throws
     * {@link IllegalStateException} if no id was recorded in the band or the entity is
     * absent from the replica.
     */
    <T> T awaitCreated(long before, long ack, Function<String, Optional<T>> lookup) {
        awaitRevision(ack);
        // Walks from newest to oldest, so with several creations in the band the newest wins; the
        // older ids stay in the map.
        for (long r = ack; r > before; r--) {
            // remove lets each recorded id be claimed only once.
            String id = createdIds.remove(r);
            if (id != null) {
                return lookup.apply(id).orElseThrow(() -> new IllegalStateException(
                        "created entity " + id + " absent from replica"));
            }
        }
        throw new IllegalStateException("no created entity in revisions (" + before + ", " + ack + "]");
    }

    /**
     * Await a batch creation and return the created entities present now: block until
     * {@code after} is folded, then collect every recorded id in the {@code (before, after]}
     * band that still resolves on the replica, in revision order. Absent entities are skipped.
     */
    <T> List<T> awaitCreatedBatch(long before, long after, Function<String, Optional<T>> lookup) {
        awaitRevision(after);
        List<T> created = new ArrayList<>();
        // Walks in ascending revision order, removing every id in the band, including those that
        // no longer resolve.
        for (long r = before + 1; r <= after; r++) {
            String id = createdIds.remove(r);
            if (id != null) {
                lookup.apply(id).ifPresent(created::add);
            }
        }
        return created;
    }

    /** Release every resource: the drain thread, the watchdog, the dispatcher, the
     *  subscription, then the close callback. A second call does nothing. */
    void close() {
        // Checking and then setting a volatile flag is not atomic; two threads calling close at
        // the same moment can both pass this check.
        if (closed) {
            return;
        }
        closed = true;
        // Breaks the drainer out of its blocked take().
        drainer.interrupt();
        watchdog.quiesce();
        dispatcher.shutdown();
        subscription.close();
        onClose.run();
    }
}
