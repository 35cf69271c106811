package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.product.Product;
import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.PartSummary;
import ca.lanrazo.tenon.api.export.ExportBundle;
import ca.lanrazo.tenon.api.export.ExportedFile;
import ca.lanrazo.tenon.server.catalog.ProductRegistry;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The design-session endpoints: create a session, read it, and edit it — set the stock,
 * add a product item (by id), set an item's params, remove an item. Every response after
 * a change is the full current {@link DesignView}.
 * Also reads a design's current sheet SVG, parts, sizing, tabs and placements, and
 * closes a session. Validation defers to the session and the registry; an
 * unresolvable id is a 404, a bad param a 400.
 */
public final class DesignsHandler {

    /** HTTP 201 Created. */
    private static final int CREATED = 201;
    /** HTTP 204 No Content. */
    private static final int NO_CONTENT = 204;

    private final ProductRegistry products;
    private final DesignRegistry designs;

    /**
     * @param products the registry resolving a product id to the {@link Product} added to a design
     * @param designs  the registry hosting the live design sessions
     */
    public DesignsHandler(ProductRegistry products, DesignRegistry designs) {
        this.products = products;
        this.designs = designs;
    }

    /** Register the design-session endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        cfg.routes.post("/designs", this::create);
        cfg.routes.get("/designs/{id}", this::get);
        cfg.routes.patch("/designs/{id}/stock", this::setStock);
        cfg.routes.post("/designs/{id}/items", this::addItem);
        cfg.routes.patch("/designs/{id}/items/{itemId}", this::setItem);
        cfg.routes.delete("/designs/{id}/items/{itemId}", this::removeItem);
        cfg.routes.get("/designs/{id}/sheet", this::sheet);
        cfg.routes.get("/designs/{id}/parts", this::parts);
        cfg.routes.get("/designs/{id}/sizing", this::sizing);
        cfg.routes.get("/designs/{id}/tabs", this::tabs);
        cfg.routes.get("/designs/{id}/placements", this::placements);
        cfg.routes.post("/designs/{id}/export", this::export);
        cfg.routes.delete("/designs/{id}", this::close);
    }

    /** Open a fresh design session. */
    private void create(Context ctx) {
        ctx.status(CREATED).json(view(designs.create()));
    }

    /** Read a design's full current state. */
    private void get(Context ctx) {
        ctx.json(view(find(ctx)));
    }

    /** Apply a sparse stock patch. */
    private void setStock(Context ctx) {
        // A blank body skips JSON binding and reports missing patch as a 400 rather than a parse
        // failure.
        PatchRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(PatchRequest.class);
        if (req == null || req.patch() == null) {
            throw HttpError.badRequest("invalid_request", "missing patch");
        }
        // The body is validated before the session lookup, so a bad body on an unknown design is a
        // 400, not a 404.
        DesignSession session = find(ctx);
        try {
            // The session rejects bad field values with IllegalArgumentException, which becomes a
            // 400 invalid_params.
            session.setStock(req.patch());
        } catch (IllegalArgumentException e) {
            throw HttpError.badRequest("invalid_params", e.getMessage());
        }
        ctx.json(view(session));
    }

    /** Add a product item; quantity defaults to 1. */
    private void addItem(Context ctx) {
        AddItemRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(AddItemRequest.class);
        // A blank body and a body without product both end in the same missing-product 400.
        String productId = req == null ? null : req.product();
        if (productId == null) {
            throw HttpError.badRequest("invalid_request", "missing product");
        }
        // The product is resolved before the design, so an unknown product reports its own 404
        // message even when the design id is unknown too.
        Product product = products.get(productId)
                .orElseThrow(() -> HttpError.notFound("unknown product: " + productId));
        DesignSession session = find(ctx);
        try {
            // Only an absent quantity defaults to 1. An explicit value, including 0 or a negative,
            // goes to the session as is, and any IllegalArgumentException there becomes a 400.
            session.addItem(product, null, req.quantity() == null ? 1 : req.quantity(),
                    DecalMapping.toEngine(req.decals()));
        } catch (IllegalArgumentException e) {
            throw HttpError.badRequest("invalid_request", e.getMessage());
        }
        ctx.status(CREATED).json(view(session));
    }

