package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.event.LibraryEvent;
import ca.lanrazo.client.error.ReplicaSyncTimeoutException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's local mirror: one drain thread folds the library channel's events onto an immutable
 * {@link LibraryState}, numbering each applied event so a writer can wait for the event its own write
 * caused ({@link #awaitEvent}). A reconnect reseeds from the REST lists.
 */
final class LibraryReplica {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryReplica.class);

    /** What an applied event was, kept so awaitEvent can match writes to their events. */
    private record Applied(String kind, String action, String id, @Nullable Object item) {
    }

    private final LanraZoClient client;
    private final ObjectMapper json;
    private final EventSubscription subscription;
    /**
     * Null means awaitEvent waits with no bound.
     */
    @Nullable private final Duration awaitTimeout;
    private final List<LibraryListener> listeners = new CopyOnWriteArrayList<>();
    private final Thread drainer;

    /** Guarded by this; every applied event, in order. */
    private final List<Applied> applied = new ArrayList<>();
    /**
     * Volatile so that readers on other threads see each swapped snapshot without taking the lock.
     */
    private volatile LibraryState state;
    private volatile boolean closed;

    LibraryReplica(LanraZoClient client, LibraryState seed, EventSubscription subscription) {
        this.client = client;
        this.json = client.json();
        this.subscription = subscription;
        this.awaitTimeout = client.config().replicaAwaitTimeout();
        this.state = seed;
        // Started last, once every field is set, because drain reads subscription and state
        // straight away.
        this.drainer = Thread.ofVirtual().name("lanrazo-library-replica").start(this::drain);
    }

    /** Reads the whole library over REST. */
    static LibraryState readAll(LanraZoClient client) {
        LibraryClient lib = client.libraryClient();
        return new LibraryState(lib.listMachines(), lib.listTools(), lib.listMaterials(), lib.listToolPresets());
    }

    LibraryState state() {
        return state;
    }

    void addListener(LibraryListener listener) {
        listeners.add(listener);
    }

    void removeListener(LibraryListener listener) {
        listeners.remove(listener);
    }

    /** The number of events applied so far; pass it to {@link #awaitEvent} before a write. */
    synchronized long currentSeq() {
        return applied.size();
    }

    /**
     * Waits for the first event after {@code afterSeq} of this kind and action (and id, when given),
     * and returns its item (null for a delete).
     *
     * @throws ReplicaSyncTimeoutException when it does not arrive within the replica-await timeout
     */
    @Nullable
    synchronized Object awaitEvent(long afterSeq, String kind, String action, @Nullable String id) {
        // An absolute nanoTime deadline; the 0 placeholder is never read when there is no timeout.
        long deadline = awaitTimeout == null ? 0 : System.nanoTime() + awaitTimeout.toNanos();
        for (;;) {
            // Rescans from afterSeq on every wake, so an event applied before this call but after
            // afterSeq still matches. The int cast assumes fewer than 2^31 events.
            for (int i = (int) afterSeq; i < applied.size(); i++) {
                Applied a = applied.get(i);
                // A null id matches any item of this kind and action.
                if (a.kind().equals(kind) && a.action().equals(action) && (id == null || id.equals(a.id()))) {
                    return a.item();
                }
            }
            // With no await timeout the wait is unbounded (wait(0)); otherwise at least 1 ms.
            long remainingMs = awaitTimeout == null ? 0 : Math.max(1, (deadline - System.nanoTime()) / 1_000_000);
            // A close also ends the wait, and it surfaces as the same timeout exception.
            if (closed || (awaitTimeout != null && deadline - System.nanoTime() <= 0)) {
                throw new ReplicaSyncTimeoutException("library." + kind + "." + action
                        + (id == null ? "" : " for " + id) + " did not arrive within " + awaitTimeout);
            }
            try {
                // wait releases the lock so that apply can add events and notify.
                wait(remainingMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ReplicaSyncTimeoutException("interrupted awaiting library." + kind + "." + action, e);
            }
        }
    }

    void close() {
        // Set before the notify so that woken waiters see it and throw instead of waiting again.
        closed = true;
        subscription.close();
        // The interrupt unblocks take() when no Closed item is queued yet.
        drainer.interrupt();
        synchronized (this) {
            notifyAll();
        }
    }

    private void drain() {
        try {
            for (;;) {
                StreamItem item = subscription.queue().take();
                if (item instanceof StreamItem.Frame f && f.event() instanceof LibraryEvent e) {
                    apply(e);
                } else if (item instanceof StreamItem.Reconnected) {
                    reseed();
                } else if (item instanceof StreamItem.Closed) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Folds {@code library.<kind>.<action>}; kinds are machine, tool, material and tool_preset. */
    private void apply(LibraryEvent e) {
        // Splits at the last dot: library.tool_preset.updated gives kind tool_preset and action
        // updated.
        String rest = e.type().substring("library.".length());
        int dot = rest.lastIndexOf('.');
        // A type with no action part is ignored.
        if (dot < 0) {
            return;
        }
        String kind = rest.substring(0, dot);
        String action = rest.substring(dot + 1);
        JsonNode data = e.data();
        LibraryState s = state;
        LibraryState next;
        Object item = null;
        String id;
        switch (kind) {
            case "machine" -> {
                // A delete carries only the id under machine_id. Every other action carries the
                // whole item under the kind's key.
                MachineDto m = "deleted".equals(action) ? null : json.convertValue(data.get(kind), MachineDto.class);
                id = m == null ? data.path("machine_id").asText() : m.id();
                item = m;
                next = new LibraryState(fold(s.machines(), id, m, MachineDto::id), s.tools(), s.materials(), s.toolPresets());
            }
            case "tool" -> {
                ToolDto t = "deleted".equals(action) ? null : json.convertValue(data.get(kind), ToolDto.class);
                id = t == null ? data.path("tool_id").asText() : t.id();
                item = t;
                next = new LibraryState(s.machines(), fold(s.tools(), id, t, ToolDto::id), s.materials(), s.toolPresets());
            }
            case "material" -> {
                MaterialDto m = "deleted".equals(action) ? null : json.convertValue(data.get(kind), MaterialDto.class);
                id = m == null ? data.path("material_id").asText() : m.id();
                item = m;
                next = new LibraryState(s.machines(), s.tools(), fold(s.materials(), id, m, MaterialDto::id), s.toolPresets());
            }
            case "tool_preset" -> {
                ToolPresetDto p = "deleted".equals(action) ? null : json.convertValue(data.get(kind), ToolPresetDto.class);
                id = p == null ? data.path("tool_preset_id").asText() : p.id();
                item = p;
                next = new LibraryState(s.machines(), s.tools(), s.materials(), fold(s.toolPresets(), id, p, ToolPresetDto::id));
            }
            // Unknown kinds are not recorded, so currentSeq does not move for them.
            default -> {
                return;
            }
        }
        // State and log change together under the lock, so a waiter that finds the event also sees
        // the state that goes with it.
        synchronized (this) {
            state = next;
            applied.add(new Applied(kind, action, id, item));
            notifyAll();
        }
        // Listeners run outside the lock, so a slow one does not block awaitEvent, but it does
        // delay the next event.
        notifyListeners(e.type(), next);
    }

    /** Replaces the item with this id (appending a new one), or removes it when {@code item} is null. */
    private static <T> List<T> fold(List<T> items, String id, @Nullable T item, Function<T, String> idOf) {
        // Keeps order: an update replaces in place, a new id is appended, and a delete drops every
        // match.
        List<T> out = new ArrayList<>(items.size() + 1);
        boolean replaced = false;
        for (T t : items) {
            if (Objects.equals(idOf.apply(t), id)) {
                if (item != null) {
                    out.add(item);
                }
                replaced = true;
            } else {
                out.add(t);
            }
        }
        if (!replaced && item != null) {
            out.add(item);
        }
        return out;
    }

    /**
     * A reseed is not added to applied, so awaitEvent never matches it. If the REST read fails,
     * the old state stays and later events fold onto it.
     */
    private void reseed() {
        LibraryState fresh;
        try {
            fresh = readAll(client);
        } catch (RuntimeException e) {
            LOG.warn("library reseed after reconnect failed", e);
            return;
        }
        state = fresh;
        notifyListeners("reseed", fresh);
    }

    private void notifyListeners(String type, LibraryState s) {
        for (LibraryListener l : listeners) {
            // A failing listener is logged and skipped so that the drain thread and the other
            // listeners carry on.
            try {
                l.onLibraryChanged(type, s);
            } catch (RuntimeException ex) {
                LOG.warn("library listener failed", ex);
            }
        }
    }
}
