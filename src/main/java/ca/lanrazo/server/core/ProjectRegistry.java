package ca.lanrazo.server.core;

import ca.lanrazo.cam.project.Project;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The set of {@link ProjectSession}s loaded in memory. Lookups
 * by id; lookups by canonical path; register/close that maintain
 * both indices.
 *
 * <p>The registry is intentionally small and self-contained:
 * no WebSocket code, no Javalin imports. Tests can construct one
 * directly and feed it loader callbacks to exercise the full
 * lifecycle without standing up an HTTP server.
 *
 * <p>The registry is the sole owner of {@link ProjectSession}
 * instances. {@link #get} <em>does not</em> transfer ownership —
 * callers receive a session reference that may be removed by a
 * concurrent release or reap after they return.
 */
public final class ProjectRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectRegistry.class);

    /**
     * Grace window a project survives after losing its last
     * <strong>subscriber</strong> (a WebSocket), so an editor tab
     * that reloads or briefly disconnects can re-subscribe and pick up
     * where it left off instead of discovering its project is gone.
     */
    public static final Duration DEFAULT_DISCONNECT_GRACE = Duration.ofSeconds(30);

    /** Guards mutations to both indices. Reads of {@link #byId} are lock-free. */
    private final Object lock = new Object();

    /**
     * Values may be read without the lock because this map is concurrent; every put and remove
     * still happens under lock so it stays in step with idByPath.
     */
    private final Map<String, ProjectSession> byId = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so it is touched only under lock; each key is a canonical save path and
     * each value an id present in byId, unless the entry is stale.
     */
    private final Map<Path, String> idByPath = new HashMap<>();

    /** Clock the registry stamps liveness and grace deadlines against. */
    private final LongSupplier nowMillis;

    /** Reconnect grace window in millis. */
    private final long graceMillis;

    /** Called after a session is registered (whether new-project or load). */
    private volatile Consumer<ProjectSession> onRegister = s -> {};

    /**
     * Called after a session is closed. Receives the project id of the
     * closed session. The registry has already removed the session from
     * {@link #byId} / {@link #idByPath} by the time this fires.
     */
    private volatile Consumer<String> onClosed = id -> {};

    public ProjectRegistry() {
        // Wall-clock millis; grace deadlines and liveness stamps are compared against this same
        // source.
        this(System::currentTimeMillis);
    }

    /** Test-friendly: inject a clock so the grace TTL is deterministic. */
    public ProjectRegistry(final LongSupplier nowMillis) {
        this(nowMillis, DEFAULT_DISCONNECT_GRACE);
    }

    /** Test-friendly with a custom grace window. */
    public ProjectRegistry(final LongSupplier nowMillis, final Duration grace) {
        // A zero or negative grace would arm a deadline that is already due, and it would also
        // make no difference between clean and unclean disconnects.
        if (grace.isNegative() || grace.isZero()) {
            throw new IllegalArgumentException("disconnect grace must be positive");
        }
        this.nowMillis = nowMillis;
        // Truncated to whole millis, so a sub-millisecond Duration passes the check above and
        // still yields 0 here.
        this.graceMillis = grace.toMillis();
    }

    public void setOnRegister(final Consumer<ProjectSession> onRegister) {
        this.onRegister = onRegister;
    }

    public void setOnClosed(final Consumer<String> onClosed) {
        this.onClosed = onClosed;
    }

    /**
     * Result of {@link #registerNew} / {@link #openByPath}: the project
     * id and the live session. {@code newlyLoaded} is {@code true}
     * only when the call created a fresh session — re-opens of an
     * already-loaded canonical path return the existing session and
     * {@code false}, letting the API surface a friendly
     * "already open" response.
     */
    public record RegisterResult(String id, ProjectSession session, boolean newlyLoaded) {
    }

    /**
     * Register a freshly-constructed (unsaved) project. No path
     * mapping; the caller later persists it via {@code :save}.
     *
     * <p>The session is created with the new-project defaults, so
     * toolpath auto-generation is switched off for every project
     * registered through this method.
     */
    public RegisterResult registerNew(final Project libcamProject) {
        // A fresh id per call, so registering the same Project twice gives two independent
        // sessions.
        final String id = newId();
        // The two-argument constructor forces autoGenerateToolpaths off.
        final ProjectSession session = new ProjectSession(libcamProject, null);
        // The caller's HTTP open-reference; it must later be paired with releaseOpen or the
        // session is never closed by release.
        session.refs().acquireOpen();
        session.refs().touch(nowMillis.getAsLong());
        synchronized (lock) {
            // No path mapping is added, so openByPath can never return this session until the save
            // path is indexed elsewhere.
            byId.put(id, session);
        }
        // Runs outside the lock so a slow callback does not block other registry operations.
        onRegister.accept(session);
        return new RegisterResult(id, session, true);
    }

    /**
     * Open a project from a canonical save path, loading via
     * {@code loader}. If a session for this path is already live,
     * returns the existing session without invoking the loader.
     *
     * @param canonicalPath absolute, normalized path. Callers
     *        must canonicalize via {@link Path#toAbsolutePath()} and
     *        {@link Path#normalize()} before calling; the registry
     *        treats the path as the index key.
     */
    public RegisterResult openByPath(final Path canonicalPath, final Loader loader) {
        final RegisterResult result;
        synchronized (lock) {
            // An exact Path equality lookup; two spellings of the same file only collide if the
            // caller canonicalized both.
            final String existingId = idByPath.get(canonicalPath);
            if (existingId != null) {
                final ProjectSession existing = byId.get(existingId);
                if (existing != null) {
                    existing.refs().acquireOpen();
                    existing.refs().touch(nowMillis.getAsLong());
                    // Zero withdraws any reconnect grace deadline, so closeIfGraceExpired leaves
                    // the reopened session alone.
                    existing.refs().setPendingCloseAtMillis(0L);
                    // newlyLoaded is false and the loader is not called.
                    return new RegisterResult(existingId, existing, false);
                }
                // Stale path mapping — index points at a session
                // that has been removed under us. Drop the stale
                // mapping, fall through to a fresh load.
                idByPath.remove(canonicalPath);
            }
            // The loader runs while the registry lock is held, so every other open, release and
            // reap waits for it; if it throws, nothing is registered and the exception propagates.
            final Project libcamProject = loader.load(canonicalPath);
            final String id = newId();
            // Loaded projects keep their stored auto-generation setting.
            final ProjectSession session = new ProjectSession(libcamProject, canonicalPath, false);
            session.refs().acquireOpen();
            session.refs().touch(nowMillis.getAsLong());
            byId.put(id, session);
            idByPath.put(canonicalPath, id);
            // Built inside the lock; onRegister fires only after the lock is released.
            result = new RegisterResult(id, session, true);
        }
        onRegister.accept(result.session());
        return result;
    }

    /**
     * Look up a live session by id. Returns {@code null} if no such project
     * is open. Touches the session's liveness stamp so the idle reaper sees
     * it as active.
     */
    @Nullable
    public ProjectSession get(final String projectId) {
        // A lock-free read; the session may be removed concurrently right after it is returned.
        final ProjectSession session = byId.get(projectId);
        if (session != null) {
            // Only the liveness stamp changes; no reference is taken and any pending close is left
            // as is.
            session.refs().touch(nowMillis.getAsLong());
        }
        return session;
    }

    /**
     * Attach a WebSocket <em>subscriber</em> to a live session: the
     * project is live precisely because someone is streaming it, so this
     * withdraws any armed reconnect grace. Returns {@code null} if no such
     * project is open. The caller must pair this with
     * {@link #releaseSubscriber} when the socket closes.
     */
    @Nullable
    public ProjectSession acquireSubscriber(final String projectId) {
        // Held so a reaper cannot remove the session between this lookup and the increment.
        synchronized (lock) {
            final ProjectSession session = byId.get(projectId);
            if (session == null) {
                return null;
            }
            session.refs().acquireSubscriber();
            // A live subscriber cancels the grace deadline armed by releaseSubscriberOnDisconnect.
            session.refs().setPendingCloseAtMillis(0L);
            return session;
        }
    }

    /**
     * Decrement the HTTP open-reference count and (if the total
     * reference count hit zero) close the session immediately. The
     * registry's {@code onClosed} callback fires <em>after</em> the
     * session is removed from
     * {@link #byId} / {@link #idByPath}, letting the session
     * controller drop its dep-view subscribers without a second
     * lookup race.
     *
     * @return the number of remaining references for the
     *         project ({@code 0} if it was closed by this call;
     *         {@code 0} if no such project existed).
     */
    public int releaseOpen(final String projectId) {
        // SessionRefs throws IllegalStateException when openRefs is already zero; that propagates
        // out of release with the session unchanged.
        return release(projectId, ref -> ref.refs().releaseOpen(), "HTTP :close");
    }

    /**
     * Decrement the WebSocket <em>subscriber</em> count when a socket
     * closes by a <em>clean handshake</em> (an explicit client teardown).
     * Closes the session immediately when no other reference remains —
     * an explicit teardown isn't a flaky disconnect, so it gets no grace
     * window. Returns the remaining reference total (same return contract
     * as {@link #releaseOpen}).
     */
    public int releaseSubscriber(final String projectId) {
        // Clean unsubscribe: a total of zero closes at once, without grace.
        return release(projectId, ref -> ref.refs().releaseSubscriber(), "WebSocket unsubscribe");
    }

    /**
     * Decrement the WebSocket <em>subscriber</em> count when a socket
     * drops <em>without</em> a clean handshake (reload, network blip).
     * If this was the last reference, does <em>not</em> close: it arms a
     * reconnect grace deadline that {@link #closeIfGraceExpired} honours,
     * so the tab can re-subscribe to the still-loaded project. Returns the
     * remaining reference total (same return contract as
     * {@link #releaseOpen}).
     */
    public int releaseSubscriberOnDisconnect(final String projectId) {
        synchronized (lock) {
            final ProjectSession session = byId.get(projectId);
            if (session == null) {
                return 0;
            }
            // Throws IllegalStateException if there is no subscriber to release.
            final int newTotal = session.refs().releaseSubscriber();
            // Grace is armed only when the last reference of either kind is gone; if an open ref
            // remains, the session simply stays.
            if (newTotal == 0) {
                // Example: now 1000 with the default 30 s grace gives deadline 31000;
                // closeIfGraceExpired(…, 31000) closes it and 30999 does not.
                session.refs().setPendingCloseAtMillis(nowMillis.getAsLong() + graceMillis);
                LOG.info("Project {} lost its last subscriber to a disconnect — holding {}ms for reconnect", projectId, graceMillis);
            }
            return newTotal;
        }
    }

    /**
     * Idle-reaper hook: close {@code projectId} iff it carries no open
     * reference, no subscriber, and its reconnect grace deadline has
     * passed. Returns {@code true} when the project was closed. A
     * session with live references or a live subscriber is left alone,
     * so an editor tab that re-subscribed inside the grace window (which
     * withdrew the deadline) survives.
     */
    public boolean closeIfGraceExpired(final String projectId, final long now) {
        synchronized (lock) {
            final ProjectSession session = byId.get(projectId);
            // Four reasons to keep the session: it is already gone, it still has references, no
            // deadline is armed (0), or the deadline lies in the future.
            if (session == null || session.refs().total() != 0 || session.refs().pendingCloseAtMillis() == 0L || now < session.refs().pendingCloseAtMillis()) {
                return false;
            }
            // Removed under the lock; logging and onClosed run after it is released.
            remove(projectId, session);
        }
        LOG.info("Closed project {} — reconnect grace elapsed with no re-subscription", projectId);
        onClosed.accept(projectId);
        return true;
    }

    /**
     * Shared release body: hold the registry lock, drop one reference via
     * {@code decrement}, and close the project if none remain. The
     * registry's {@code onClosed} callback fires <em>after</em> removal and
     * outside the critical section — a slow callback must not block other
     * project opens / closes.
     */
    private int release(final String projectId, final ToIntFunction<ProjectSession> decrement, final String reason) {
        final int newTotal;
        final boolean dropped;
        // Decrement and removal happen in one critical section, so no acquire can land on a
        // session that is about to be dropped.
        synchronized (lock) {
            final ProjectSession session = byId.get(projectId);
            if (session == null) {
                // An unknown id returns 0, the same as a session just closed, so callers cannot
                // tell the two apart from the result.
                return 0;
            }
            // If decrement throws, dropped is never set and the exception leaves the lock through
            // the synchronized block.
            newTotal = decrement.applyAsInt(session);
            dropped = newTotal == 0;
            if (dropped) {
                remove(projectId, session);
            }
        }
        if (dropped) {
            LOG.info("Closed project {} — last reference released ({})", projectId, reason);
            onClosed.accept(projectId);
        }
        return newTotal;
    }

    /**
     * Idle-reaper entry point: close {@code projectId} only if the
     * supplied predicate confirms the session is still
     * eligible at lock-acquisition time. The predicate runs under
     * the registry lock so a concurrent reference acquire — HTTP
     * {@code :open} via {@code openByPath}, WebSocket
     * {@link #acquireSubscriber} — either completes
     * before the eligibility check or runs after the reap commits
     * and finds the session already removed from {@link #byId}.
     *
     * @return {@code true} when the project was closed; {@code false}
     *         when the project wasn't open or the predicate vetoed the
     *         reap.
     */
    public boolean reapIfEligible(final String projectId, final Predicate<ProjectSession> eligible) {
        synchronized (lock) {
            final ProjectSession session = byId.get(projectId);
            // The predicate runs while the lock is held, so it must not call back into this
            // registry in a way that waits on another thread.
            if (session == null || !eligible.test(session)) {
                return false;
            }
            remove(projectId, session);
        }
        onClosed.accept(projectId);
        return true;
    }

    private void remove(final String projectId, final ProjectSession session) {
        byId.remove(projectId);
        // Removes the path mapping only for the session's current save path; an older path still
        // mapped to this id would remain until openByPath finds it stale.
        final Path path = session.savePath();
        if (path != null) {
            idByPath.remove(path);
        }
    }

    /** Snapshot of the currently-open sessions. Test/diagnostic surface. */
    public List<ProjectSession> listOpen() {
        synchronized (lock) {
            // An immutable copy; it stays the same after later opens and closes.
            return List.copyOf(byId.values());
        }
    }

    /** Snapshot of the currently-open (id → session) entries for registry-wide scans. */
    public Map<String, ProjectSession> openSessions() {
        synchronized (lock) {
            // Map.copyOf rejects nulls, which byId cannot contain because it is a
            // ConcurrentHashMap.
            return Map.copyOf(byId);
        }
    }

    /** Loader callback for {@link #openByPath}. */
    @FunctionalInterface
    public interface Loader {
        Project load(Path canonicalPath);
    }

    private static String newId() {
        // 12 hex characters, which is 48 random bits of the UUID, with a "p_" prefix; ids are not
        // checked for collision against byId.
        return "p_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
