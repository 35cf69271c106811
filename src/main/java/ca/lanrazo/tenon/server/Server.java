package ca.lanrazo.tenon.server;

import ca.lanrazo.tenon.api.ErrorResponse;
import ca.lanrazo.tenon.api.json.JsonMappers;
import ca.lanrazo.tenon.server.api.CamHandler;
import ca.lanrazo.tenon.server.api.ComponentsHandler;
import ca.lanrazo.tenon.server.api.DesignFilesHandler;
import ca.lanrazo.tenon.server.api.DesignsHandler;
import ca.lanrazo.tenon.server.api.HttpError;
import ca.lanrazo.tenon.server.api.LayoutHandler;
import ca.lanrazo.tenon.server.api.OpenApiHandler;
import ca.lanrazo.tenon.server.api.ProductsHandler;
import ca.lanrazo.tenon.server.cam.LanraZoCam;
import ca.lanrazo.tenon.server.catalog.ProductRegistry;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.LayoutIncompleteException;
import ca.lanrazo.tenon.server.ws.DesignEvents;

import io.javalin.Javalin;
import io.javalin.http.HttpResponseException;
import io.javalin.json.JavalinJackson;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the tenon-server Javalin app: the catalog, design, file, layout, component and CAM
 * routes, the design event socket, {@code /health} and the OpenAPI document. Built but not
 * started — the caller calls {@code start}/{@code stop}.
 *
 * <p>Settings from the environment: {@code LANRAZO_URL} names LanraZo (default
 * {@code http://localhost:8787}); {@code TENON_COMPONENTS} the component-library file (default
 * {@code ~/.tenon/components.yaml}).
 */
public final class Server {

    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    /** Where LanraZo answers unless {@code LANRAZO_URL} names another address. */
    static final String DEFAULT_LANRAZO_URL = "http://localhost:8787";

    private Server() {}

    /** The app with its settings read from the environment. */
    public static Javalin create() {
        // A blank variable counts as unset, and set values are trimmed.
        String lanrazo = System.getenv("LANRAZO_URL");
        String components = System.getenv("TENON_COMPONENTS");
        return create(lanrazo == null || lanrazo.isBlank() ? DEFAULT_LANRAZO_URL : lanrazo.trim(),
                components == null || components.isBlank()
                        ? Path.of(System.getProperty("user.home"), ".tenon", "components.yaml")
                        : Path.of(components.trim()));
    }

    /**
     * The app talking to LanraZo at {@code lanrazoUrl} and keeping its components in
     * {@code componentLibrary}.
     */
    public static Javalin create(String lanrazoUrl, Path componentLibrary) {
        ProductRegistry products = new ProductRegistry();
        DesignEvents events = new DesignEvents();
        // The registry publishes through events, and attach lets events read the registry back.
        // Both links exist before any route is registered.
        DesignRegistry designs = new DesignRegistry(events);
        events.attach(designs);
        OpenApiHandler openApi = OpenApiHandler.fromClasspath();
        return Javalin.create(cfg -> {
            cfg.jsonMapper(new JavalinJackson(JsonMappers.newObjectMapper(), true));
            // Health needs no other service, so it answers even while LanraZo is down.
            cfg.routes.get("/health", ctx -> ctx.json(Map.of("status", "ok")));
            cfg.routes.get("/openapi.json", openApi);
            new ProductsHandler(products).register(cfg);
            new DesignsHandler(products, designs).register(cfg);
            new DesignFilesHandler(products, designs).register(cfg);
            new LayoutHandler(designs).register(cfg);
            new ComponentsHandler(designs, componentLibrary).register(cfg);
            new CamHandler(designs, new LanraZoCam(lanrazoUrl)).register(cfg);
            events.register(cfg);
            // Every failure answers with the ErrorResponse envelope the client decodes.
            cfg.routes.exception(HttpError.class, (e, ctx) ->
                    ctx.status(e.status()).json(new ErrorResponse(e.code(), e.getMessage())));
            // A layout that cannot be completed is reported as 422.
            cfg.routes.exception(LayoutIncompleteException.class, (e, ctx) ->
                    ctx.status(422).json(new ErrorResponse("layout_incomplete", e.getMessage())));
            // These are Javalin's own status errors, which are reported with the generic
            // invalid_request code.
            cfg.routes.exception(HttpResponseException.class, (e, ctx) ->
                    ctx.status(e.getStatus()).json(new ErrorResponse("invalid_request", e.getMessage())));
            cfg.routes.exception(Exception.class, (e, ctx) -> {
                // The stack trace stays in the log. The client gets a fixed message with no
                // details.
                LOG.error("Unhandled exception on {} {}", ctx.method(), ctx.path(), e);
                ctx.status(500).json(new ErrorResponse("internal", "internal server error"));
            });
        });
    }
}
