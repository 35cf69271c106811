package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;

import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Shared path-resolution + revision wiring used by the operation routes: looking up the session,
 * finding the op by id (with a 404 envelope when absent), enforcing {@code If-Match} (with a 409
 * envelope when stale), and acknowledging a successful write ({@code X-Project-Revision} header +
 * {@code {revision}} body).
 */
final class OperationSupport {

  private final ProjectRegistry registry;

  OperationSupport(ProjectRegistry registry) {
    this.registry = registry;
  }

  /**
   * @apiNote <b>The return may be {@code null}.</b> A null return means the 404 error envelope is
   *     already written; the caller MUST short-circuit without writing another response.
   */
  @Nullable
  ProjectSession requireProject(Context ctx) {
    String projectId = ctx.pathParam("id");
    // The project id in the path is looked up as a raw string, so it is not validated as a UUID
    // first.
    ProjectSession session = registry.get(projectId);
    if (session == null) {
      OperationHttp.error(ctx, 404, "not_found", "no such project: " + projectId);
      return null;
    }
    return session;
  }

  /**
   * Resolves {@code id} + {@code opId} to their (parent group, op) pair and runs {@code action} on
   * it. When the project or operation cannot be found, a 404 envelope is written and {@code action}
   * is not run.
   */
  void withOperation(Context ctx, OperationAction action) {
    ProjectSession session = requireProject(ctx);
    if (session == null) {
      return;
    }
    String opIdStr = ctx.pathParam("opId");
    UUID opId;
    try {
      // A malformed opId gets a 404, not a 400, the same as an id that is well formed but unknown.
      opId = UUID.fromString(opIdStr);
    } catch (IllegalArgumentException e) {
      OperationHttp.error(ctx, 404, "not_found", "no such operation: " + opIdStr);
      return;
    }
    OperationGroup root = session.libcamProject().getRootGroup();
    OperationTree.Found match = OperationTree.findOperation(root, opId);
    if (match == null) {
      OperationHttp.error(ctx, 404, "not_found", "no such operation: " + opIdStr);
      return;
    }
    // The action runs only after the project and the op are both found; it is responsible for
    // writing its own response.
    action.run(session, match.parent(), match.op());
  }

  /**
   * Checks the request's {@code If-Match} header against the project's current revision. Writes the
   * 409 envelope on mismatch. Returns {@code true} iff the check passed.
   */
  boolean checkRevision(Context ctx, ProjectSession session) {
    RevisionGuard.Result guard =
        RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
    if (guard.ok()) {
      return true;
    }
    Map<String, Object> err =
        new LinkedHashMap<>(
            Map.of("code", "revision_conflict", "message", "If-Match precondition failed; rebase and retry"));
    err.put("current_revision", guard.currentRevision().value());
    ctx.status(409).json(err);
    return false;
  }

  /**
   * Writes {@code {revision: N}} + the {@code X-Project-Revision} header with a 200 status. Header
   * and body carry the same revision.
   */
  static void revisionAck(Context ctx, ProjectSession session) {
    // The revision is read once, so the header and the body always carry the same value.
    long revision = session.currentRevision().value();
    ctx.header("X-Project-Revision", Long.toString(revision));
    Map<String, Object> ack = new LinkedHashMap<>();
    ack.put("revision", revision);
    ctx.status(200).json(ack);
  }

  /** Action invoked by {@link #withOperation} with the matched (session, parent, op) triple. */
  @FunctionalInterface
  interface OperationAction {
    void run(ProjectSession session, OperationGroup parent, Operation op);
  }
}
