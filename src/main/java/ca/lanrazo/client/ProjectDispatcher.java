package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.event.JobEvent;
import ca.lanrazo.api.event.ProjectEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

/**
 * Dispatcher that turns queued project events into {@link ProjectListener} callbacks on one virtual thread.
 *
 * <p>A state dispatch carries the {@code (state, event)} pair captured at enqueue time, and {@link ProjectCallbacks} builds keyed
 * callbacks from that pair. A state-bearing dispatch marks a coarse {@code onStateChanged} as due; it is delivered with the latest
 * snapshot once the next queued dispatch is no longer state-bearing. Job events are delivered as they are dequeued and do not hold
 * back the coarse update.
 */
final class ProjectDispatcher {

    /** A single unit of dispatched work: a state event with its state, a reconcile signal, a job event, or shutdown. */
    private sealed interface Dispatch permits StateDispatch, ReconcileDispatch, JobDispatch, Shutdown {}

    /** A state event together with the state snapshot that belongs to it. */
    private record StateDispatch(ProjectStateDto state, ProjectEvent event) implements Dispatch {}

    /** Reconcile: {@code state} is the reconstructed snapshot. */
    private record ReconcileDispatch(ProjectStateDto state) implements Dispatch {}

    /** Toolpath-job transition: carries its own {@code job} in the event payload; triggers no coarse {@code onStateChanged}. */
    private record JobDispatch(JobEvent event) implements Dispatch {}

    private record Shutdown() implements Dispatch {}

    private static final Shutdown SHUTDOWN = new Shutdown();

    /** Keyed-callback and listener routing. */
    private final ProjectCallbacks callbacks;
    /**
     * Unbounded, so enqueueing never blocks or rejects, whichever thread calls it.
     */
    private final BlockingQueue<Dispatch> queue = new LinkedBlockingQueue<>();
    private final Thread notifier;

    ProjectDispatcher(LanraZoClient client, String projectId) {
        this.callbacks = new ProjectCallbacks(client, projectId);
        // One thread per project, so callbacks run one at a time in queue order.
        this.notifier = Thread.ofVirtual().name("lanrazo-notify-" + projectId).start(this::notifyLoop);
    }

    void addListener(ProjectListener listener) {
        callbacks.addListener(listener);
    }

    void removeListener(ProjectListener listener) {
        callbacks.removeListener(listener);
    }

    /** Enqueues a state-bearing event with its {@code state} snapshot. */
    void enqueueState(ProjectStateDto state, ProjectEvent event) {
        queue.add(new StateDispatch(state, event));
    }

    /** Enqueues a reconcile signal carrying a reconstructed state. */
    void enqueueReconcile(ProjectStateDto state) {
        queue.add(new ReconcileDispatch(state));
    }

    /** Enqueues a toolpath-job transition (it carries its own {@code job} payload). */
    void enqueueJob(JobEvent event) {
        queue.add(new JobDispatch(event));
    }

    /**
     * Stops the notify thread and waits for it to finish the queued work. When called from the notify thread itself (from inside a
     * callback), it returns without joining, since a thread cannot join itself.
     */
    void shutdown() {
        queue.add(SHUTDOWN);
        // From inside a callback, joining would wait forever. The sentinel is queued and takes
        // effect once the current callback returns.
        if (Thread.currentThread() == notifier) return;
        try {
            notifier.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; shutdown then returns without waiting for the queue to
            // drain.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Coarse-state coalescing window for {@link #notifyLoop}. State-bearing dispatches mark it {@code due} and hold it while further
     * state-bearing dispatches are queued next, so a burst yields a single coarse {@code onStateChanged}. The {@link Shutdown} sentinel
     * flushes a still-due coarse update.
     */
    private static final class Coarse {
        @Nullable
        ProjectStateDto pending; // latest full snapshot awaiting the coarse flush
        boolean due; // a state-bearing event is pending a coarse update
    }

    private void notifyLoop() {
        Coarse c = new Coarse();
        try {
            while (true) {
                // take() blocks while the queue is empty. Anything queued after the shutdown
                // sentinel is never handled.
                if (handleOne(queue.take(), c)) return; // Shutdown flushed and done
                // Coalescing uses peek. Example: three state dispatches queued back to back give
                // three rounds of keyed callbacks but one onStateChanged, with the third snapshot.
                // A job dispatch between the second and third splits this into two coarse updates.
                if (c.due && !nextIsStateBearing()) {
                    deliverCoarse(c.pending);
                    c.due = false;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop without flushing a coarse update that is still due.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handles one dispatch; returns {@code true} on {@link Shutdown}. A state event fires its keyed callbacks, may mark the coarse
     * update {@code due} and replaces the pending snapshot; a reconcile replaces the pending snapshot and marks it due; a job event is
     * delivered directly. A shutdown arriving while a coarse update is {@code due} delivers the latest snapshot first.
     */
    private boolean handleOne(Dispatch d, Coarse c) {
        if (d instanceof StateDispatch sd) {
            // |= keeps an earlier due even when a later event, such as an undo-state change,
            // returns false.
            c.due |= callbacks.granular(sd.state(), sd.event()); // keyed callbacks from the paired snapshot
            // The snapshot is replaced even when no coarse update became due, so the next flush
            // carries the newest state.
            c.pending = sd.state();
        } else if (d instanceof ReconcileDispatch rd) {
            c.pending = rd.state(); // carry the reconstructed full state
            c.due = true;
        } else if (d instanceof JobDispatch jd) {
            callbacks.job(jd.event());
        } else if (d instanceof Shutdown) {
            if (c.due) deliverCoarse(c.pending);
            return true;
        }
        return false;
    }

    /** True when the next queued dispatch is state-bearing and will supersede the pending snapshot. */
    private boolean nextIsStateBearing() {
        Dispatch next = queue.peek();
        // On an empty queue, peek gives null, which counts as not state-bearing and so triggers
        // the flush.
        return next instanceof StateDispatch || next instanceof ReconcileDispatch;
    }

    /** Delivers the consolidated coarse {@code onStateChanged} for {@code snapshot}; a no-op when {@code snapshot} is null. */
    private void deliverCoarse(@Nullable ProjectStateDto snapshot) {
        if (snapshot != null) callbacks.onStateChanged(snapshot);
    }
}
