package ca.lanrazo.server.api.ws;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Server-to-client wire frames. Sealed; pure data.
 *
 *  <p>Frame types emitted by the server:
 *
 *  <ul>
 *    <li>{@link Ack} — confirms a subscribe or unsubscribe operation.
 *    <li>{@link ErrorFrame} — reports a server-side problem.
 *    <li>{@link Ping} — keeps the socket alive.
 *    <li>{@link ProjectEvent} — a per-project lifecycle or revision/status notification.
 *    <li>{@link LibraryEvent} — a cross-project library notification.
 *    <li>{@link ProjectsEvent} — a project-lifecycle notification on the projects channel.
 *  </ul>
 */
public sealed interface ServerFrame
    permits ServerFrame.Ack, ServerFrame.ErrorFrame, ServerFrame.Ping, ServerFrame.ProjectEvent,
        ServerFrame.LibraryEvent, ServerFrame.ProjectsEvent {

  /** Acknowledges a subscribe or unsubscribe. {@code forType} is "subscribe" or "unsubscribe".
   *  {@code ok} is always true for Ack (errors use {@link ErrorFrame}). */
  record Ack(
      String forType,
      boolean ok,
      @Nullable String projectId,
      @Nullable String channel,
      @Nullable Long revision)
      implements ServerFrame {}

  /** Reports a server-side error or validation problem. Used for not_found, invalid_frame,
   *  already_subscribed, and not_subscribed. {@code forType} is nullable for malformed frames. */
  record ErrorFrame(
      @Nullable String forType,
      String code,
      String message,
      @Nullable String projectId)
      implements ServerFrame {}

  /** Periodic heartbeat sent by the server. */
  record Ping(Instant ts) implements ServerFrame {}

  /** Per-project lifecycle + status event. */
  record ProjectEvent(
      String type,
      String projectId,
      long revision,
      Instant ts,
      Map<String, Object> data)
      implements ServerFrame {
    /**
     * Copies the payload so later changes to the caller's map do not reach the frame; a null map
     * is not accepted here.
     */
    public ProjectEvent {
      data = nullSafeCopy(data);
    }
  }

  /** Cross-project library event. */
  record LibraryEvent(String type, Instant ts, Map<String, Object> data) implements ServerFrame {
    public LibraryEvent {
      data = nullSafeCopy(data);
    }
  }

  /** Library-wide project-lifecycle notification, delivered on `channel:"projects"`. No revision
   *  — these are not project-scoped. */
  record ProjectsEvent(String type, Instant ts, Map<String, Object> data) implements ServerFrame {
    public ProjectsEvent {
      data = nullSafeCopy(data);
    }
  }

  /**
   * LinkedHashMap keeps the caller's key order in the JSON output; the result is read-only.
   */
  private static Map<String, Object> nullSafeCopy(Map<String, Object> src) {
    return Collections.unmodifiableMap(new LinkedHashMap<>(src));
  }
}
