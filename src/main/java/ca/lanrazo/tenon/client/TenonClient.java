package ca.lanrazo.tenon.client;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignFileRequest;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PartPlacement;
import ca.lanrazo.tenon.api.PartSummary;
import ca.lanrazo.tenon.api.PieceOutline;
import ca.lanrazo.tenon.api.ProductSummary;
import ca.lanrazo.tenon.api.SizingReport;
import ca.lanrazo.tenon.api.TabPoint;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.CamTabs;
import ca.lanrazo.tenon.api.cam.CamTool;
import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.api.cam.SendResult;
import ca.lanrazo.tenon.api.export.ExportBundle;
import ca.lanrazo.tenon.api.export.ExportManifest;
import ca.lanrazo.tenon.api.export.ExportRequest;
import ca.lanrazo.tenon.api.json.JsonMappers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Typed Java client for the Tenon server. Each method maps to one server
 * route and returns Java objects; the HTTP details are hidden.
 *
 * <p>
 * {@link #subscribe} returns a {@link DesignSubscription} for live events on
 * the design WebSocket ({@code /designs/{id}/events}).
 */
public final class TenonClient {

    /**
     * Limits only the WebSocket handshake in subscribe; REST calls are not bound by it.
     */
    private static final Duration WS_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private final String wsBaseUrl;
    private final java.net.http.HttpClient http;
    private final ObjectMapper mapper;
    private final HttpTransport transport;

    public TenonClient(String baseUrl) {
        String normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.wsBaseUrl = normalized.replaceFirst("^http", "ws");
        // One HttpClient serves both the REST transport and every event WebSocket, so
        // subscriptions share its connection settings.
        this.http = java.net.http.HttpClient.newHttpClient();
        this.mapper = JsonMappers.newObjectMapper();
        this.transport = new HttpTransport(normalized, http, mapper);
    }

    // ---- Discovery ----

    public List<ProductSummary> listProducts() {
        return transport.getList("/products", new TypeReference<List<ProductSummary>>() {
        });
    }

    public String describeProduct(String product) {
        return transport.getText("/products/" + enc(product));
    }

    public String describeStock() {
        return transport.getText("/stock");
    }

    // ---- Engraving ----

    /** Engraving font ids ({@code GET /engraving-fonts}). */
    public List<String> engravingFonts() {
        return transport.getList("/engraving-fonts", new TypeReference<List<String>>() {
        });
    }

    // ---- Design ----

    public DesignView createDesign() {
        // An empty JSON object is sent because the route is a POST that takes no fields.
        return transport.post("/designs", Map.of(), DesignView.class);
    }

    public DesignView loadDesign(String path) {
        return transport.post("/designs/load", new DesignFileRequest(path), DesignView.class);
    }

    public DesignView getDesign(String id) {
        return transport.get("/designs/" + enc(id), DesignView.class);
    }

    public DesignView setStock(String id, Map<String, Object> patch) {
        // The patch map is wrapped under a "patch" key rather than sent as the body itself.
        return transport.patch("/designs/" + enc(id) + "/stock", Map.of("patch", patch), DesignView.class);
    }

    public DesignView addItem(String id, String product, int quantity) {
        return addItem(id, product, quantity, null);
    }

    /** Add an item, optionally carrying engraving {@code decals}. */
    public DesignView addItem(String id, String product, int quantity, List<Decal> decals) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("product", product);
        body.put("quantity", quantity);
        // A null decals list leaves the key out entirely, which differs from sending an empty
        // list.
        if (decals != null) {
            body.put("decals", decals);
        }
        return transport.post("/designs/" + enc(id) + "/items", body, DesignView.class);
    }

    public DesignView setItem(String id, String itemId, Map<String, Object> params, Integer quantity) {
        return setItem(id, itemId, params, quantity, null);
    }

    /**
     * Patch a placed item. Null arguments are left out of the request.
     */
    public DesignView setItem(String id, String itemId, Map<String, Object> params,
            Integer quantity, List<Decal> decals) {
        // LinkedHashMap keeps keys in insertion order and, unlike Map.of, permits a body with no
        // keys when every argument is null.
        Map<String, Object> body = new LinkedHashMap<>();
        if (params != null) {
            body.put("params", params);
        }
        if (quantity != null) {
            body.put("quantity", quantity);
        }
        if (decals != null) {
            body.put("decals", decals);
        }
        return transport.patch("/designs/" + enc(id) + "/items/" + enc(itemId), body, DesignView.class);
    }

    public DesignView removeItem(String id, String itemId) {
        return transport.delete("/designs/" + enc(id) + "/items/" + enc(itemId), DesignView.class);
    }

    // ---- Derived views ----

    public String sheet(String id) {
        return transport.getText("/designs/" + enc(id) + "/sheet");
    }

    public String sheet(String id, double board) {
        // Locale.ROOT keeps the decimal point a dot in any default locale, so 1.5 stays "1.5"
        // rather than "1,5"; the value goes through %s, not enc.
        return transport.getText(String.format(java.util.Locale.ROOT, "/designs/%s/sheet?board=%s", enc(id), board));
    }

    public List<PartSummary> parts(String id) {
        return transport.getList("/designs/" + enc(id) + "/parts", new TypeReference<List<PartSummary>>() {
        });
    }

    public SizingReport sizing(String id) {
        return transport.get("/designs/" + enc(id) + "/sizing", SizingReport.class);
    }

    public List<TabPoint> tabs(String id) {
        return transport.getList("/designs/" + enc(id) + "/tabs", new TypeReference<List<TabPoint>>() {
        });
    }

    // ---- Placement ----

    public List<PartPlacement> placements(String id) {
        return transport.getList("/designs/" + enc(id) + "/placements", new TypeReference<List<PartPlacement>>() {
        });
    }

    // ---- Layout ----

    public LayoutView getLayout(String id) {
        return transport.get("/designs/" + enc(id) + "/layout", LayoutView.class);
    }

    public LayoutView setLayoutMode(String id, String mode) {
        return transport.post("/designs/" + enc(id) + "/layout/mode", Map.of("mode", mode), LayoutView.class);
    }

    public LayoutView placePiece(String id, String pieceId, int board, double x, double y, int rotationDeg) {
        // Keys are snake_case to match the wire names the server reads.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("piece_id", pieceId);
        body.put("board", board);
        body.put("x", x);
        body.put("y", y);
        body.put("rotation_deg", rotationDeg);
        return transport.post("/designs/" + enc(id) + "/layout/place", body, LayoutView.class);
    }

    public LayoutView unplacePiece(String id, String pieceId) {
        return transport.post("/designs/" + enc(id) + "/layout/unplace", Map.of("piece_id", pieceId), LayoutView.class);
    }

    public LayoutView autoFillLayout(String id) {
        return transport.post("/designs/" + enc(id) + "/layout/auto", Map.of(), LayoutView.class);
    }

    public PieceOutline pieceOutline(String id, String pieceId) {
        return transport.get("/designs/" + enc(id) + "/pieces/" + enc(pieceId) + "/outline", PieceOutline.class);
    }

    // ---- Export ----

    /** Build the export bundle and return it in the response. */
    public ExportBundle export(String id) {
        return transport.post("/designs/" + enc(id) + "/export", Map.of(), ExportBundle.class);
    }

    /** Build the export bundle and write it to {@code dir} on the server's disk. */
    public ExportManifest exportToFolder(String id, String dir) {
        return exportToFolder(id, dir, false);
    }

    /** As {@link #exportToFolder(String, String)}, optionally including STEP output. */
    public ExportManifest exportToFolder(String id, String dir, boolean includeStep) {
        return transport.post("/designs/" + enc(id) + "/export/files", new ExportRequest(dir, includeStep),
                ExportManifest.class);
    }

    // ---- LanraZo integration ----

    /**
     * The CAM tool library ({@code GET /cam/tools}).
     */
    public List<CamTool> camTools() {
        return transport.getList("/cam/tools", new TypeReference<List<CamTool>>() {
        });
    }

    /**
     * As {@link #camTools()}, scoped to machine {@code machine}; a null or
     * blank machine requests the unscoped list.
     */
    public List<CamTool> camTools(String machine) {
        // Null and blank both fall back to the unscoped route rather than sending an empty machine
        // parameter.
        String path = (machine == null || machine.isBlank())
            ? "/cam/tools"
            : "/cam/tools?machine=" + enc(machine);
        return transport.getList(path, new TypeReference<List<CamTool>>() {
        });
    }

    /**
     * Set the design's CAM settings: engrave and cut tools, tabs, material and
     * outline scoring. The tool ids are LanraZo-side (from {@link #camTools()}).
     */
    public DesignView setCamSettings(String id, String engraveTool, String cutTool, CamTabs tabs, String material,
            boolean scoreOutlines) {
        return transport.patch("/designs/" + enc(id) + "/cam",
                new CamSettings(engraveTool, cutTool, tabs, material, scoreOutlines), DesignView.class);
    }

    public DesignView setCamSettings(String id, CamSettings settings) {
        return transport.patch("/designs/" + enc(id) + "/cam", settings, DesignView.class);
    }

    /** Ask the server to send the design to LanraZo. */
    public SendResult sendToLanraZo(String id, SendRequest req) {
        return transport.post("/designs/" + enc(id) + "/send", req, SendResult.class);
    }

    /**
     * Delete a design server-side; the counterpart to
     * {@link #createDesign}/{@link #loadDesign}.
     */
    public void closeDesign(String id) {
        // Nothing is returned; failures surface only as exceptions from the transport.
        transport.delete("/designs/" + enc(id));
    }

    /**
     * Persist the design to {@code path}, resolved on the <em>server's</em> disk.
     */
    public void saveDesign(String id, String path) {
        // The path is resolved on the server, so a client-local path may not exist there.
        transport.post("/designs/" + enc(id) + "/save", new DesignFileRequest(path));
    }

    // ---- Real-time events ----

    /**
     * Subscribe to a design's live event stream over its WebSocket
     * ({@code /designs/{id}/events}). Events are delivered to {@code listener};
     * the returned {@link DesignSubscription} exposes
     * {@link DesignSubscription#close()}.
     */
    public DesignSubscription subscribe(String id, DesignListener listener) {
        // Built from wsBaseUrl so the event socket uses the ws or wss scheme matching the HTTP
        // base.
        URI eventsUri = URI.create(wsBaseUrl + "/designs/" + enc(id) + "/events");
        return new DesignSubscription(eventsUri, mapper, http, WS_CONNECT_TIMEOUT, listener);
    }

    /**
     * Encodes one path segment or query value so ids containing "/" or "?" cannot change the
     * route; URLEncoder turns a space into "+", not "%20".
     */
    private static String enc(String seg) {
        return URLEncoder.encode(seg, StandardCharsets.UTF_8);
    }
}
