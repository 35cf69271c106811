package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.server.core.OperationCatalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Construct-time assembly for a new operation: type resolution, field application, and parent
 * resolution.
 *
 * <p><b>buildOne is pure.</b> It returns a {@link BuildResult}; the handler interprets that into an
 * HTTP response.
 */
final class OperationBuilder {

  private OperationBuilder() {}

  /**
   * Result of building a new operation. Carries the op + resolved parent + the original type name.
   */
  record Built(Operation op, OperationGroup parent, String type) {}

  /** Sum of the build outcomes the handler must interpret. */
  record BuildResult(
      @Nullable Built built, @Nullable String error, @Nullable Throwable capture) {
    static BuildResult error(String message) {
      return new BuildResult(null, message, null);
    }
  }

  /**
   * Checks run in a fixed order and stop at the first failure: type, core fields, selector, then
   * parent. The op is built before the parent is resolved, so an invalid parent_group_id still
   * discards an op that has been fully populated.
   */
  static BuildResult buildOne(
      OperationCatalog catalog, ObjectMapper json, OperationGroup root, JsonNode body) {
    String type = OperationHttp.optString(body, "type");
    if (type == null || type.isBlank()) {
      return BuildResult.error("type is required");
    }
    // A null result means the catalog has no class for this type name; the type string is reported
    // exactly as the client sent it.
    Class<? extends Operation> cls = catalog.resolve(type);
    if (cls == null) {
      return BuildResult.error("unknown operation type: " + type);
    }
    // A missing or blank name falls back to "Untitled", so a name never makes the build fail.
    Operation op = catalog.instantiate(cls, OperationHttp.firstNonBlank(OperationHttp.optString(body, "name"), "Untitled"));
    String coreError = OperationFields.applyCoreFields(op, body);
    if (coreError != null) {
      return BuildResult.error(coreError);
    }
    // The selector error is returned as it stands because it can carry the parse exception in
    // capture, which a plain error() would drop.
    BuildResult selectorError = OperationFields.applySelector(json, op, body);
    if (selectorError != null) {
      return selectorError;
    }
    ParentResult parent = resolveParent(root, body);
    if (parent.error() != null) {
      return BuildResult.error(parent.error());
    }
    // On success, error and capture are both null and built is set; the handler can branch on
    // built != null.
    return new BuildResult(new Built(op, parent.group(), type), null, null);
  }

  /** {@code (group, errorMessage-or-null)} pair. */
  private record ParentResult(@Nullable OperationGroup group, @Nullable String error) {}

  private static ParentResult resolveParent(OperationGroup root, JsonNode body) {
    String parentGroupIdStr = OperationHttp.optString(body, "parent_group_id");
    // Only an absent or non-textual parent_group_id falls back to root. An empty string goes on to
    // UUID parsing and is rejected there.
    if (parentGroupIdStr == null) {
      return new ParentResult(root, null);
    }
    UUID parentId;
    try {
      parentId = UUID.fromString(parentGroupIdStr);
    } catch (IllegalArgumentException e) {
      return new ParentResult(null, "parent_group_id is not a valid UUID");
    }
    OperationGroup target = OperationTree.findGroup(root, parentId);
    if (target == null) {
      return new ParentResult(null, "unknown parent_group_id: " + parentGroupIdStr);
    }
    return new ParentResult(target, null);
  }
}
