package ca.lanrazo.tenon.client;

import ca.lanrazo.tenon.api.event.DesignClosedEvent;
import ca.lanrazo.tenon.api.event.DesignProgressEvent;
import ca.lanrazo.tenon.api.event.DesignUpdatedEvent;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live subscription to a design's event stream. Each frame is decoded with the shared
 * {@link ObjectMapper} and dispatched by {@code type} to the {@link DesignListener}.
 *
 * <p>Decoded events are handed through a queue to a single listener-dispatch virtual thread, so a
 * slow or throwing listener can't stall frame reception — the receiving side only enqueues.</p>
 *
 * <p>When the stream closes or errors, a reconnect loop with backoff runs on a virtual thread.
 * Only {@link #close()}, or a delivered {@code design-closed} event, stops it for good.</p>
 */
public final class DesignSubscription implements AutoCloseable {

    /**
     * Used only for debug and warn logging; listener failures are logged, never rethrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DesignSubscription.class);

    /** Sentinel enqueued by {@link #close()} to wake-and-stop the dispatcher. */
    private static final Object POISON = new Object();

    private final ObjectMapper json;
    private final DesignListener listener;
    private final EventTransport.Factory factory;
    private final ReconnectPolicy policy;

    /** Decoded events awaiting delivery; drained by the {@code tenon-ws-dispatch} virtual thread. */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    /** The live transport for the CURRENT connection; swapped by the (serial) reconnect loop. */
    private final AtomicReference<EventTransport> transport = new AtomicReference<>();

    /** User-close latch: set by {@link #close()} / listener-self-close; stops reconnects. */
    private final AtomicBoolean userClosed = new AtomicBoolean();

    /** Ensures only one reconnect loop runs at a time. */
    private final AtomicBoolean reconnecting = new AtomicBoolean();

    /** Production wiring: the events stream over a {@link WebSocketTransport}. */
    DesignSubscription(
            URI eventsUri,
            ObjectMapper json,
            HttpClient http,
            Duration connectTimeout,
            DesignListener listener) {
        // Production wiring: every reconnect opens a new WebSocketTransport with the same URI,
        // timeout and callbacks.
        this(
                json,
                listener,
                (onFrame, onClose, onError) ->
                        new WebSocketTransport(
                                eventsUri, json, http, connectTimeout, onFrame, onClose, onError),
                ReconnectPolicy.defaults());
    }

    /** Seam constructor (tests inject a fake {@link EventTransport.Factory} and a no-wait policy). */
    DesignSubscription(
            ObjectMapper json,
            DesignListener listener,
            EventTransport.Factory factory,
            ReconnectPolicy policy) {
        // Fields are set before the dispatcher starts and before the first open, so callbacks
        // never see them unset.
        this.json = json;
        this.listener = listener;
        this.factory = factory;
        this.policy = policy;

        // Listener-dispatch virtual thread: serially drains `queue` and invokes the listener, so a
        // slow/throwing listener never blocks frame reception (which only enqueues).
        Thread.ofVirtual().name("tenon-ws-dispatch").start(this::runDispatch);

        // If the first open throws, the dispatcher thread already exists; the poison entry stops
        // it so it does not leak.
        try {
            // Initial connect; on failure stop the dispatcher and rethrow.
            this.transport.set(factory.open(this::onFrame, this::onClose, this::onError));
        } catch (RuntimeException e) {
            // Latching closed first means any close or error callback fired during the failed open
            // will not start a reconnect.
            userClosed.set(true);
            queue.add(POISON);
            throw e;
        }
    }

    // --- inbound: parse on the receiving thread, enqueue, dispatch off it ------------------------

    private void onFrame(JsonNode frame) {
        Object event;
        // A missing or non-text "type" reads as "" and falls to default, so the frame is dropped.
        switch (frame.path("type").asText("")) {
            case DesignUpdatedEvent.TYPE -> event = decode(frame, DesignUpdatedEvent.class);
            case DesignProgressEvent.TYPE -> event = decode(frame, DesignProgressEvent.class);
            case DesignClosedEvent.TYPE -> event = decode(frame, DesignClosedEvent.class);
            default -> event = null; // unknown event type: ignore
        }
        // Malformed or unknown frames are never enqueued, so the dispatcher only ever sees decoded
        // events or POISON.
        if (event != null) {
            queue.add(event);
        }
    }

    /** Decode one frame, or {@code null} if it's malformed (a bad frame must not kill the stream). */
    private <T> T decode(JsonNode frame, Class<T> type) {
        // The frame tree is decoded again into the record; the "type" field fills the record's
        // type component.
        try {
            return json.treeToValue(frame, type);
        } catch (JacksonException e) {
            LOG.debug("dropping undecodable {} frame: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /** Drains decoded events and delivers them on this single virtual thread. */
    private void runDispatch() {
        // Runs until POISON, design-closed or an interrupt; events are delivered strictly in order
        // of arrival.
        while (true) {
            try {
                Object item = queue.take();
                // Events added after POISON are never delivered.
                if (item == POISON) {
                    return;
                }
                deliver(item);
                // design-closed goes to the listener before the close, so onDesignClosed always
                // runs while the transport is still open.
                if (item instanceof DesignClosedEvent) {
                    // design-closed delivered: permanently close (no reconnect) on this thread.
                    selfClose();
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Hand one decoded event to the listener, logging anything it throws. */
    private void deliver(Object item) {
        // Only RuntimeException is caught; an Error from the listener ends the dispatcher thread.
        try {
            if (item instanceof DesignUpdatedEvent updated) {
                listener.onDesignUpdated(updated);
            } else if (item instanceof DesignProgressEvent progress) {
                listener.onDesignProgress(progress);
            } else if (item instanceof DesignClosedEvent closed) {
                listener.onDesignClosed(closed);
            }
        } catch (RuntimeException e) {
            LOG.warn("design listener threw; skipping", e);
        }
    }

    // --- self-healing: close + (re)connect with backoff ------------------------------------------

    private void onClose(int statusCode, String reason) {
        // The same path serves a normal close and an error, so a server-side close also reconnects
        // unless the subscription is closed.
        LOG.debug("event stream closed ({} {}), reconnecting", statusCode, reason);
        reconnectUnlessClosed();
    }

    private void onError(Throwable error) {
        LOG.debug("event stream errored, reconnecting: {}", String.valueOf(error.getMessage()));
        reconnectUnlessClosed();
    }

    /**
     * Close and error may both fire for one failure; the reconnecting flag makes sure only one
     * loop starts.
     */
    private void reconnectUnlessClosed() {
        if (userClosed.get()) {
            return; // explicit close: final — no reconnect after close().
        }
        if (!reconnecting.compareAndSet(false, true)) {
            return; // a reconnect loop is already running.
        }
        Thread.ofVirtual().name("tenon-ws-reconnect").start(this::runReconnect);
    }

    /** Backoff reconnect loop (runs on a virtual thread). */
    private void runReconnect() {
        // attempt counts failures only, so the first retry waits backoff(0), 200 ms by default.
        int attempt = 0;
        while (!userClosed.get()) {
            // Sleeps before every attempt, including the first, so a flapping server is not
            // hammered.
            if (!sleep(policy.backoffMillis().applyAsInt(attempt))) {
                reconnecting.set(false);
                return; // interrupted: release the latch and stop.
            }
            EventTransport next = null;
            try {
                next = factory.open(this::onFrame, this::onClose, this::onError);
                // close() may have run during the blocking open; its transport.get() saw the old
                // transport, so the new one is closed here.
                if (userClosed.get()) {
                    // close() raced us after the connect: discard the new transport and stop the loop.
                    closeQuietly(next);
                    break;
                }
                // transport is set before the flag is released, so close() and a later reconnect
                // see the live connection.
                transport.set(next);
                reconnecting.set(false);
                return; // reconnected: the current transport is live once more.
            } catch (RuntimeException e) {
                // open threw, so next is normally still null; closeQuietly tolerates that.
                closeQuietly(next);
                attempt++;
                // fall through: back off (capped inside the policy) and retry.
            }
        }
        // Reached only when closed, so the flag is released without starting another loop.
        reconnecting.set(false);
    }

    /** Sleep {@code millis}; returns {@code false} if interrupted (caller should stop). */
    private boolean sleep(int millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Idempotently mark the subscription closed and close the current transport. */
    private void selfClose() {
        // Unlike close(), this enqueues no POISON, because the dispatcher calling it returns on
        // its own.
        if (userClosed.compareAndSet(false, true)) {
            closeQuietly(transport.get());
        }
    }

    /**
     * Permanently end the subscription: no auto-reconnect follows. Events already queued are still
     * delivered before the dispatch thread stops; the dispatch thread is not joined.
     */
    @Override
    public void close() {
        // Only the first call does anything; later calls return at once.
        if (!userClosed.compareAndSet(false, true)) {
            return;
        }
        closeQuietly(transport.get());
        // POISON goes in behind the events already queued, so those are still delivered first.
        queue.add(POISON);
    }

    /** Best-effort close: swallow failures and tolerate a {@code null} transport. */
    private static void closeQuietly(EventTransport t) {
        // transport can be null if close runs before the first open has set it.
        if (t == null) {
            return;
        }
        try {
            t.close();
        } catch (RuntimeException ignore) {
            // already failing/closing; nothing actionable.
        }
    }
}
