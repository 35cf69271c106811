/*
 * Keeps a live, immutable map of open project summaries keyed by id and passes each change to
 * listeners. attach subscribes to the projects stream and seeds the map from a list call, and the
 * constructor then starts two virtual threads. The drainer takes stream items and turns created,
 * renamed and closed frames, or a reconnect, into a new map plus a Dispatch record. The notifier
 * takes those records and calls each listener, the specific callback first and onProjectsChanged
 * last. Readers see the map through a volatile field that is replaced whole on each change, and
 * close stops the subscription and both threads.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectSummaryDto;
import ca.lanrazo.api.event.Event;
import ca.lanrazo.api.event.ProjectsEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subscription-backed replica of the projects this process has open.
 *
 * <p>One frame-applier drains the projects-stream queue, reduces
 * {@code project.created}/{@code renamed}/{@code closed} onto a cached
 * roster, and queues the resulting update; a second virtual thread alone
 * drains that queue onto the listeners, so a slow listener never holds up
 * the feed. A reconnect triggers a re-seed from the project list.
 *
 * <p>{@link #attach} seeds from the list, then the feed and cache are live.
 * {@link #close} shuts the feed and both workers down.
 */
public final class OpenProjects implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(OpenProjects.class);

    private final LanraZoClient client;
    private final ObjectMapper json;
    private final EventSubscription subscription;
    private final Thread drainer;
    private final Thread notifier;
    /**
     * Copy-on-write, so each loop runs over a snapshot. A listener added or removed during a
     * notification takes effect from the next traversal, and a listener added twice is called
     * twice.
     */
    private final List<OpenProjectsListener> listeners = new CopyOnWriteArrayList<>();

    /** A fully-computed notification waiting for the notifier thread. */
    private record Dispatch(
            String kind,
            @Nullable ProjectSummaryDto summary,
            @Nullable String closedId,
            List<ProjectSummaryDto> snapshot) {
    }

    /**
     * Unbounded, so the drainer never blocks on a slow listener. Records wait here until the
     * notifier takes them.
     */
    private final BlockingQueue<Dispatch> dispatchQueue = new LinkedBlockingQueue<>();

    /**
     * Always an immutable Map.copyOf result, replaced whole on each change, so openProjects and
     * project read it without locking and see either the old roster or the new one.
     */
    private volatile Map<String, ProjectSummaryDto> state;
    /**
     * Makes close return at once on a second call.
     */
    private volatile boolean closed;

    /** Subscribes first, then seeds from the project list, so no event is
     * missed in between. */
    static OpenProjects attach(LanraZoClient client) {
        EventSubscription subscription = client.subscribeProjects();
        Map<String, ProjectSummaryDto> seed;
        try {
            seed = index(client.projects().list());
        } catch (RuntimeException e) {
            // Closes the subscription just opened, so a failed listing leaves no stream open, then
            // rethrows.
            subscription.close();
            throw e;
        }
        // Frames that arrive before the drainer starts wait in the subscription queue and are then
        // applied on top of the seed, so an event already reflected in the list is simply applied
        // again.
        return new OpenProjects(client, seed, subscription);
    }

    OpenProjects(LanraZoClient client, Map<String, ProjectSummaryDto> initialState,
                 EventSubscription subscription) {
        this.client = client;
        this.json = client.json();
        // Map.copyOf throws NullPointerException on a null id or summary, so the seed must contain
        // neither.
        this.state = Map.copyOf(initialState);
        this.subscription = subscription;
        // The dispatch queue is already built by its field initializer, so the notifier can block
        // on it at once before the drainer starts feeding it.
        this.notifier = Thread.ofVirtual().name("lanrazo-projects-notify").start(this::notifyLoop);
        this.drainer = Thread.ofVirtual().name("lanrazo-projects-replica").start(this::drain);
    }

    private static Map<String, ProjectSummaryDto> index(List<ProjectSummaryDto> open) {
        Map<String, ProjectSummaryDto> map = new LinkedHashMap<>();
        for (ProjectSummaryDto s : open) {
            // A repeated id keeps the last summary: two listed entries with the same id leave only
            // the second in the map.
            map.put(s.id(), s);
        }
        return map;
    }

    public void addListener(OpenProjectsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OpenProjectsListener listener) {
        listeners.remove(listener);
    }

    // ── frame applier ─────────────────────────────────────────────────────

    private void drain() {
        try {
            while (true) {
                // Frames, reconnects and the closing marker are handled strictly in arrival order,
                // and applyFrame and reseed, the only writers of state after construction, run
                // only on this thread.
                StreamItem item = subscription.queue().take();
                if (item instanceof StreamItem.Frame f) {
                    applyFrame(f.event());
                } else if (item instanceof StreamItem.Reconnected) {
                    reseed();
                } else if (item instanceof StreamItem.Closed) {
                    // The stream has ended; the notifier keeps running until close interrupts it.
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Reached when close interrupts the blocking take; the interrupt flag is restored and
            // the loop ends.
            Thread.currentThread().interrupt();
        }
    }

    private void applyFrame(Event ev) {
        if (!(ev instanceof ProjectsEvent pe)) {
            // Events of any other class on this queue are skipped without a notification.
            return;
        }
        JsonNode d = pe.data();
        switch (pe.type()) {
            case "project.created", "project.renamed" -> {
                // Created and renamed share one path: the project object in the payload adds or
                // replaces the entry under its id, so a created event for a known id acts as an
                // update.
                ProjectSummaryDto summary = json.convertValue(d.get("project"), ProjectSummaryDto.class);
                List<ProjectSummaryDto> snapshot;
                // The copy, swap and snapshot happen under one lock, so the queued snapshot is
                // exactly the map just published.
                synchronized (this) {
                    Map<String, ProjectSummaryDto> next = new LinkedHashMap<>(state);
                    next.put(summary.id(), summary);
                    state = Map.copyOf(next);
                    snapshot = List.copyOf(state.values());
                }
                dispatchQueue.add(new Dispatch(pe.type(), summary, null, snapshot));
            }
            case "project.closed" -> {
                String id = d.path("project_id").asText();
                List<ProjectSummaryDto> snapshot;
                synchronized (this) {
                    // Closing an id that is not in the roster, such as a repeated close, changes
                    // nothing and notifies no one.
                    if (!state.containsKey(id)) {
                        return;
                    }
                    Map<String, ProjectSummaryDto> next = new LinkedHashMap<>(state);
                    next.remove(id);
                    state = Map.copyOf(next);
                    snapshot = List.copyOf(state.values());
                }
                dispatchQueue.add(new Dispatch(pe.type(), null, id, snapshot));
            }
            default -> {
                // Unknown projects.* types are ignored.
            }
        }
    }

    private void reseed() {
        Map<String, ProjectSummaryDto> fresh;
        try {
            fresh = index(client.projects().list());
        } catch (RuntimeException e) {
            // On failure the previous roster stays, and listeners get nothing for this reconnect.
            LOG.warn("open-projects reseed after reconnect failed", e);
            return;
        }
        List<ProjectSummaryDto> snapshot;
        synchronized (this) {
            // The whole roster is replaced, so projects that vanished while disconnected drop out
            // without separate closed callbacks.
            state = Map.copyOf(fresh);
            snapshot = List.copyOf(state.values());
        }
        // The reseed kind matches no case in dispatch, so listeners get only onProjectsChanged for
        // it.
        dispatchQueue.add(new Dispatch("reseed", null, null, snapshot));
    }

    private void notifyLoop() {
        try {
            while (true) {
                // Listener calls happen only here, one record at a time, in the order the drainer
                // queued them.
                dispatch(dispatchQueue.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void dispatch(Dispatch d) {
        switch (d.kind()) {
            case "project.created" -> each(l -> l.onProjectCreated(d.summary()));
            case "project.renamed" -> each(l -> l.onProjectRenamed(d.summary()));
            case "project.closed" -> each(l -> l.onProjectClosed(d.closedId()));
            default -> { /* reseed */ }
        }
        // Runs after the specific callback for every record, reseeds included.
        each(l -> l.onProjectsChanged(d.snapshot()));
    }

    private void each(Consumer<OpenProjectsListener> action) {
        for (OpenProjectsListener listener : listeners) {
            try {
                // A RuntimeException from one listener is logged, and the remaining listeners
                // still run.
                action.accept(listener);
            } catch (RuntimeException e) {
                LOG.warn("open-projects listener threw", e);
            }
        }
    }

    // ── views ────────────────────────────────────────────────────────────

    /** The last listed roster, updated live since. */
    public List<ProjectSummaryDto> openProjects() {
        // Copies the values of whatever map is current at the moment of the read.
        return List.copyOf(state.values());
    }

    public Optional<ProjectSummaryDto> project(String projectId) {
        // Empty when the id is not in the current roster.
        return Optional.ofNullable(state.get(projectId));
    }

    // ── lifecycle ─────────────────────────────────────────────────────────

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The subscription closes first, then interrupting both threads wakes any blocking take.
        // The notifier exits without delivering records still queued.
        subscription.close();
        drainer.interrupt();
        notifier.interrupt();
    }
}
