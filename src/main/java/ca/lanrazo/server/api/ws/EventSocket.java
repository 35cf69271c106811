/*
 * Tracks every open WebSocket connection as a Subscriber, decodes its inbound frames and answers
 * each one with an ack or an error frame, while keeping three indexes of who listens to what: per
 * project, the library channel and the projects channel. Javalin callbacks drive onConnect,
 * onMessage, onClose and onError. Subscribe and unsubscribe update both the Subscriber's own flags
 * and these shared sets, and the project registry's subscriber count. Outbound events go to
 * EventFanout, which reads the copied subscriber views exposed at the end of the class. All maps
 * and sets are concurrent, because callbacks for different sockets can run at the same time.
 */
package ca.lanrazo.server.api.ws;

import ca.lanrazo.api.dto.CapturedExceptionDto;
import ca.lanrazo.api.dto.ProjectSummaryDto;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns all WebSocket connection lifecycles, frame dispatch, and per-project subscriber indexing. */
public final class EventSocket {

  private static final Logger LOG = LoggerFactory.getLogger(EventSocket.class);

  private final ProjectRegistry projectRegistry;
  private final OperationCatalog catalog;
  /**
   * Keyed by whatever object the transport passes in; the register hook passes the Javalin
   * context, so lookups depend on that object's equality.
   */
  private final Map<Object, Subscriber> bySocket = new ConcurrentHashMap<>();
  /**
   * A project id is present only while at least one subscriber listens to it;
   * removeFromProjectSubscribers drops the key when its set empties.
   */
  private final Map<String, Set<Subscriber>> projectSubscribers = new ConcurrentHashMap<>();
  private final Set<Subscriber> librarySubscribers = ConcurrentHashMap.newKeySet();
  private final Set<Subscriber> projectsSubscribers = ConcurrentHashMap.newKeySet();

  /** Caps concurrent op replays across all connections. */
  private final Semaphore replayPermits = new Semaphore(4);

  public EventSocket(ProjectRegistry projectRegistry) {
    this(projectRegistry, new OperationCatalog());
  }

  public EventSocket(ProjectRegistry projectRegistry, OperationCatalog catalog) {
    this.projectRegistry = projectRegistry;
    this.catalog = catalog;
  }

  /** Registers a new subscriber for the given socket key. */
  public Subscriber onConnect(Object socketKey, Subscriber.FrameSink sink) {
    // The sink is how this subscriber's enqueued frames reach the socket; onMessage and the close
    // handlers find this same instance again through bySocket.
    Subscriber subscriber = new Subscriber(sink);
    bySocket.put(socketKey, subscriber);
    return subscriber;
  }

  /** Processes an inbound text frame — decodes and dispatches it, or replies with an error. */
  public void onMessage(Object socketKey, String message) {
    Subscriber subscriber = bySocket.get(socketKey);
    // Frames from a socket already removed by onClose, onError or removeSubscriber are dropped
    // without a reply.
    if (subscriber == null) return;

    FrameCodec.DecodeResult result = FrameCodec.decode(message);
    if (result instanceof FrameCodec.DecodeResult.Error err) {
      // The frame could not be decoded, so its type is unknown and the error carries no "for"
      // value and no project id.
      subscriber.enqueue(FrameCodec.encode(
          new ServerFrame.ErrorFrame(null, err.code(), err.message(), null)));
      return;
    }

    ClientFrame frame = ((FrameCodec.DecodeResult.Ok) result).frame();
    dispatch(subscriber, frame);
  }

  /** Cleans up all subscriptions and removes the subscriber. */
  public void onClose(Object socketKey) {
    // Removing the map entry first means a later message for this key finds no subscriber, and the
    // null check stops a second close from tearing down twice.
    Subscriber subscriber = bySocket.remove(socketKey);
    if (subscriber == null) return;
    tearDown(subscriber);
    subscriber.close();
  }

  /** Handles transport error — logs, cleans up, and closes the socket. */
  public void onError(Object socketKey, @Nullable Throwable error) {
    if (error != null) {
      LOG.warn("WebSocket error on connection {}: {}", socketKey, error.getMessage());
    }
    Subscriber subscriber = bySocket.remove(socketKey);
    if (subscriber == null) return;
    tearDown(subscriber);
    // The only difference from onClose is failClose instead of close on the subscriber.
    subscriber.failClose();
  }

