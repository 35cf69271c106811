package ca.lanrazo.server.api.http;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Handler;

import java.util.List;

/**
 * Registration record for one HTTP route. Each domain handler exposes a
 * {@code routes(): List<Route>} that names every endpoint it owns.
 *
 * <p>Dispatch is a plain Javalin handler call; {@link #operationId} is
 * metadata only and isn't used for registration.
 */
public record Route(
        String method, String path, String operationId, Handler handler) {

    public static Route get(String path, String operationId, Handler handler) {
        return new Route("GET", path, operationId, handler);
    }

    public static Route post(String path, String operationId, Handler handler) {
        return new Route("POST", path, operationId, handler);
    }

    public static Route put(String path, String operationId, Handler handler) {
        return new Route("PUT", path, operationId, handler);
    }

    public static Route patch(String path, String operationId, Handler handler) {
        return new Route("PATCH", path, operationId, handler);
    }

    public static Route delete(String path, String operationId, Handler handler) {
        return new Route("DELETE", path, operationId, handler);
    }

    /**
     * Register every {@link Route} on the Javalin config, dispatching by
     * the route's HTTP verb. An unknown verb throws
     * {@link IllegalStateException}.
     */
    public static void registerAll(JavalinConfig cfg, List<Route> routes) {
        for (Route r : routes) {
            // The verb string must be one of the five upper-case names the factories produce;
            // anything else fails registration.
            switch (r.method) {
                case "GET" -> cfg.routes.get(r.path, r.handler);
                case "POST" -> cfg.routes.post(r.path, r.handler);
                case "PUT" -> cfg.routes.put(r.path, r.handler);
                case "PATCH" -> cfg.routes.patch(r.path, r.handler);
                case "DELETE" -> cfg.routes.delete(r.path, r.handler);
                default -> throw new IllegalStateException("unsupported method: " + r.method);
            }
        }
    }
}
