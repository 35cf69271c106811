package ca.lanrazo.server.api.http.project;

import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The undo/redo HTTP surface: the read-only undo state and the two mutating navigation routes.
 * The revision gate is {@link RevisionGuard}.
 *
 * <pre>
 *   GET  /projects/{id}/undo   200 undo state
 *   POST /projects/{id}/undo   200 { revision }
 *   POST /projects/{id}/redo   200 { revision }
 * </pre>
 *
 * The undo and redo stacks live in {@link ProjectSession}.
 */
public final class UndoHandler {

    private final ProjectRegistry registry;

    public UndoHandler(final ProjectRegistry registry) {
        this.registry = registry;
    }

    /** Registers the undo/redo routes on the Javalin config. */
    public void register(final JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /** The undo/redo routes, as data: the state read plus the two navigation commands. */
    public List<Route> routes() {
        return List.of(
                Route.get("/projects/{id}/undo", "getUndoState", this::getState),
                Route.post("/projects/{id}/undo", "undo", this::undo),
                Route.post("/projects/{id}/redo", "redo", this::redo));
    }

    /** The undo/redo stack state. */
    void getState(final Context ctx) {
        final ProjectSession session = sessionOr404(ctx);
        if (session == null) {
            return;
        }
        // A read needs no If-Match and never changes the revision.
        ctx.status(200).json(session.undoState());
    }

    /** Pops the undo stack — 409 when it is empty. */
    void undo(final Context ctx) {
        final ProjectSession session = sessionOr404(ctx);
        if (session == null) {
            return;
        }
        // Checks the revision before touching the stacks, so a stale client gets 409
        // revision_conflict, never nothing_to_undo.
        if (!checkRevision(ctx, session)) {
            return;
        }
        try {
            session.undo();
        } catch (final IllegalStateException e) {
            error(ctx, 409, "nothing_to_undo", "the undo stack is empty");
            return;
        }
        ackWith(ctx, session);
    }

    /** Pops the redo stack — the mirror of {@link #undo}. */
    void redo(final Context ctx) {
        final ProjectSession session = sessionOr404(ctx);
        if (session == null) {
            return;
        }
        if (!checkRevision(ctx, session)) {
            return;
        }
        try {
            session.redo();
        } catch (final IllegalStateException e) {
            error(ctx, 409, "nothing_to_redo", "the redo stack is empty");
            return;
        }
        ackWith(ctx, session);
    }

    /** Resolves the session for the path's {@code id}, answering 404 itself; the handlers short-circuit on null. */
    private ProjectSession sessionOr404(final Context ctx) {
        final String projectId = ctx.pathParam("id");
        final ProjectSession session = registry.get(projectId);
        if (session == null) {
            // Writes the 404 and still returns null; callers must stop, or they would write a
            // second response.
            error(ctx, 404, "not_found", "no such project: " + projectId);
        }
        return session;
    }

    private boolean checkRevision(final Context ctx, final ProjectSession session) {
        final RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (guard.ok()) {
            return true;
        }
        final Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "revision_conflict");
        err.put("message", "If-Match precondition failed; rebase and retry");
        // The conflict body carries the current revision so the client can rebase and retry.
        err.put("current_revision", guard.currentRevision().value());
        ctx.status(409).json(err);
        return false;
    }

    private static void ackWith(final Context ctx, final ProjectSession session) {
        final long revision = session.currentRevision().value();
        ctx.header("X-Project-Revision", Long.toString(revision));
        ctx.status(200).json(new RevisionAck(revision));
    }

    private static void error(final Context ctx, final int status, final String code, final String message) {
        final Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }
}