    /** Apply a sparse param patch to one item (and optionally set its quantity and decals). */
    private void setItem(Context ctx) {
        SetItemRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(SetItemRequest.class);
        if (req == null) {
            throw HttpError.badRequest("invalid_request", "missing body");
        }
        DesignSession session = find(ctx);
        try {
            // Null params, quantity and decals pass through as null. Decals stay null rather than
            // being mapped, so "not given" stays distinct from an empty list.
            session.setItem(ctx.pathParam("itemId"), req.params(), req.quantity(),
                    req.decals() == null ? null : DecalMapping.toEngine(req.decals()));
        } catch (NoSuchElementException e) {
            // An unknown item id is a 404, separate from an invalid patch's 400.
            throw HttpError.notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw HttpError.badRequest("invalid_params", e.getMessage());
        }
        ctx.json(view(session));
    }

    /** Remove an item. */
    private void removeItem(Context ctx) {
        DesignSession session = find(ctx);
        // A false return means no such item, so removing the same item twice gives a 404 the
        // second time.
        if (!session.removeItem(ctx.pathParam("itemId"))) {
            throw HttpError.notFound("unknown item: " + ctx.pathParam("itemId"));
        }
        ctx.json(view(session));
    }

    /** The current sheet, as SVG. */
    private void sheet(Context ctx) {
        DesignSession session = find(ctx);
        // An absent board is passed as width 0. sheetSvg decides what 0 means.
        ctx.contentType("image/svg+xml").result(session.sheetSvg(boardWidth(ctx)));
    }

    /** The parts of the current assembly with their quantities. */
    private void parts(Context ctx) {
        var assembly = find(ctx).assembly();
        ctx.json(assembly.parts().stream()
                .map(p -> new PartSummary(p.part().name(), p.quantity()))
                .toList());
    }

    /** The current sizing. */
    private void sizing(Context ctx) {
        ctx.json(find(ctx).sizing());
    }

    /** The current design's tab locations. */
    private void tabs(Context ctx) {
        ctx.json(find(ctx).tabLocations());
    }

    /** The current sheet's part placements. */
    private void placements(Context ctx) {
        ctx.json(find(ctx).placements());
    }

    /** The current design's export bundle, each file with its media type. */
    private void export(Context ctx) {
        // Files keep the bundle's order. Content is passed through unchanged.
        List<ExportedFile> files = find(ctx).exportBundle().stream()
                .map(f -> new ExportedFile(f.name(), mediaType(f.name()), f.content()))
                .toList();
        ctx.json(new ExportBundle(files));
    }

    /** The media type of an exported file: SVG by extension, otherwise plain text. */
    private static String mediaType(String name) {
        // The match is case-sensitive: "a.SVG" is served as text/plain.
        return name.endsWith(".svg") ? "image/svg+xml" : "text/plain";
    }

    /** Close a session; its id stops resolving afterwards. */
    private void close(Context ctx) {
        String id = ctx.pathParam("id");
        // A false return means the id was not open, so closing twice gives a 404 the second time.
        if (!designs.close(id)) {
            throw HttpError.notFound("unknown design: " + id);
        }
        ctx.status(NO_CONTENT);
    }

    /**
     * Every endpoint here resolves the session through this, so an unknown or closed id is always
     * a 404.
     */
    private DesignSession find(Context ctx) {
        String id = ctx.pathParam("id");
        return designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
    }

    /** The board width from the {@code board} query param, or 0 when it is absent or blank. */
    private static double boardWidth(Context ctx) {
        String board = ctx.queryParam("board");
        if (board == null || board.isBlank()) {
            // An explicit board=0 and a missing board give the same value.
            return 0.0;
        }
        try {
            // parseDouble trims surrounding whitespace and also accepts "NaN" and "Infinity",
            // which pass through unchanged.
            return Double.parseDouble(board);
        } catch (NumberFormatException e) {
            throw HttpError.badRequest("invalid_request", "board must be a number: " + board);
        }
    }

    /**
     * Uses the same mapping as file loading, so both return an identical view shape.
     */
    private static DesignView view(DesignSession session) {
        return DesignViews.fromSession(session);
    }

    /** A sparse stock-field patch — the raw field-id → value map. */
    private record PatchRequest(Map<String, Object> patch) {}

    /** Add-item body: the product to add, its quantity, and its decals. */
    private record AddItemRequest(String product, Integer quantity, List<Decal> decals) {}

    /** Set-item body: a sparse param patch (raw values), an optional quantity, and optional decals. */
    private record SetItemRequest(Map<String, Object> params, Integer quantity, List<Decal> decals) {}
}
