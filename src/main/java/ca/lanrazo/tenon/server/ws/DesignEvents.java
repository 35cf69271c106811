package ca.lanrazo.tenon.server.ws;

import ca.lanrazo.tenon.api.SizingReport;
import ca.lanrazo.tenon.api.event.DesignClosedEvent;
import ca.lanrazo.tenon.api.event.DesignProgressEvent;
import ca.lanrazo.tenon.api.event.DesignUpdatedEvent;
import ca.lanrazo.tenon.api.json.JsonMappers;
import ca.lanrazo.tenon.server.design.DesignListener;
import ca.lanrazo.tenon.server.design.DesignRegistry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.JavalinConfig;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsConnectContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcasts {@link DesignRegistry} events to WebSocket subscribers over
 * {@code /designs/{id}/events}. One instance is shared by the route; it
 * implements {@link DesignListener} (registered with a {@link DesignRegistry}
 * via {@link #attach}) and owns the connect/close/send bookkeeping.
 *
 * <p>Decoupled from the Javalin {@link WsConfig} types: the connection registers
 * a {@link FrameSink} so fan-out only needs "send a text frame", which makes
 * the broadcast/cleanup logic unit-testable without a real socket.
 */
public final class DesignEvents implements DesignListener {

  private static final Logger LOG = LoggerFactory.getLogger(DesignEvents.class);

  /** Minimal outbound channel — tests substitute a recording sink. */
  @FunctionalInterface
  public interface FrameSink {

    void send(String frame);
  }

  /** A live WS connection: which design it's watching and how to reach it. */
  private record Registration(String designId, FrameSink sink) {
  }

  private final ObjectMapper json = JsonMappers.newObjectMapper();
  /**
   * byDesign fans events out per design; bySocket lets onClose find which design set a connection
   * joined. Both must be updated together.
   */
  private final Map<String, Set<FrameSink>> byDesign = new ConcurrentHashMap<>();
  private final Map<Object, Registration> bySocket = new ConcurrentHashMap<>();
  private final AtomicReference<DesignRegistry> registry = new AtomicReference<>();

  /** Wire the registry so a fresh connection gets the current sizing snapshot. */
  public void attach(DesignRegistry designRegistry) {
    this.registry.set(designRegistry);
  }

  /**
   * Track a connection and send it the current sizing snapshot if the design is
   * live. {@code socketKey} is a stable identity (the {@link WsConnectContext});
   * {@code sink} sends a frame to it.
   */
  public void onConnect(Object socketKey, String designId, FrameSink sink) {
    // Subscribe before sending the snapshot so an event that arrives meanwhile is not missed; the
    // set is concurrent because fan-out iterates it while connects and closes modify it.
    byDesign.compute(designId, (k, v) -> {
      Set<FrameSink> s = v == null ? ConcurrentHashMap.newKeySet() : v;
      s.add(sink);
      return s;
    });
    // Keyed by the connect context object, so onClose and onError must be handed that same context
    // for removal to work.
    bySocket.put(socketKey, new Registration(designId, sink));
    sendInitialSnapshot(designId, sink);
  }

  private void sendInitialSnapshot(String designId, FrameSink sink) {
    DesignRegistry reg = registry.get();
    // Before attach is called there is no registry, so a new connection gets no snapshot and only
    // sees later events.
    if (reg == null) {
      return;
    }
    // No frame is sent for an unknown or closed design; the client waits for the next revision
    // event.
    reg.get(designId).ifPresent(session -> safeSend(sink,
        encode(DesignUpdatedEvent.forDesign(designId, session.revision(), session.sizing())), designId));
  }

  /** Drop the connection from every index. Safe for unknown keys (idempotent). */
  public void onClose(Object socketKey) {
    // Removing from bySocket first makes a second close for the same socket a no-op, which matters
    // because both onError and onClose route here.
    Registration reg = bySocket.remove(socketKey);
    if (reg == null) {
      return;
    }
    byDesign.computeIfPresent(reg.designId(), (k, subs) -> {
      subs.remove(reg.sink());
      // Empty sets are dropped so byDesign does not keep an entry for every design that was ever
      // watched.
      return subs.isEmpty() ? null : subs;
    });
  }

  @Override
  public void onRevision(String designId, int revision, SizingReport summary) {
    fanout(designId, DesignUpdatedEvent.forDesign(designId, revision, summary));
  }

  @Override
  public void onProgress(String designId, String stage, int done, int total) {
    fanout(designId, DesignProgressEvent.forDesign(designId, stage, done, total));
  }

  @Override
  public void onClosed(String designId) {
    fanout(designId, DesignClosedEvent.forDesign(designId));
  }

  /**
   * Encoding happens once per event, not once per subscriber, and is skipped entirely when nobody
   * is listening.
   */
  private void fanout(String designId, Object event) {
    Set<FrameSink> subs = byDesign.get(designId);
    if (subs == null || subs.isEmpty()) {
      return;
    }
    String frame = encode(event);
    // Iterating a concurrent key set does not throw if a subscriber connects or closes
    // mid-broadcast.
    for (FrameSink sink : subs) {
      safeSend(sink, frame, designId);
    }
  }

  private void safeSend(FrameSink sink, String frame, String designId) {
    try {
      sink.send(frame);
    } catch (RuntimeException e) {
      // A dead client must not break broadcast for the others; onClose cleans up later.
      LOG.debug("WS send failed for design {}: {}", designId, e.getMessage());
    }
  }

  private String encode(Object event) {
    try {
      return json.writeValueAsString(event);
    } catch (JsonProcessingException e) {
      // Unchecked, so a serialisation failure propagates out of the DesignListener callback rather
      // than being logged per sink.
      throw new IllegalStateException("failed to serialize design event", e);
    }
  }

  /** Visible for tests: how many subscribers a design currently has. */
  public int subscriberCount(String designId) {
    Set<FrameSink> subs = byDesign.get(designId);
    return subs == null ? 0 : subs.size();
  }

  /** Register the events route on {@code /designs/{id}/events}. */
  public void register(JavalinConfig cfg) {
    cfg.routes.ws("/designs/{id}/events", ws -> {
      ws.onConnect(ctx -> onConnect(ctx, ctx.pathParam("id"), ctx::send));
      ws.onClose(this::onClose);
      // An errored socket may never get a clean close, so it is unsubscribed here too; onClose
      // tolerates the repeat.
      ws.onError(this::onClose);
    });
  }
}
