package ca.lanrazo.client;

import ca.lanrazo.api.event.Ack;
import ca.lanrazo.api.event.Event;
import ca.lanrazo.api.event.EventDecoder;
import ca.lanrazo.api.event.ProjectEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open, subscribed, self-healing stream of typed {@link Event events}, scoped to a single
 * project, the library channel, or the cross-project projects channel. A background I/O thread
 * owns the socket; this adds:
 *
 * <ul>
 *   <li><b>Revision tracking</b> with a volatile watermark readable from any thread.</li>
 *   <li><b>Auto-reconnect</b> — on an unintended drop (any non-normal close code, or a transport
 *       error), a background thread redials with backoff, re-sends {@code subscribe} (plus a
 *       {@code resync} from the last revision for a project stream), and waits for the subscribe
 *       ack. A successful handshake emits a {@link StreamItem.Reconnected} marker, then frames
 *       resume. An intentional {@link #close()} (or a server normal close) stops the loop.</li>
 * </ul>
 *
 * <p>Threading: the socket callbacks run on the transport's I/O thread and write the queue,
 * {@link #lastRevision} and the reconnect future; the reconnect worker replaces the transport field;
 * {@link #close()} and {@link #resync} run on the caller thread.
 */
final class EventSubscription implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(EventSubscription.class);

    /** The subscribed project id, sent in every control frame; {@code null} for the library and projects channels. */
    @Nullable
    private final String projectId;
    /**
     * {@code true} for the unscoped library channel, which carries no {@code project_id}.
     * Takes precedence over {@link #projectId} in the control frames, and sends no
     * {@code resync} on reconnect.
     */
    private final boolean library;
    /**
     * {@code true} for the cross-project projects channel, which carries no
     * {@code project_id} and sends no {@code resync} on reconnect — there is no single
     * project to gap-check against. Takes precedence over {@link #projectId}.
     */
    private final boolean projects;
    private final EventTransport.Factory factory;
    private final ReconnectPolicy policy;

    /** Everything the background callbacks produce; drained by the owner. */
    private final BlockingQueue<StreamItem> queue = new LinkedBlockingQueue<>();

    /** The live transport; replaced on a successful reconnect. */
    private volatile EventTransport transport;

    /** The highest revision seen; stamped from every decoded project event and ack revision.
     *  Volatile so other threads see the latest value; {@link #bumpRevision} advances it under this
     *  object's monitor so a concurrent advance can never regress it. */
    private volatile long lastRevision;

    /** Set by {@link #close()} so the reconnect loop stops and drops are treated as terminal. */
    private final AtomicBoolean userClosed = new AtomicBoolean();

    /**
     * Set while a reconnect loop runs. Guards against stacking concurrent reconnect loops from
     * overlapping drop signals, and is polled by the transport I/O thread ({@link #onClose}/{@link #onError})
     * so closes and errors during a reconnect are ignored.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean();

    /** Guards the one-shot {@link StreamItem.Closed} terminal event. */
    private final AtomicBoolean terminal = new AtomicBoolean();

    /**
     * Completed by the I/O thread when the post-reconnect subscribe is acked ({@code true}) or the new
     * socket dies mid-handshake ({@code false}). {@code null} outside an active reconnect attempt.
     */
    @Nullable
    private volatile CompletableFuture<Boolean> reconnectAck;

    /**
     * Builds and opens a stream for a specific project over a real WebSocket. The {@code subscribe}
     * and reconnect {@code resync} frames carry that project.
     *
     * @param eventsUri      the events endpoint URI
     * @param json           the shared Jackson mapper
     * @param http           the owning client's HttpClient (shared pool)
     * @param projectId      the project id (sent in every frame)
     * @param connectTimeout the handshake timeout
     */
    EventSubscription(URI eventsUri, ObjectMapper json, HttpClient http,
                      String projectId, Duration connectTimeout) {
        this(projectId, false, false,
                (onFrame, onClose, onError) ->
                        new WebSocketTransport(eventsUri, json, http, connectTimeout,
                                onFrame, onClose, onError),
                ReconnectPolicy.defaults());
    }

    /**
     * Builds and opens the <strong>library channel</strong> — the unscoped stream of library events.
     * It sends no {@code project_id}, and reconnects re-subscribe with no {@code since_revision}.
     *
     * @param eventsUri      the library events endpoint URI
     * @param json           the shared Jackson mapper
     * @param http           the owning client's HttpClient (shared pool)
     * @param connectTimeout the handshake timeout
     * @return the open library-channel subscription
     */
    static EventSubscription library(URI eventsUri, ObjectMapper json, HttpClient http,
                                     Duration connectTimeout) {
        return new EventSubscription(null, true, false,
                (onFrame, onClose, onError) ->
                        new WebSocketTransport(eventsUri, json, http, connectTimeout,
                                onFrame, onClose, onError),
                ReconnectPolicy.defaults());
    }

    /**
     * Builds and opens the <strong>cross-project projects channel</strong>. It sends no
     * {@code project_id} and no {@code since_revision}, so reconnects re-subscribe cleanly
     * without a resync.
     *
     * @param eventsUri      the projects events endpoint URI
     * @param json           the shared Jackson mapper
     * @param http           the owning client's HttpClient (shared pool)
     * @param connectTimeout the handshake timeout
     * @return the open cross-project subscription
     */
    static EventSubscription projects(URI eventsUri, ObjectMapper json, HttpClient http,
                                      Duration connectTimeout) {
        return new EventSubscription(null, false, true,
                (onFrame, onClose, onError) ->
                        new WebSocketTransport(eventsUri, json, http, connectTimeout,
                                onFrame, onClose, onError),
                ReconnectPolicy.defaults());
    }

    /**
     * Opens a project subscription over an arbitrary transport with an explicit reconnect policy.
     *
     * @param projectId the project id (sent in every frame)
     * @param factory   the transport factory
     * @param policy    the reconnect/backoff policy
     */
    EventSubscription(String projectId, EventTransport.Factory factory, ReconnectPolicy policy) {
        this(projectId, false, false, factory, policy);
    }

    /**
     * Opens a subscription over an arbitrary transport with an explicit reconnect policy.
     *
     * @param projectId the project id sent in every frame — {@code null} for the library and
     *                  projects channels
     * @param library   whether to subscribe to the unscoped library channel
     * @param projects  whether to subscribe to the unscoped cross-project channel
     *                  (no {@code since_revision}, no resync on reconnect)
     */
    private EventSubscription(@Nullable String projectId, boolean library, boolean projects,
                              EventTransport.Factory factory, ReconnectPolicy policy) {
        this.projectId = projectId;
        this.library = library;
        this.projects = projects;
        this.factory = factory;
        this.policy = policy;
        // Opening the stream in the constructor means a failed first dial throws to the caller;
        // only later drops are retried.
        this.transport = connect(false);
    }

    /**
     * Opens the transport and sends {@code subscribe}. On a reconnect of a project stream it also
     * sends {@code resync} from {@link #lastRevision}.
     */
    private EventTransport connect(boolean resync) {
        EventTransport t = factory.open(this::onFrame, this::onClose, this::onError);
        t.send(control("subscribe"));
        // Only a project stream resyncs; the library and projects channels have no single revision
        // to resume from.
        if (resync && !library && !projects) {
            Map<String, Object> frame = control("resync");
            frame.put("since_revision", lastRevision);
            t.send(frame);
        }
        return t;
    }

    /** Builds an outbound control frame for this subscription's scope: a channel or a project id. */
    private Map<String, Object> control(String type) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", type);
        // The channel checks come before the project id, so the library and projects flags win
        // over any id.
        if (library) {
            frame.put("channel", "library");
        } else if (projects) {
            frame.put("channel", "projects");
        } else {
            frame.put("project_id", projectId);
        }
        return frame;
    }

    /**
     * Handles an inbound frame on the I/O thread. Decodes it via {@code EventDecoder}, stamps the
     * revision, and enqueues the event. A subscribe ack completes the {@link #reconnectAck} future the
     * reconnect worker awaits. Frames that decode to {@code null} are ignored.
     */
    private void onFrame(JsonNode frame) {
        Event event = EventDecoder.decode(frame);
        if (event == null) {
            return;
        }
        // The revision is recorded before the frame is queued, so a consumer that sees the frame
        // never reads an older watermark.
        trackRevision(event);
        enqueue(new StreamItem.Frame(event));
        // A reconnect's subscribe is confirmed by its ack; complete the waiting reconnect future so
        // the worker marks the link live.
        CompletableFuture<Boolean> pending = reconnectAck;
        // The reconnect is confirmed only by a subscribe ack; other frames that arrive during the
        // handshake are queued but do not complete it.
        if (pending != null && event instanceof Ack ack && "subscribe".equals(ack.forAction())) {
            pending.complete(true);
        }
    }

    /** Stamps the revision from a project event or an ack carrying one. */
    private void trackRevision(Event event) {
        if (event instanceof ProjectEvent pe) {
            bumpRevision(pe.revision());
        } else if (event instanceof Ack ack && ack.revision() != null) {
            bumpRevision(ack.revision());
        }
    }

    /** Advances {@link #lastRevision} monotonically (never backwards). Synchronized so concurrent
     *  writers cannot compare against stale state and regress the watermark. */
    private synchronized void bumpRevision(long revision) {
        // Only a larger revision is stored, so replayed or out-of-order events never move the
        // watermark back.
        if (revision > lastRevision) {
            lastRevision = revision;
        }
    }

    /**
     * Handles a close on the I/O thread. Ignored after our own close, while a reconnect is in flight
     * (failing a pending attempt first); a normal close terminates; any other close triggers a reconnect.
     */
    private void onClose(int code, String reason) {
        if (userClosed.get()) {
            return; // our own close() — already terminated
        }
        // This has to run before the reconnecting check: a pending attempt is failed so the worker
        // retries instead of waiting out the ack timeout.
        if (failPendingAttempt()) {
            return; // the new socket died before its subscribe was acked
        }
        if (reconnecting.get()) {
            return; // a close during a reconnect in progress — not a new drop
        }
        // 1000 is the WebSocket normal-closure code; it ends the stream without a reconnect.
        if (code == 1000) {
            emitTerminal(code, reason); // a normal close we didn't initiate still ends the stream
            return;
        }
        startReconnect();
    }

    /** Handles a transport error on the I/O thread — treated as a drop unless already closing or reconnecting. */
    private void onError(Throwable error) {
        if (userClosed.get() || failPendingAttempt() || reconnecting.get()) {
            return; // intentional close, a failed reconnect attempt, or a reconnect in progress
        }
        LOG.debug("event stream errored, reconnecting: {}", String.valueOf(error.getMessage()));
        startReconnect();
    }

    /**
     * Completes a reconnect attempt's handshake future as a failure, if one is pending, waking the
     * worker to retry. Returns whether an attempt was in flight.
     */
    private boolean failPendingAttempt() {
        CompletableFuture<Boolean> pending = reconnectAck;
        if (pending == null) {
            return false;
        }
        pending.complete(false);
        return true;
    }

    /** Kicks off a reconnect on its own virtual thread, at most one at a time. */
    private void startReconnect() {
        // The compare-and-set lets only one drop signal start a loop; overlapping closes and
        // errors are absorbed.
        if (!reconnecting.compareAndSet(false, true)) {
            return;
        }
        Thread.ofVirtual().name("lanrazo-ws-reconnect").start(this::runReconnect);
    }

    /** Reconnect loop: backoff, re-dial + re-subscribe, and wait for the ack — until success or close. */
    private void runReconnect() {
        int attempt = 0;
        while (!userClosed.get()) {
            try {
                // The backoff comes before even the first attempt, so a reconnect never redials
                // immediately after a drop.
                Thread.sleep(policy.backoffMillis().applyAsInt(attempt));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt the flag must be cleared, or later drops could never start a new
                // loop.
                reconnecting.set(false);
                return;
            }
            if (tryReconnectOnce()) {
                return; // connected, and `reconnecting` is cleared inside on success/close
            }
            attempt++;
        }
        reconnecting.set(false);
    }

    /**
     * One reconnect attempt: dial + re-subscribe (+ resync), then wait for the ack with a bounded timeout.
     * Returns {@code true} once connected (so the loop stops); {@code false} on a failed or unacked
     * attempt — the caller backs off and retries.
     */
    private boolean tryReconnectOnce() {
        CompletableFuture<Boolean> ack = new CompletableFuture<>();
        // The future is published before connect, so an ack or failure arriving on the I/O thread
        // during the dial can complete it.
        reconnectAck = ack;
        EventTransport candidate = null;
        try {
            candidate = connect(true);
            if (!awaitAck(ack)) {
                reconnectAck = null;
                closeQuietly(candidate);
                return false;
            }
            reconnectAck = null;
            // A close() that raced the handshake wins; the new socket is dropped and not
            // installed.
            if (userClosed.get()) { // the app closed while we were handshaking
                closeQuietly(candidate);
                reconnecting.set(false);
                return true;
            }
            // The new transport is installed before the flag is cleared, so a resync that passes
            // the reconnecting check sends on the new socket.
            transport = candidate;
            reconnecting.set(false);
            // The Reconnected marker carries the resume revision and follows any frames already
            // queued during the handshake.
            enqueue(new StreamItem.Reconnected(lastRevision));
            return true;
        } catch (RuntimeException e) {
            reconnectAck = null;
            closeQuietly(candidate);
            return false;
        } finally {
            // Always cleared so later closes and errors are not mistaken for a failed handshake.
            reconnectAck = null;
        }
    }

    /** Waits for the subscribe ack, bounded by the policy; {@code false} on timeout, failure, or interrupt. */
    private boolean awaitAck(CompletableFuture<Boolean> ack) {
        try {
            // Only a true result counts as success; a false from failPendingAttempt or a timeout
            // both mean retry.
            return Boolean.TRUE.equals(ack.get(policy.ackTimeoutMillis(), TimeUnit.MILLISECONDS));
        } catch (TimeoutException | ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void closeQuietly(@Nullable EventTransport t) {
        if (t != null) {
            try {
                t.close();
            } catch (RuntimeException ignored) {
                // best-effort
            }
        }
    }

    private void enqueue(StreamItem item) {
        if (!queue.offer(item)) {
            // Unreachable for an unbounded LinkedBlockingQueue; surfaced loudly if it ever changes.
            throw new IllegalStateException("stream queue rejected an item");
        }
    }

    /** Emits the one-shot terminal {@link StreamItem.Closed}. Shared by {@link #close()} and a server-initiated normal close. */
    private void emitTerminal(int code, String reason) {
        // Only the first of close() and a server normal close queues Closed; later calls do
        // nothing.
        if (terminal.compareAndSet(false, true)) {
            enqueue(new StreamItem.Closed(code, reason));
        }
    }

    /** Returns the item queue the owner drains. */
    BlockingQueue<StreamItem> queue() {
        return queue;
    }

    /**
     * Sends a {@code resync} request for every event after {@code sinceRevision}; the replayed events
     * arrive on {@link #queue()}. Does nothing once closed or while reconnecting.
     */
    void resync(long sinceRevision) {
        // While reconnecting, the transport field may still be the dead socket, so the request is
        // dropped; the reconnect sends its own resync.
        if (userClosed.get() || reconnecting.get()) {
            return;
        }
        Map<String, Object> frame = control("resync");
        frame.put("since_revision", sinceRevision);
        transport.send(frame);
    }

    /** Whether {@link #close()} has run. */
    boolean closed() {
        return userClosed.get();
    }

    /**
     * Sends {@code unsubscribe}, closes the live transport, and terminates the queue. Idempotent; halts
     * any reconnect loop.
     */
    @Override
    public void close() {
        // The compare-and-set makes close idempotent, and setting userClosed first makes the I/O
        // callbacks and the reconnect loop stand down.
        if (!userClosed.compareAndSet(false, true)) {
            return;
        }
        // try-with-resources closes the transport even if the unsubscribe send throws, and finally
        // still emits the terminal item.
        try (EventTransport t = transport) {
            t.send(control("unsubscribe"));
        } finally {
            emitTerminal(1000, "client closed");
        }
    }
}
