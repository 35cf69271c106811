package ca.lanrazo.server.api.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.javalin.http.Context;
import io.javalin.http.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Serves the bundled OpenAPI spec as JSON. The YAML spec
 * ({@code SPEC_RESOURCE}) is read from the classpath, parsed into a Jackson
 * {@link JsonNode} and written out as JSON once, in {@link #fromClasspath()};
 * each request returns that cached string.
 */
public final class OpenApiHandler implements Handler {

    static final String SPEC_RESOURCE = "/openapi.json";

    private final String specJson;

    OpenApiHandler(String specJson) {
        this.specJson = specJson;
    }

    public static OpenApiHandler fromClasspath() {
        // Loaded once here; a missing or unparsable spec fails at construction, not on first
        // request.
        return new OpenApiHandler(loadSpecAsJson(SPEC_RESOURCE));
    }

    @Override
    public void handle(Context ctx) {
        // Returns the same precomputed string every time; the YAML is never re-read.
        ctx.contentType("application/json").result(specJson);
    }

    private static String loadSpecAsJson(String resource) {
        try (InputStream in = OpenApiHandler.class.getResourceAsStream(resource)) {
            if (in == null) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent.
                throw new IllegalStateException(resource + " not found on classpath");
            }
            JsonNode tree = new YAMLMapper().readTree(in);
            // Round-trips through a tree so the served output is JSON, not the YAML source.
            return new ObjectMapper().writeValueAsString(tree);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to read " + resource, e);
        }
    }
}
