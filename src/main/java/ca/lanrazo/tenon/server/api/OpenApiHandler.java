package ca.lanrazo.tenon.server.api;

import io.javalin.http.Context;
import io.javalin.http.Handler;

/**
 * Serves the OpenAPI contract for the local HTTP API, as JSON. The spec is loaded from
 * the classpath ({@code openapi.yaml}) and converted to JSON once, when the handler is
 * built. {@link #handle} answers with {@code application/json}.
 */
public final class OpenApiHandler implements Handler {

    /** Classpath resource holding the document. */
    static final String SPEC_RESOURCE = "/openapi.yaml";

    private final String specJson;

    /**
     * Package-private: outside this package, fromClasspath is the only way to build a handler.
     */
    OpenApiHandler(String specJson) {
        this.specJson = specJson;
    }

    /** Build the handler over the contract bundled on the classpath. */
    public static OpenApiHandler fromClasspath() {
        // Loading and conversion happen once here, so a failure surfaces while building the
        // handler, not on a request.
        return new OpenApiHandler(ClasspathSpec.loadAsJson(SPEC_RESOURCE));
    }

    @Override
    public void handle(Context ctx) {
        // The cached JSON text is written raw with its content type set explicitly, so it is not
        // serialized again.
        ctx.contentType("application/json").result(specJson);
    }
}
