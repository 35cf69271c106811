package ca.lanrazo.server.api.ws;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.server.api.dto.ProjectStateMapper;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.Revision;
import ca.lanrazo.server.core.RevisionedEvent;

import io.javalin.websocket.WsContext;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the wire {@code project.*} / {@code library.*} / {@code projects.*}
 * frames for domain events and fans them out to the socket's
 * {@link Subscriber}s; also handles progress coalescing and resync replay.
 */
final class EventFanout {

    private static final Logger LOG = LoggerFactory.getLogger(EventFanout.class);

    private EventFanout() {}

    /** Fans a transient (un-logged) event out to one project's subscribers. */
    static void emitTransient(
            EventSocket socket, ProjectRegistry registry, String projectId, Event event) {
        // Stays 0 when the project is not in the registry, so frames for an unknown project still
        // go out with revision 0.
        long revision = 0L;
        ProjectSession session = registry.get(projectId);
        if (session != null) {
            revision = session.currentRevision().value();
        }
        String type = EventEncoder.typeOf(event);
        Map<String, Object> data = EventEncoder.dataOf(event);
        // Use the job's revision_at_start, if available, for job frames
        if (type.startsWith("toolpath.job.")) {
            Long jobRevision = extractJobRevision(data);
            if (jobRevision != null) {
                revision = jobRevision;
            }
        }
        ServerFrame.ProjectEvent frame = new ServerFrame.ProjectEvent(
                type, projectId, revision, Instant.now(), data);
        String json = FrameCodec.encode(frame);

        // For progress events, use coalescing
        if ("toolpath.job.progress".equals(type)) {
            String jobId = extractJobId(data);
            if (jobId != null) {
                for (Subscriber sub : socket.subscribersOf(projectId)) {
                    sub.enqueueProgress(jobId, json);
                }
                // Return prevents the progress frame from being enqueued a second time without
                // coalescing.
                return;
            }
        }

        // All other transient frames
        for (Subscriber sub : socket.subscribersOf(projectId)) {
            sub.enqueue(json);
        }
    }

    @Nullable
    private static Long extractJobRevision(Map<String, Object> data) {
        Object job = data.get("job");
        // Only a JobDto yields a value; any other or absent job entry gives null and the caller
        // keeps the session revision.
        if (job instanceof JobDto j) {
            return j.revisionAtStart();
        }
        return null;
    }

    @Nullable
    private static String extractJobId(Map<String, Object> data) {
        Object job = data.get("job");
        if (job instanceof JobDto j) {
            return j.id();
        }
        return null;
    }

    /** Fans a {@code library.*} event out to every library subscriber. */
    static void emitLibrary(EventSocket socket, Event event) {
        ServerFrame.LibraryEvent frame = new ServerFrame.LibraryEvent(
                EventEncoder.typeOf(event), Instant.now(), EventEncoder.dataOf(event));
        String json = FrameCodec.encode(frame);
        for (Subscriber sub : socket.librarySubscribers()) {
            sub.enqueue(json);
        }
    }

    /** Fans a {@code projects.*} roster frame out to every projects subscriber. */
    static void fanoutProjects(EventSocket socket, String type, Map<String, Object> data) {
        ServerFrame.ProjectsEvent frame = new ServerFrame.ProjectsEvent(
                type, Instant.now(), data);
        String json = FrameCodec.encode(frame);
        for (Subscriber sub : socket.projectsSubscribers()) {
            sub.enqueue(json);
        }
    }

    /**
     * Wires the session's listener so every appended (persistent) event is
     * forwarded to all subscribers of {@code pid} as a
     * {@code ServerFrame.ProjectEvent}.
     */
    static void installFanoutListener(EventSocket socket, String pid, ProjectSession session) {
        // Runs for every appended event and carries that event's own revision, unlike transient
        // frames, which use the session's current revision.
        session.setOnEventAppended(re -> {
            ServerFrame.ProjectEvent frame = new ServerFrame.ProjectEvent(
                    EventEncoder.typeOf(re.event()),
                    pid,
                    re.revision().value(),
                    Instant.now(),
                    EventEncoder.dataOf(re.event()));
            String json = FrameCodec.encode(frame);
            for (Subscriber sub : socket.subscribersOf(pid)) {
                sub.enqueue(json);
            }
        });
    }

