package ca.lanrazo.tenon.client;

import ca.lanrazo.tenon.api.AddComponentRequest;
import ca.lanrazo.tenon.api.ComponentSummary;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.SaveComponentRequest;
import ca.lanrazo.tenon.api.json.JsonMappers;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Typed client for the components registry and the "save design as component" flow. Each call maps
 * to one endpoint; transport and error decoding come from {@link HttpTransport}.
 */
public final class ComponentClient {

    private final HttpTransport transport;

    /** @param baseUrl the core server's REST root, e.g. {@code http://localhost:8080}. */
    public ComponentClient(String baseUrl) {
        String normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.transport = new HttpTransport(normalized, HttpClient.newHttpClient(), JsonMappers.newObjectMapper());
    }

    /** {@code GET /components} — the reusable components in the registry. */
    public List<ComponentSummary> list() {
        // An anonymous TypeReference subclass keeps the element type so Jackson decodes
        // ComponentSummary items instead of maps.
        return transport.getList("/components", new TypeReference<List<ComponentSummary>>() {});
    }

    /** {@code POST /designs/{id}/save-component} with just the registered name and no item id. */
    public ComponentSummary save(String designId, String name) {
        // A null itemId is sent as-is; with the snake_case mapper it is written as item_id: null.
        return save(designId, name, null);
    }

    /** {@code POST /designs/{id}/save-component} saving the named {@code itemId} under {@code name}. */
    public ComponentSummary save(String designId, String name, String itemId) {
        // The design id is URL-encoded so that a slash or space in it stays inside one path
        // segment.
        return transport.post("/designs/" + enc(designId) + "/save-component",
                new SaveComponentRequest(name, itemId), ComponentSummary.class);
    }

    /** {@code POST /designs/{id}/components} with just the registry name. */
    public DesignView add(String designId, String name) {
        // Quantity and params are left null for the server to default.
        return add(designId, name, null, null);
    }

    /** {@code POST /designs/{id}/components} — with quantity and param overrides. */
    public DesignView add(String designId, String name, Integer quantity, Map<String, Object> params) {
        return transport.post("/designs/" + enc(designId) + "/components",
                new AddComponentRequest(name, quantity, params), DesignView.class);
    }

    /** {@code DELETE /components/{name}} — drops the registry entry. */
    public void remove(String name) {
        // The void delete ignores any response body; a non-2xx response still throws.
        transport.delete("/components/" + enc(name));
    }

    private static String enc(String segment) {
        // URLEncoder uses form encoding, so a space becomes "+"; in a path "+" stays literal, so it
        // is sent as "%20".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
