package ca.lanrazo.server.api.http;

import ca.lanrazo.server.core.ExceptionCapture;

import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared helper for the API handlers: records an exception through
 * {@link ExceptionCapture}, keyed off the current request.
 */
public final class HttpCaptures {

    private HttpCaptures() {
    }

    /**
     * Capture {@code t}, keyed off the current request (method + path), with
     * the raw path-param map folded in as context. The project id is taken
     * from the {@code id} path param when present.
     */
    public static void capture(Context ctx, Throwable t) {
        // Copies the path params so the context map can be extended without touching Javalin's own
        // map.
        Map<String, Object> context = new LinkedHashMap<>(ctx.pathParamMap());
        // A null projectId is fine for routes without an "id" path param.
        String projectId = ctx.pathParamMap().get("id");
        ExceptionCapture.capture(
                ctx.method() + " " + ctx.path(),
                projectId,
                t,
                context);
    }
}
