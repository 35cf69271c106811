package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.cam.operation.Operation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Reusable field-applier helpers: the typed top-level fields (enabled, toolPresetId, edge,
 * islands) plus the generic {@code properties} bag, plus the inner-op selector overlay routed
 * through {@link PathSelectorDto#toLibCam()}.
 */
final class OperationFields {

  private OperationFields() {}

  /**
   * Apply every non-selector field present on {@code body} to {@code op}. Returns a non-null error
   * string on the first parse failure.
   */
  @Nullable
  static String applyCoreFields(Operation op, JsonNode body) {
    // enabled is applied first and cannot fail. A wrong-typed enabled value is ignored, not
    // reported.
    applyEnabled(op, body);
    String error = applyPreset(op, body);
    if (error != null) {
      return error;
    }
    error = applyEdge(op, body);
    if (error != null) {
      return error;
    }
    error = applyIslands(op, body);
    if (error != null) {
      return error;
    }
    // properties run last, so a bad typed field stops the build before any property setter is
    // called through reflection. A non-object properties value is ignored.
    JsonNode properties = body.get("properties");
    if (properties != null && properties.isObject()) {
      return OperationProps.applyProperties(op, properties);
    }
    return null;
  }

  private static void applyEnabled(Operation op, JsonNode body) {
    JsonNode enabledNode = body.get("enabled");
    if (enabledNode != null && enabledNode.isBoolean()) {
      op.setEnabled(enabledNode.asBoolean());
    }
  }

  /** Parses {@code tool_preset_id} (UUID); an absent or non-text value leaves the link untouched. */
  @Nullable
  private static String applyPreset(Operation op, JsonNode body) {
    String toolPresetId = OperationHttp.optString(body, "tool_preset_id");
    if (toolPresetId == null) {
      return null;
    }
    try {
      op.setToolPresetId(UUID.fromString(toolPresetId));
      return null;
    } catch (IllegalArgumentException e) {
      return "tool_preset_id is not a valid UUID";
    }
  }

  @Nullable
  private static String applyEdge(Operation op, JsonNode body) {
    // The edge is a path ref; pull the libcam {@code Path.id} out of it.
    JsonNode edge = body.get("edge");
    // An absent edge and a JSON null edge both leave the edge untouched; this path never clears
    // it.
    if (edge == null || edge.isNull()) {
      return null;
    }
    UUID pathId = OperationTree.parsePathRefAsPathUuid(edge);
    if (pathId == null) {
      return "edge.path_id is missing or invalid";
    }
    op.setEdgeId(pathId);
    return null;
  }

  @Nullable
  private static String applyIslands(Operation op, JsonNode body) {
    JsonNode islands = body.get("islands");
    if (islands == null || !islands.isArray()) {
      return null;
    }
    // Island ids are added one at a time. An invalid entry returns an error after the earlier
    // valid ones have already been added to op.
    for (JsonNode island : islands) {
      UUID pathId = OperationTree.parsePathRefAsPathUuid(island);
      if (pathId == null) {
        return "islands[].path_id is missing or invalid";
      }
      op.addIslandId(pathId);
    }
    return null;
  }

  /**
   * Applies the inner-op selector. The wire ships {@link PathSelectorDto}; this method parses it via
   * {@link PathSelectorDto#toLibCam()} and invokes {@code setSelector} on the op. Templates were
   * removed: every op carries its own selector.
   */
  @Nullable
  static OperationBuilder.BuildResult applySelector(ObjectMapper json, Operation op, JsonNode body) {
    // The template check comes before the selector check, so even a null selector is rejected when
    // a template key is present.
    if (body.has("template")) {
      return OperationBuilder.BuildResult.error(
          "template is no longer supported: every operation carries its own selector");
    }
    JsonNode selectorNode = body.get("selector");
    if (selectorNode == null || selectorNode.isNull()) {
      return null;
    }
    // A non-null selector on an op without selector support is an error, even when the selector is
    // not an object.
    if (!OperationReflect.supportsSelector(op)) {
      return OperationBuilder.BuildResult.error("selector is only valid on a selector-capable operation");
    }
    // A selector that is a scalar or an array is skipped without an error, but only on
    // selector-capable ops.
    if (!selectorNode.isObject()) {
      return null;
    }
    try {
      PathSelectorDto dto = json.treeToValue(selectorNode, PathSelectorDto.class);
      OperationReflect.applySelector(op, dto.toLibCam());
      return null;
    } catch (RuntimeException | JsonProcessingException e) {
      return new OperationBuilder.BuildResult(null, "selector body shape invalid: " + e.getMessage(), e);
    }
  }
}
