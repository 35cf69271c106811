/*
 * Converts between JSON text and the typed wire frames. decode checks in turn for a blank body,
 * malformed JSON, a non-object root and a missing textual "type", then validates the fields for
 * that type, and returns a DecodeResult of Ok or Error instead of throwing. encode builds an
 * ordered JSON object per ServerFrame kind and serializes it through one shared ObjectMapper.
 */
package ca.lanrazo.server.api.ws;

import ca.lanrazo.api.json.JsonMappers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import javax.annotation.Nullable;

/** Pure-function JSON codec for all wire frames. */
public final class FrameCodec {

  /**
   * Jackson ObjectMappers are thread-safe once configured, so one static instance serves every
   * connection.
   */
  private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

  private FrameCodec() {}

  /** Result of decoding a client frame — either a parsed frame or an error code + message. */
  public sealed interface DecodeResult permits DecodeResult.Ok, DecodeResult.Error {
    record Ok(ClientFrame frame) implements DecodeResult {}
    record Error(String code, String message) implements DecodeResult {}
  }

  /** Decodes a JSON text frame into a typed ClientFrame. Pure — no I/O. */
  public static DecodeResult decode(String json) {
    // Whitespace-only text counts as empty, so "  " yields "empty body" rather than a parse error.
    if (json == null || json.isBlank()) {
      return new DecodeResult.Error("invalid_frame", "empty body");
    }
    JsonNode root;
    try {
      root = JSON.readTree(json);
    } catch (Exception e) {
      // The parser's own message is passed back to the client inside the error text.
      return new DecodeResult.Error("invalid_frame", "malformed JSON: " + e.getMessage());
    }
    if (!root.isObject()) {
      return new DecodeResult.Error("invalid_frame", "frame must be a JSON object");
    }
    JsonNode typeNode = root.get("type");
    // A non-text type such as {"type": 5} is reported the same way as a missing one.
    if (typeNode == null || !typeNode.isTextual()) {
      return new DecodeResult.Error("invalid_frame", "missing required field: type");
    }
    String type = typeNode.asText();
    // Matching is exact and case-sensitive: {"type":"Pong"} falls to the default branch and
    // produces "unknown type: Pong".
    return switch (type) {
      case "subscribe" -> decodeSubscribe(root);
      case "unsubscribe" -> decodeUnsubscribe(root);
      case "resync" -> decodeResync(root);
      case "pong" -> new DecodeResult.Ok(new ClientFrame.Pong());
      default -> new DecodeResult.Error("invalid_frame", "unknown type: " + type);
    };
  }

  private static DecodeResult decodeSubscribe(JsonNode root) {
    String projectId = textOrNull(root, "project_id");
    String channel = textOrNull(root, "channel");
    boolean library = "library".equals(channel);
    boolean projects = "projects".equals(channel);
    // Any other channel value counts as absent. {"type":"subscribe","channel":"x"} fails, but
    // adding "project_id":"p1" decodes as a project subscribe for p1.
    if (projectId == null && !library && !projects) {
      return new DecodeResult.Error("invalid_frame",
          "subscribe requires project_id or channel=\"library\"|\"projects\"");
    }
    return new DecodeResult.Ok(new ClientFrame.Subscribe(projectId, library, projects));
  }

  private static DecodeResult decodeUnsubscribe(JsonNode root) {
    String projectId = textOrNull(root, "project_id");
    String channel = textOrNull(root, "channel");
    boolean library = "library".equals(channel);
    boolean projects = "projects".equals(channel);
    if (projectId == null && !library && !projects) {
      return new DecodeResult.Error("invalid_frame",
          "unsubscribe requires project_id or channel=\"library\"|\"projects\"");
    }
    return new DecodeResult.Ok(new ClientFrame.Unsubscribe(projectId, library, projects));
  }