    /**
     * Answers a {@code resync} from the project's event log, replaying events
     * since the given revision or sending a snapshot when the log no longer
     * covers it. A connection not subscribed to {@code projectId} is rejected.
     */
    static void doResync(
            ProjectRegistry registry,
            OperationCatalog catalog,
            Subscriber subscriber,
            ClientFrame.Resync r) {
        String pid = r.projectId();
        // Checked before the project lookup, so an unsubscribed client gets not_subscribed even
        // for a project that does not exist.
        if (!subscriber.isSubscribedToProject(pid)) {
            subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame(
                    "resync",
                    "not_subscribed",
                    "subscribe to " + pid + " before resyncing",
                    pid)));
            return;
        }
        ProjectSession session = registry.get(pid);
        if (session == null) {
            subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame(
                    "resync", "not_found", "no such project: " + pid, pid)));
            return;
        }
        Optional<List<RevisionedEvent>> replay = session.eventLog().since(new Revision(r.sinceRevision()));
        // An empty Optional means the log no longer reaches back to sinceRevision; an empty list
        // is a valid replay of nothing.
        if (replay.isEmpty()) {
            sendSnapshot(catalog, subscriber, pid, session);
        } else {
            for (RevisionedEvent re : replay.get()) {
                subscriber.enqueue(FrameCodec.encode(new ServerFrame.ProjectEvent(
                        EventEncoder.typeOf(re.event()),
                        pid,
                        re.revision().value(),
                        Instant.now(),
                        EventEncoder.dataOf(re.event()))));
            }
        }
        // The ack is sent after the replay or snapshot, carrying the current revision; it is not
        // sent when snapshot mapping fails, since sendSnapshot returns early.
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.Ack(
                "resync", true, pid, null, session.currentRevision().value())));
    }

    /** Sends a fresh {@code snapshot} event when a client is too far behind. */
    private static void sendSnapshot(
            OperationCatalog catalog,
            Subscriber subscriber,
            String pid,
            ProjectSession session) {
        // Produce the snapshot before emitting the frame; if mapping fails,
        // emit an error and close the subscriber instead.
        ProjectStateDto snapshot;
        // Mapping happens before anything is enqueued, so a failure never leaves the client with a
        // partial snapshot.
        try {
            snapshot = ProjectStateMapper
                    .full(pid, session, catalog);
        } catch (RuntimeException e) {
            subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame(
                    "resync", "snapshot_failed",
                    "snapshot generation failed: " + e.getMessage(), pid)));
            // The subscriber is closed after the error frame is queued, because without a snapshot
            // the client cannot catch up.
            subscriber.closeReplayTooOld(
                    "snapshot fallback failed: " + e.getMessage());
            return;
        }
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.ProjectEvent(
                "project.snapshot", pid,
                session.currentRevision().value(),
                Instant.now(),
                Map.of("project", snapshot))));
    }

    /**
     * Thin sink that forwards to the live {@code WsContext}. Failures on send
     * or close (e.g. after the socket has closed) are logged and swallowed.
     */
    static Subscriber.FrameSink wrapAsSink(WsContext ctx) {
        // Send and close swallow runtime failures so a socket that has already closed cannot break
        // the fanout loop for other subscribers.
        return new Subscriber.FrameSink() {
            @Override
            public void send(String frame) {
                try {
                    ctx.send(frame);
                } catch (RuntimeException e) {
                    LOG.debug("WS send failed: {}", e.getMessage());
                }
            }

            @Override
            public void close(int code, String reason) {
                try {
                    ctx.closeSession(code, reason);
                } catch (RuntimeException e) {
                    LOG.debug("WS closeSession failed: {}", e.getMessage());
                }
            }
        };
    }
}
