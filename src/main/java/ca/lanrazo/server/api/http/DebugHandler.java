/*
 * Serves debug endpoints over an ExceptionStore. routes() pairs each path and verb with an
 * operation id and a handler method, and register() passes that list to Route.registerAll on a
 * Javalin config. list passes the query filters to store.list and writes the result as JSON. get
 * looks up one entry by its path id and answers 404 with a code/message body when it is absent.
 * clear writes whatever store.clear() returns under a "cleared" key.
 */
package ca.lanrazo.server.api.http;

import ca.lanrazo.server.core.ExceptionStore;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@code /debug/exceptions}: lists, fetches, and clears the exceptions
 * held by the {@link ExceptionStore}.
 */
public final class DebugHandler {

    private static final int DEFAULT_LIMIT = 50;

    private final ExceptionStore store;

    public DebugHandler(ExceptionStore store) {
        this.store = store;
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        return List.of(
                Route.get("/debug/exceptions", "listCapturedExceptions", this::list),
                Route.get("/debug/exceptions/{exc_id}", "getCapturedException", this::get),
                Route.delete("/debug/exceptions", "clearCapturedExceptions", this::clear));
    }

    void list(Context ctx) {
        // A missing or non-integer limit, such as "abc" or "5.5", becomes 50, while " 20 " is
        // trimmed to 20; negative numbers pass through unchanged.
        int limit = parseIntOr(ctx.queryParam("limit"), DEFAULT_LIMIT);
        // Either filter is null when its parameter is absent and is handed to the store as is.
        String projectId = ctx.queryParam("project_id");
        String since = ctx.queryParam("since");
        ctx.json(store.list(limit, projectId, since));
    }

    void get(Context ctx) {
        String id = ctx.pathParam("exc_id");
        store.get(id).ifPresentOrElse(
                ctx::json,
                () -> error(ctx, 404, "not_found", "no such captured exception: " + id));
    }

    void clear(Context ctx) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("cleared", store.clear());
        ctx.json(body);
    }

    private static int parseIntOr(@Nullable String raw, int fallback) {
        if (raw == null) return fallback;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void error(Context ctx, int status, String code, String message) {
        // LinkedHashMap keeps "code" ahead of "message" in the JSON output.
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }
}