  // ---- internal ----

  private void tearDown(Subscriber subscriber) {
    for (String projectId : subscriber.subscribedProjects()) {
      removeFromProjectSubscribers(projectId, subscriber);
      // Disconnect uses a different release call from an explicit unsubscribe, which calls
      // releaseSubscriber.
      projectRegistry.releaseSubscriberOnDisconnect(projectId);
    }
    librarySubscribers.remove(subscriber);
    projectsSubscribers.remove(subscriber);
  }

  private void dispatch(Subscriber subscriber, ClientFrame frame) {
    // A pattern switch statement must be exhaustive, so adding a ClientFrame variant fails to
    // compile until a case is added here.
    switch (frame) {
      case ClientFrame.Subscribe s -> handleSubscribe(subscriber, s);
      case ClientFrame.Unsubscribe u -> handleUnsubscribe(subscriber, u);
      case ClientFrame.Resync resync -> handleResync(subscriber, resync);
      case ClientFrame.Pong ignored -> subscriber.recordPong(Instant.now());
    }
  }

  private void handleSubscribe(Subscriber subscriber, ClientFrame.Subscribe s) {
    // Channels are checked before the project id: library first, then projects. A frame carrying
    // both a channel and a project_id subscribes only the channel.
    if (s.library()) {
      // Set.add returns false when the subscriber is already present, so the shared set itself is
      // the duplicate check; the Subscriber flag is set only after it succeeds.
      if (!librarySubscribers.add(subscriber)) {
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("subscribe",
            "already_subscribed", "already subscribed to library", null)));
        return;
      }
      subscriber.subscribeToLibrary();
      subscriber.enqueue(
          FrameCodec.encode(new ServerFrame.Ack("subscribe", true, null, "library", null)));
      return;
    }

    if (s.projects()) {
      if (!projectsSubscribers.add(subscriber)) {
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("subscribe",
            "already_subscribed", "already subscribed to projects", null)));
        return;
      }
      subscriber.subscribeToProjects();
      subscriber.enqueue(
          FrameCodec.encode(new ServerFrame.Ack("subscribe", true, null, "projects", null)));
      return;
    }

    String pid = s.projectId();
    if (subscriber.isSubscribedToProject(pid)) {
      subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("subscribe",
          "already_subscribed", "already subscribed to " + pid, pid)));
      return;
    }

    // Null means the registry has no such project; nothing has been recorded yet, so returning
    // here needs no cleanup.
    ProjectSession session = projectRegistry.acquireSubscriber(pid);
    if (session == null) {
      subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("subscribe",
          "not_found", "no such project: " + pid, pid)));
      return;
    }

    // Order: mark the subscriber, index it, install the event listener, then ack with the
    // session's current revision, which the client can later send back as since_revision in a
    // resync.
    subscriber.subscribeToProject(pid);
    // compute runs atomically per key, so a concurrent removal that empties and drops the set
    // cannot lose this add.
    projectSubscribers.compute(pid, (k, subs) -> {
      Set<Subscriber> set = subs == null ? ConcurrentHashMap.<Subscriber>newKeySet() : subs;
      set.add(subscriber);
      return set;
    });

    EventFanout.installFanoutListener(this, pid, session);

    subscriber.enqueue(FrameCodec.encode(new ServerFrame.Ack("subscribe", true, pid, null,
        session.currentRevision().value())));
  }

  // ---- public fanout ----

  /** Emits a transient event for the given project to its subscribers. */
  public void emitTransient(String projectId, Event event) {
    EventFanout.emitTransient(this, projectRegistry, projectId, event);
  }

  /** Fan-out library-channel event to all `channel:"library"` subscribers. */
  public void emitLibrary(Event event) {
    EventFanout.emitLibrary(this, event);
  }

  /** Fan-out to all subscribed clients on the `channel:"projects"` pipe. */
  public void emitProjectCreated(ProjectSummaryDto summary) {
    EventFanout.fanoutProjects(this, "project.created", Map.of("project", summary));
  }

  public void emitProjectRenamed(ProjectSummaryDto summary) {
    EventFanout.fanoutProjects(this, "project.renamed", Map.of("project", summary));
  }

  public void emitProjectClosed(String projectId) {
    EventFanout.fanoutProjects(this, "project.closed", Map.of("project_id", projectId));
  }

  public void emitException(CapturedExceptionDto captured) {
    EventFanout.fanoutProjects(this, "server.exception", Map.of("exception", captured));
  }

  private void handleResync(Subscriber subscriber, ClientFrame.Resync r) {
    try {
      // Blocks the thread delivering this socket's message until a permit is free.
      replayPermits.acquire();
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns without a replay or any reply frame.
      Thread.currentThread().interrupt();
      return;
    }
    try {
      EventFanout.doResync(projectRegistry, catalog, subscriber, r);
    } finally {
      // Released in finally, so a throwing replay cannot leak one of the four permits.
      replayPermits.release();
    }
  }

  private void handleUnsubscribe(Subscriber subscriber, ClientFrame.Unsubscribe u) {
    if (u.library()) {
      if (!librarySubscribers.remove(subscriber)) {
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("unsubscribe",
            "not_subscribed", "not subscribed to library", null)));
        return;
      }
      subscriber.unsubscribeFromLibrary();
      subscriber.enqueue(
          FrameCodec.encode(new ServerFrame.Ack("unsubscribe", true, null, "library", null)));
      return;
    }

    if (u.projects()) {
      if (!projectsSubscribers.remove(subscriber)) {
        subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("unsubscribe",
            "not_subscribed", "not subscribed to projects", null)));
        return;
      }
      subscriber.unsubscribeFromProjects();
      subscriber.enqueue(
          FrameCodec.encode(new ServerFrame.Ack("unsubscribe", true, null, "projects", null)));
      return;
    }

    String pid = u.projectId();
    if (!subscriber.isSubscribedToProject(pid)) {
      subscriber.enqueue(FrameCodec.encode(new ServerFrame.ErrorFrame("unsubscribe",
          "not_subscribed", "not subscribed to " + pid, pid)));
      return;
    }

    // Mirror of the subscribe path: subscriber flag, index, then the registry count, and the ack
    // carries no revision.
    subscriber.unsubscribeFromProject(pid);
    removeFromProjectSubscribers(pid, subscriber);
    projectRegistry.releaseSubscriber(pid);

    subscriber.enqueue(
        FrameCodec.encode(new ServerFrame.Ack("unsubscribe", true, pid, null, null)));
  }

  private void removeFromProjectSubscribers(String projectId, Subscriber subscriber) {
    // Returning null from computeIfPresent deletes the key, so projects without listeners leave no
    // empty sets behind.
    projectSubscribers.computeIfPresent(projectId, (k, subs) -> {
      subs.remove(subscriber);
      return subs.isEmpty() ? null : subs;
    });
  }

  // ---- subscriber views ----

  public Set<Subscriber> subscribersOf(String projectId) {
    Set<Subscriber> subs = projectSubscribers.get(projectId);
    // Set.copyOf returns an immutable snapshot, so callers can iterate while subscriptions keep
    // changing.
    return subs == null ? Set.of() : Set.copyOf(subs);
  }

  public Set<Subscriber> librarySubscribers() {
    return Set.copyOf(librarySubscribers);
  }

  public Set<Subscriber> projectsSubscribers() {
    return Set.copyOf(projectsSubscribers);
  }

  // ---- Javalin hook ----

  public void register(io.javalin.config.JavalinConfig cfg) {
    // The Javalin context object itself becomes the socket key for all four callbacks.
    cfg.routes.ws("/v1/events", ws -> {
      ws.onConnect(ctx -> onConnect(ctx, EventFanout.wrapAsSink(ctx)));
      ws.onMessage(ctx -> onMessage(ctx, ctx.message()));
      ws.onClose(this::onClose);
      ws.onError(ctx -> onError(ctx, ctx.error()));
    });
  }

  // ---- connection accessors ----

  @Nullable
  public Subscriber getSubscriber(Object socketKey) {
    return bySocket.get(socketKey);
  }

  public int subscriberCount() {
    return bySocket.size();
  }

  public java.util.Collection<Subscriber> allSubscribers() {
    return java.util.List.copyOf(bySocket.values());
  }

  public void removeSubscriber(Subscriber subscriber) {
    // Matches by identity, so every key mapped to this exact subscriber is removed; unlike
    // onClose, the subscriber is not closed here.
    bySocket.entrySet().removeIf(entry -> entry.getValue() == subscriber);
    tearDown(subscriber);
  }
}