  private static DecodeResult decodeResync(JsonNode root) {
    String projectId = textOrNull(root, "project_id");
    if (projectId == null) {
      return new DecodeResult.Error("invalid_frame", "resync requires project_id");
    }
    JsonNode revNode = root.get("since_revision");
    // Only numeric nodes that fit a long pass; a quoted value such as "12" is rejected.
    // {"project_id":"p1","since_revision":12} decodes to Resync("p1", 12).
    if (revNode == null || !revNode.canConvertToLong()) {
      return new DecodeResult.Error("invalid_frame", "resync requires integer since_revision");
    }
    return new DecodeResult.Ok(new ClientFrame.Resync(projectId, revNode.asLong()));
  }

  @Nullable
  private static String textOrNull(JsonNode root, String field) {
    JsonNode n = root.get(field);
    // Non-text values are treated as absent, so "project_id": 7 behaves like a missing field.
    return (n == null || n.isNull() || !n.isTextual()) ? null : n.asText();
  }

  /** Encodes a ServerFrame to a JSON text frame. Pure — no I/O. */
  public static String encode(ServerFrame frame) {
    try {
      return JSON.writeValueAsString(toMap(frame));
    } catch (Exception e) {
      // Wrapping the failure in an unchecked exception lets callers encode inline without handling
      // Jackson's checked exception.
      throw new IllegalStateException("failed to encode server frame", e);
    }
  }

  private static Map<String, Object> toMap(ServerFrame frame) {
    return switch (frame) {
      case ServerFrame.Ack a -> ackMap(a);
      case ServerFrame.ErrorFrame e -> errorMap(e);
      // Instant.toString gives ISO-8601 in UTC. Map.of fixes no key order, unlike the ObjectNode
      // builders below.
      case ServerFrame.Ping p -> Map.of("type", "ping", "ts", p.ts().toString());
      case ServerFrame.ProjectEvent e -> projectEventMap(e);
      case ServerFrame.LibraryEvent e -> libraryEventMap(e);
      case ServerFrame.ProjectsEvent e -> projectsEventMap(e);
    };
  }

  private static Map<String, Object> ackMap(ServerFrame.Ack a) {
    ObjectNode o = JSON.createObjectNode();
    o.put("type", "ack");
    o.put("for", a.forType());
    o.put("ok", a.ok());
    // Null optional fields are left out of the JSON rather than written as null.
    if (a.projectId() != null) o.put("project_id", a.projectId());
    if (a.channel() != null) o.put("channel", a.channel());
    if (a.revision() != null) o.put("revision", a.revision());
    return JSON.convertValue(o, Map.class);
  }

  private static Map<String, Object> errorMap(ServerFrame.ErrorFrame e) {
    ObjectNode o = JSON.createObjectNode();
    o.put("type", "error");
    if (e.forType() != null) o.put("for", e.forType());
    o.put("code", e.code());
    o.put("message", e.message());
    if (e.projectId() != null) o.put("project_id", e.projectId());
    return JSON.convertValue(o, Map.class);
  }

  private static Map<String, Object> projectEventMap(ServerFrame.ProjectEvent e) {
    ObjectNode o = JSON.createObjectNode();
    o.put("type", e.type());
    o.put("project_id", e.projectId());
    o.put("revision", e.revision());
    o.put("ts", e.ts().toString());
    // valueToTree converts the arbitrary data map into a JSON tree using the same mapper settings
    // as the rest of the frame.
    o.set("data", JSON.valueToTree(e.data()));
    return JSON.convertValue(o, Map.class);
  }

  private static Map<String, Object> libraryEventMap(ServerFrame.LibraryEvent e) {
    ObjectNode o = JSON.createObjectNode();
    o.put("type", e.type());
    o.put("ts", e.ts().toString());
    o.set("data", JSON.valueToTree(e.data()));
    return JSON.convertValue(o, Map.class);
  }

  private static Map<String, Object> projectsEventMap(ServerFrame.ProjectsEvent e) {
    ObjectNode o = JSON.createObjectNode();
    o.put("type", e.type());
    o.put("ts", e.ts().toString());
    o.set("data", JSON.valueToTree(e.data()));
    return JSON.convertValue(o, Map.class);
  }
}
