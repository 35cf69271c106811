package ca.lanrazo.server.api.ws;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One connected WebSocket client. Owns a bounded outbound queue drained by a virtual thread, so
 * a slow client cannot stall the caller: {@link #enqueue} is non-blocking and a full queue closes the
 * socket with {@link WsCloseCodes#BACKPRESSURE_OVERFLOW} rather than silently dropping or
 * back-pressuring the caller. Subscribers are independent - one client stalling affects only itself.
 *
 * <p>The socket is reached through a narrow {@link FrameSink} (send + close) so the queue/drain/close
 * logic is unit-testable without a real WebSocket.
 */
public final class Subscriber {

    /** Default capacity used by the single-argument constructor. */
    public static final int DEFAULT_CAPACITY = 256;

    /** The socket operations the drain thread needs: 'send' a frame, 'close' with a code. */
    public interface FrameSink {
        /**
         * Called only from the drain thread, one frame at a time, so frames reach the socket in
         * queue order.
         */
        void send(String frame);
        void close(int code, String reason);
    }

    private final FrameSink sink;
    /**
     * Bounded so memory per client is capped; once full, the next plain or coalesced enqueue
     * closes the socket instead of blocking.
     */
    private final BlockingQueue<String> queue;
    private final Set<String> subscribedProjects = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Thread drainer;

    // Library-subscription flag: false until the client subscribes, so library updates are pushed only
    // to explicit library consumers. `volatile` - written and read from different threads.
    private volatile boolean librarySubscribed;

    // Projects-subscription flag: false until the client subscribes, so project-listing updates are
    // pushed only to explicit consumers. `volatile` - written and read from different threads.
    private volatile boolean projectsSubscribed;

    // Liveness: the instant of the most recent pong received from this socket. Seeded at construction
    // so a brand-new client is not considered stale before it had a chance to answer. `volatile` -
    // written and read from different threads.
    private volatile Instant lastPongAt = Instant.now();

    /**
     * Guards the coalesced map together with the remove-then-offer on the queue, so two enqueues
     * for the same key cannot both leave a frame queued.
     */
    private final Object coalesceLock = new Object();
    /**
     * Maps a per-type, per-id key to the last frame enqueued for it. An entry can outlive its
     * frame once the drainer has taken it; the failed remove then just enqueues the new frame.
     */
    private final Map<String, String> coalesced = new HashMap<>();

    public Subscriber(FrameSink sink) {
        this(sink, DEFAULT_CAPACITY);
    }

    public Subscriber(FrameSink sink, int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive, got: " + capacity);
        }
        this.sink = sink;
        this.queue = new ArrayBlockingQueue<>(capacity);
        // The drainer starts at once, so frames enqueued straight after construction are sent
        // without any separate start call.
        this.drainer = Thread.ofVirtual().name("lanrazo-ws-drainer").start(this::drain);
    }

    /** Enqueue a fanned-out frame. Returns immediately; a full queue closes the socket with 4001. */
    public boolean enqueue(String frame) {
        // After close, frames are refused rather than queued, because nothing drains them any
        // more.
        if (closed.get()) {
            return false;
        }
        // offer never blocks, so the fan-out caller is never held up by this client.
        if (!queue.offer(frame)) {
            close(WsCloseCodes.BACKPRESSURE_OVERFLOW, "queue overflow");
            return false;
        }
        return true;
    }

    /**
     * Enqueue a {@code toolpath.job.progress} frame, coalescing per job. A subscriber holds at most
     * one pending (not-yet-sent) progress frame per job: enqueueing a new one for a job whose progress
     * frame is still queued replaces it, so a slow client receives only the latest progress per job.
     * A full queue closes the socket with 4001.
     */
    public boolean enqueueProgress(String jobId, String frame) {
        if (closed.get()) {
            return false;
        }
        // The type prefix keeps a progress key for job "x" apart from a project.changed key for
        // project "x" in the shared map.
        String marker = "toolpath.job.progress|" + jobId;
        synchronized (coalesceLock) {
            String existing = coalesced.get(marker);
            // Removal goes by equals, so an identical frame string queued through enqueue could be
            // the one removed.
            if (existing != null && queue.remove(existing)) {
                // The prior pending progress for this job is still queued: replace it.
                coalesced.remove(marker);
            }
            if (!queue.offer(frame)) {
                close(WsCloseCodes.BACKPRESSURE_OVERFLOW, "queue overflow");
                return false;
            }
            // Recorded only after a successful offer, so the map never points at a frame that was
            // refused.
            coalesced.put(marker, frame);
            return true;
        }
    }

    /**
     * Enqueue a {@code project.changed} frame, coalescing per project. A subscriber holds at most
     * one pending (not-yet-sent) {@code project.changed} frame per project: a newer frame replaces a
     * still-queued older one rather than piling up stale snapshots. A full queue closes the socket
     * with 4001. Mirrors {@link #enqueueProgress}.
     */
    public boolean enqueueProjectChanged(String projectId, String frame) {
        if (closed.get()) {
            return false;
        }
        // Same keying scheme as enqueueProgress, under a different prefix.
        String marker = "project.changed|" + projectId;
        synchronized (coalesceLock) {
            String existing = coalesced.get(marker);
            if (existing != null && queue.remove(existing)) {
                coalesced.remove(marker);
            }
            if (!queue.offer(frame)) {
                close(WsCloseCodes.BACKPRESSURE_OVERFLOW, "queue overflow");
                return false;
            }
            coalesced.put(marker, frame);
            return true;
        }
    }

    /** A normal close from the server side ({@link WsCloseCodes#NORMAL_CLOSURE}). */
    public void close() {
        close(WsCloseCodes.NORMAL_CLOSURE, "normal");
    }

    /**
     * A close caused by a server-side failure ({@link WsCloseCodes#INTERNAL_ERROR}, 1011), so this
     * subscriber's socket is closed with a real close frame rather than left half-open.
     */
    public void failClose() {
        close(WsCloseCodes.INTERNAL_ERROR, "internal error");
    }

    /**
     * A close because the client asked to replay past the retained window: the socket is closed
     * with {@link WsCloseCodes#REPLAY_TOO_OLD} and the given {@code reason}.
     */
    public void closeReplayTooOld(String reason) {
        close(WsCloseCodes.REPLAY_TOO_OLD, reason);
    }

    private void close(int code, String reason) {
        // Only the first close of any kind wins; later calls, including those from the drainer,
        // are no-ops, so the client sees exactly one close code.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        sink.close(code, reason);
        // Wakes the drainer if it is blocked in take; frames still queued are dropped.
        drainer.interrupt();
    }

    /** Drains queued frames onto the socket until closed or interrupted. */
    private void drain() {
        // Checked again after each send, so a close that races with a send stops the loop at the
        // next iteration.
        while (!closed.get()) {
            String frame;
            try {
                frame = queue.take();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the thread exits.
                Thread.currentThread().interrupt();
                return;
            }
            try {
                sink.send(frame);
            } catch (RuntimeException e) {
                // A send failure closes with 1011; the close guard keeps this from overriding a
                // code already sent.
                close(WsCloseCodes.INTERNAL_ERROR, "send error: " + e.getMessage());
                return;
            }
        }
    }

    /** Subscribe this subscriber to a project's events (idempotent). */
    public void subscribeToProject(String projectId) {
        subscribedProjects.add(projectId);
    }

    /**
     * Drop this subscriber's subscription to a project. Idempotent - {@link java.util.Set#remove} on an
     * absent id is a no-op.
     */
    public void unsubscribeFromProject(String projectId) {
        subscribedProjects.remove(projectId);
    }

    /** {@code true} if this subscriber receives {@code projectId}'s events. */
    public boolean isSubscribedToProject(String projectId) {
        return subscribedProjects.contains(projectId);
    }

    /** The currently subscribed project ids (snapshot). */
    public Set<String> subscribedProjects() {
        // A copy, so callers iterate without seeing concurrent subscribe or unsubscribe calls.
        return Set.copyOf(subscribedProjects);
    }

    /**
     * Subscribe this socket to library updates. Idempotent: re-subscribing an already-subscribed
     * socket is a harmless no-op.
     */
    public void subscribeToLibrary() {
        librarySubscribed = true;
    }

    /** Stop pushing library updates to this socket. */
    public void unsubscribeFromLibrary() {
        librarySubscribed = false;
    }

    /** {@code true} if this socket is subscribed to library updates. */
    public boolean isLibrarySubscribed() {
        return librarySubscribed;
    }

    /**
     * Subscribe this socket to project-listing updates. Idempotent: re-subscribing an
     * already-subscribed socket is a harmless no-op.
     */
    public void subscribeToProjects() {
        projectsSubscribed = true;
    }

    /** Stop pushing project-listing updates to this socket. */
    public void unsubscribeFromProjects() {
        projectsSubscribed = false;
    }

    /** {@code true} if this socket is subscribed to project-listing updates. */
    public boolean isProjectsSubscribed() {
        return projectsSubscribed;
    }

    /** Record that this socket answered a ping at {@code at}. */
    public void recordPong(Instant at) {
        lastPongAt = at;
    }

    /** The instant of this socket's most recent pong. */
    public Instant lastPongAt() {
        return lastPongAt;
    }

    /** {@code true} once the socket has been closed. */
    public boolean isClosed() {
        return closed.get();
    }
}
