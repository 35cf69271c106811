package ca.lanrazo.server.core;

import ca.lanrazo.api.dto.PartSource;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.project.undo.UndoManager;
import ca.lanrazo.cam.project.undo.UndoableCommand;
import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;
import ca.lanrazo.server.core.events.project.UndoStateChangedEvent;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * One project's in-memory state: the libcam-core
 * {@link Project} object, a per-session write
 * lock, the typed {@link EventLog}, a cooperative refcount,
 * an undo stack, and a dirty flag.
 *
 * <p>The {@code onDirty} hook is opt-in: callers wire it with
 * {@link #setOnDirty(Runnable)}. It runs after a mutation, outside
 * the write lock, whenever the session is dirty.
 *
 * <h2>Thread safety</h2>
 * <ul>
 *   <li>{@link #run} takes the write lock for the duration of
 *       the mutator; event listeners and the {@code onDirty} hook
 *       run after the lock is released.</li>
 *   <li>{@link #read} takes the same lock; reads are
 *       guaranteed-consistent against mutations but serialized
 *       with them.</li>
 *   <li>{@link #isDirty()} and {@link #savePath()} read volatile
 *       fields.</li>
 *   <li>{@link #refs()} is fully lock-free.</li>
 * </ul>
 */
public final class ProjectSession {

    /**
     * Maximum undo-stack depth. A bound keeps long editing
     * sessions from growing the undo history without limit.
     */
    public static final int UNDO_STACK_DEPTH = 512;

    private final Project libcamProject;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final EventLog log = new EventLog();
    /**
     * Invalidated per event inside appendAndInvalidate, always under writeLock.
     */
    private final OperationProjectionCache operationCache = new OperationProjectionCache();
    private final SessionRefs refs = new SessionRefs();
    /**
     * Older history beyond UNDO_STACK_DEPTH entries is handled by UndoManager.
     */
    private final UndoManager undoManager = new UndoManager(UNDO_STACK_DEPTH);
    private final Map<UUID, PartSource> partSources = new ConcurrentHashMap<>();

    /**
     * {@link Revision} of the most recent event appended by an
     * undoable command's forward or inverse apply. Read
     * by {@link #undo} / {@link #redo} to return the revision the
     * caller should publish back to the front-end. Mutations
     * via {@link #run(Mutation)} return their own appended
     * revision and don't touch this field.
     */
    private Revision lastDirectionRevision = Revision.INITIAL;

    private volatile boolean dirty;
    private volatile @Nullable Path savePath;
    private volatile @Nullable Runnable onDirty;

    private volatile @Nullable Consumer<RevisionedEvent> onEventAppended;

    /**
     * Construct a session for a new project. Toolpath auto-generation
     * is switched off, so toolpaths are only generated on an explicit
     * trigger.
     */
    public ProjectSession(final Project libcamProject, @Nullable final Path initialSavePath) {
        this(libcamProject, initialSavePath, true);
    }

    /**
     * @param forceManualTrigger {@code true} switches
     *        {@code autoGenerateToolpaths} off (new-project
     *        default); {@code false} keeps libcam's existing flag
     *        (loaded-project path).
     */
    public ProjectSession(final Project libcamProject, @Nullable final Path initialSavePath, final boolean forceManualTrigger) {
        this.libcamProject = libcamProject;
        this.savePath = initialSavePath;
        if (forceManualTrigger) {
            libcamProject.generation().setAutoGenerateToolpaths(false);
        }
    }

    /** The live libcam-core project. Callers must
     *  acquire the session lock around their access via
     *  {@link #read(Supplier)} / {@link #run(Mutation)}. */
    public Project libcamProject() {
        return libcamProject;
    }

    /** The per-session operation-level projection cache. */
    public OperationProjectionCache operationCache() {
        return operationCache;
    }

    /**
     * Appends {@code event} to the log, invalidates the cached
     * projections it affects, and returns the assigned revision.
     */
    private Revision appendAndInvalidate(final Event event) {
        // Log append and cache invalidation happen together so a reader never sees a new revision
        // with a stale projection.
        final Revision r = log.append(event);
        operationCache.invalidate(event);
        return r;
    }

    public Revision currentRevision() {
        return log.currentRevision();
    }

    public boolean isDirty() {
        return dirty;
    }

    public @Nullable Path savePath() {
        return savePath;
    }

    /** Cooperative refcounts for HTTP open-references and WebSocket
     * subscribers. Driven by the project registry (see {@link SessionRefs}). */
    public SessionRefs refs() {
        return refs;
    }

    /** Read-only access to the typed event log for dependency-view
     *  subscribers (and tests). */
    public EventLog eventLog() {
        return log;
    }

    /**
     * Per-part {@link PartSource} sidecar, keyed by part id: the
     * provenance needed to re-import each part.
     *
     * <p>Thread-safe via {@link ConcurrentHashMap}.
     */
    public Map<UUID, PartSource> partSources() {
        return partSources;
    }

    /**
     * Guarded read.
     * Every caller that touches {@link #libcamProject()} internals
     * outside the registry should wrap the access here.
     */
    public <T> T read(final Supplier<T> reader) {
        writeLock.lock();
        try {
            return reader.get();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Guarded mutation. The mutator drives libcam-core's own mutation
     * surface and returns the event describing the change. The
     * resulting event is appended to the log, assigned the next
     * revision, and invalidates the matching operation-cache entries.
     */
    public Revision run(final Mutation mutation) {
        writeLock.lock();
        // Captured under the lock so that deciding whether a dirty transition happened does not
        // race with other mutators.
        final boolean priorDirty = dirty;
        // Each event is paired with the revision it was stamped at, so
        // subscribers see the matching revision even when a dirty
        // transition appends a second event.
        final Event appendedEvent;
        final Revision result;
        final @Nullable RevisionedEvent dirtyTransition;
        try {
            // Flip dirty before invoking the mutator.
            dirty = true;
            appendedEvent = mutation.apply(libcamProject);
            result = appendAndInvalidate(appendedEvent);
            // The dirty-change event gets the revision right after the mutation's, so both are in
            // the log in order.
            dirtyTransition = appendDirtyTransition(priorDirty);
        } catch (final RuntimeException e) {
            // Restore the pre-mutation dirty value on throw so a failed
            // mutation doesn't leave the session looking dirty.
            dirty = priorDirty;
            throw e;
        } finally {
            writeLock.unlock();
        }
        // Fire subscribers OUTSIDE the lock so a listener that
        // internally reads session fields can't deadlock. The mutation
        // event first, then any dirty-transition event.
        fireEventAppended(new RevisionedEvent(result, appendedEvent));
        fireDirtyTransition(dirtyTransition);
        // Fire the onDirty hook after releasing the session lock so a
        // slow hook doesn't block other reads/mutations of this session.
        {
            final var cb = onDirty;
            // Reads dirty again after the unlock, so a save that clears it in between skips the
            // hook.
            if (cb != null && dirty) {
                cb.run();
            }
        }
        return result;
    }

    /**
     * Builds a {@link ProjectPersistenceChangedEvent} for the
     * {@code priorDirty → dirty} transition (when this call flipped
     * {@code dirty} false → true) and assigns it the next revision.
     * Returns {@code null} when no transition occurred.
     */
    private @Nullable RevisionedEvent appendDirtyTransition(final boolean priorDirty) {
        // Only a false-to-true flip emits an event; mutations made while already dirty append
        // nothing extra.
        if (!priorDirty && dirty) {
            final Path p = savePath;
            final Event ev = new ProjectPersistenceChangedEvent(true,
                p == null ? null : p.toString(), null);
            // Callers invoke this under writeLock, which appendAndInvalidate relies on.
            return new RevisionedEvent(appendAndInvalidate(ev), ev);
        }
        return null;
    }

    private void fireDirtyTransition(final @Nullable RevisionedEvent dirtyTransition) {
        if (dirtyTransition != null) {
            fireEventAppended(dirtyTransition);
        }
    }

    /**
     * Install (or clear) the hook run after mutations while the
     * session is dirty. Left {@code null} for sessions that shouldn't
     * have side effects.
     */
    public void setOnDirty(@Nullable final Runnable onDirty) {
        this.onDirty = onDirty;
    }

    /**
     * Append an event that wasn't produced through
     * {@link #run(Mutation)}. All subscribers (via
     * {@link #setOnEventAppended}) see these events keyed off
     * the {@link EventLog} the same way mutation events are.
     */
    public Revision appendEvent(final Event event) {
        final Revision r;
        writeLock.lock();
        try {
            r = appendAndInvalidate(event);
        } finally {
            writeLock.unlock();
        }
        // Fired after unlock, so this listener can interleave with a concurrent mutation's events;
        // it should order them by revision.
        fireEventAppended(new RevisionedEvent(r, event));
        return r;
    }

    /**
     * Single-slot listener fired on every fresh event
     * (mutator-driven or synthesized via {@link #appendEvent}).
     * A second subscriber would need its own multiplexer.
     *
     * <p>{@code null} clears the listener.
     */
    public void setOnEventAppended(@Nullable final Consumer<RevisionedEvent> onEventAppended) {
        this.onEventAppended = onEventAppended;
    }

    private void fireEventAppended(final RevisionedEvent re) {
        final Consumer<RevisionedEvent> cb = this.onEventAppended;
        if (cb != null) {
            cb.accept(re);
        }
    }

    /** Marks the session dirty.
     *
     *  <p><b>Caller contract:</b> must only be invoked from code that
     *  already holds the session write lock; otherwise an
     *  {@link IllegalStateException} is thrown. */
    public void markDirty() {
        // Throws rather than writing an unguarded flag, which would race the priorDirty checks in
        // run, execute, undo and redo.
        assertHeldByCurrentThread();
        this.dirty = true;
    }

    /** Clears the dirty flag.
     *
     * <p><b>Caller contract:</b> same as {@link #markDirty()} —
     * must only be invoked from code that already holds the
     * session write lock. */
    public void clearDirty() {
        assertHeldByCurrentThread();
        this.dirty = false;
    }

    /**
     * Updates the in-memory save path without writing to disk.
     *
     * <p><b>Caller contract:</b> must only be invoked while the
     * caller holds the session write lock (via
     * {@link #run(Mutation)} or {@link #read(java.util.function.Supplier)}).
     */
    public void setSavePath(@Nullable final Path path) {
        assertHeldByCurrentThread();
        this.savePath = path;
    }

    private void assertHeldByCurrentThread() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                "ProjectSession state mutator called without holding the write lock");
        }
    }

    /**
     * Apply an undoable mutation under the session write lock.
     *
     * <p>The command is executed through the session's
     * {@link UndoManager} so the mutation becomes
     * reversible. {@code mutation.applyForward} fires the domain event
     * stream; {@code mutation.applyInverse} fires whatever event its
     * inverse produces when the user hits undo.
     *
     * <p>Returns the revision of the last event appended by the
     * forward run of this mutation.
     */
    public Revision execute(final UndoableMutation mutation) {
        final SessionCommand cmd = new SessionCommand(mutation);
        writeLock.lock();
        // Same dirty rollback pattern as run: on a throw the flag is restored, but events already
        // appended by the command remain.
        final boolean priorDirty = dirty;
        final @Nullable RevisionedEvent dirtyTransition;
        try {
            // Command and stack operation run under the session lock
            // for consistent revision ordering.
            undoManager.execute(cmd);
            dirtyTransition = appendDirtyTransition(priorDirty);
        } catch (final RuntimeException e) {
            dirty = priorDirty;
            throw e;
        } finally {
            writeLock.unlock();
        }
        fireDirtyTransition(dirtyTransition);
        fireOnDirtyOutsideLock();
        // Emit a revisioned undo-state snapshot so the front-end can
        // update canUndo / canRedo / next*Description without an extra
        // round-trip.
        appendUndoStateChanged();
        // Stays INITIAL if the UndoManager never called redo on the command.
        return cmd.lastRevision;
    }

    /**
     * Pop the undo stack by one. Returns the revision of the last event
     * emitted by the inverse.
     */
    public Revision undo() {
        // Checked before locking, so a concurrent undo can empty the stack between this check and
        // undoManager.undo().
        if (!undoManager.canUndo()) {
            throw new IllegalStateException("nothing to undo");
        }
        writeLock.lock();
        final boolean priorDirty = dirty;
        final Revision rev;
        final @Nullable RevisionedEvent dirtyTransition;
        try {
            undoManager.undo();
            // Relies on undoManager.undo() calling SessionCommand.undo synchronously on this
            // thread.
            rev = lastDirectionRevision;
            dirtyTransition = appendDirtyTransition(priorDirty);
        } finally {
            writeLock.unlock();
        }
        fireDirtyTransition(dirtyTransition);
        fireOnDirtyOutsideLock();
        appendUndoStateChanged();
        return rev;
    }

    /**
     * Re-apply the most recently undone mutation. Parallel shape of
     * {@link #undo()}.
     */
    public Revision redo() {
        if (!undoManager.canRedo()) {
            throw new IllegalStateException("nothing to redo");
        }
        writeLock.lock();
        final boolean priorDirty = dirty;
        final Revision rev;
        final @Nullable RevisionedEvent dirtyTransition;
        try {
            undoManager.redo();
            rev = lastDirectionRevision;
            dirtyTransition = appendDirtyTransition(priorDirty);
        } finally {
            writeLock.unlock();
        }
        fireDirtyTransition(dirtyTransition);
        fireOnDirtyOutsideLock();
        appendUndoStateChanged();
        return rev;
    }

    /** Snapshot of the current undo-stack state. */
    public UndoStateDto undoState() {
        // Read without writeLock, so under concurrent edits the snapshot may mix stack states.
        final Optional<String> nextUndo = undoManager.nextUndoDescription();
        final Optional<String> nextRedo = undoManager.nextRedoDescription();
        return new UndoStateDto(
            undoManager.canUndo(),
            undoManager.canRedo(),
            nextUndo.orElse(null),
            nextRedo.orElse(null));
    }

    /**
     * Drop all undo and redo history. Used when the underlying
     * libcam project is re-populated wholesale: stale
     * {@link UndoableCommand}s captured before the swap would
     * corrupt the new project's state on undo.
     *
     * <p>The project's revision counter is preserved; when there was
     * history to drop, a revisioned {@link UndoStateChangedEvent} is
     * emitted.
     */
    public void clearUndoStack() {
        writeLock.lock();
        final boolean had;
        try {
            // Checked under the lock so the event is emitted only when history actually existed.
            had = undoManager.canUndo() || undoManager.canRedo();
            undoManager.clear();
        } finally {
            writeLock.unlock();
        }
        if (had) {
            appendUndoStateChanged();
        }
    }

    private void appendUndoStateChanged() {
        appendEvent(new UndoStateChangedEvent(undoState()));
    }

    private void fireOnDirtyOutsideLock() {
        final Runnable cb = onDirty;
        if (cb != null && dirty) {
            cb.run();
        }
    }

    /**
     * {@link UndoableCommand} implementation that rides the
     * session's event stream. Each forward or inverse apply appends
     * its event to the log and dispatches it through
     * {@link #fireEventAppended(RevisionedEvent)}, so listeners
     * see undo/redo changes as well as the initial execution.
     *
     * <p>These applies run while the caller holds the session write
     * lock, so listeners fired from here run under that lock.
     */
    private final class SessionCommand implements UndoableCommand {
        private final UndoableMutation mutation;
        /** Revision of the most recent event appended by this
         * command — defaults to {@link Revision#INITIAL} until
         * the first apply completes. */
        Revision lastRevision = Revision.INITIAL;

        SessionCommand(final UndoableMutation mutation) {
            this.mutation = mutation;
        }

        @Override
        public void redo() {
            // Any undo/redo leaves the project dirty.
            dirty = true;
            final Event ev = mutation.applyForward(libcamProject);
            final Revision r = appendAndInvalidate(ev);
            lastRevision = r;
            // Lets undo() / redo() on the session return this revision
            // after undoManager returns.
            lastDirectionRevision = r;
            fireEventAppended(new RevisionedEvent(r, ev));
        }

        @Override
        public void undo() {
            dirty = true;
            final Event ev = mutation.applyInverse(libcamProject);
            final Revision r = appendAndInvalidate(ev);
            lastRevision = r;
            lastDirectionRevision = r;
            fireEventAppended(new RevisionedEvent(r, ev));
        }

        @Override
        public String description() {
            return mutation.description();
        }
    }
}
