package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.io.ComponentLibraryIo;
import ca.lanrazo.tenon.api.AddComponentRequest;
import ca.lanrazo.tenon.api.ComponentSummary;
import ca.lanrazo.tenon.api.SaveComponentRequest;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The reusable-component library over HTTP, kept in one component-library file
 * ({@link ComponentLibraryIo}): list the components, save a design item (or the whole design)
 * as a component, add a component into a design, and drop one. An unknown design, item or
 * component is a 404; a library file that cannot be read or written is a 422.
 */
public final class ComponentsHandler {

    /** HTTP 201 Created. */
    private static final int CREATED = 201;
    /** HTTP 204 No Content. */
    private static final int NO_CONTENT = 204;

    private final DesignRegistry designs;
    private final Path library;

    /**
     * @param designs the registry hosting the live design sessions
     * @param library the component-library file (created on the first save)
     */
    public ComponentsHandler(DesignRegistry designs, Path library) {
        this.designs = designs;
        this.library = library;
    }

    /** Register the component endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        // Save and add act on a design picked by id; list and remove touch only the shared library
        // file.
        cfg.routes.get("/components", this::list);
        cfg.routes.post("/designs/{id}/save-component", this::save);
        cfg.routes.post("/designs/{id}/components", this::add);
        cfg.routes.delete("/components/{name}", this::remove);
    }

    /** The library's component names, in file order. */
    private void list(Context ctx) {
        ctx.json(names().stream().map(ComponentSummary::new).toList());
    }

    /** Save one item (or, with no item id, every item as a bundle) under the given name. */
    private void save(Context ctx) {
        // A blank body reads as no request and falls through to the missing-name 400 below, not to
        // a parse error.
        SaveComponentRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(SaveComponentRequest.class);
        // The name is trimmed, so "  shelf " is stored as "shelf". A null request cannot get past
        // this check, so req is non-null from here on.
        String name = req == null || req.name() == null ? "" : req.name().trim();
        if (name.isEmpty()) {
            throw HttpError.badRequest("invalid_request", "missing name");
        }
        DesignSession session = find(ctx);
        String itemId = req.itemId();
        try {
            // One lock on the handler serialises every read-modify-write of the library file.
            // names() and resolve() take the same monitor, which is re-entrant here.
            synchronized (this) {
                // toAbsolutePath gives a bare file name a parent directory. That directory must
                // exist before the first upsert creates the file.
                Files.createDirectories(library.toAbsolutePath().getParent());
                // With no item id, or a blank one, the whole design is saved as a bundle.
                if (itemId == null || itemId.isBlank()) {
                    List<LineItem> items = session.lineItems();
                    if (items.isEmpty()) {
                        // An empty design is refused rather than stored as a bundle with no items.
                        throw HttpError.unprocessable("empty_design", "the design has no items to save");
                    }
                    ComponentLibraryIo.upsertBundle(library, name, items);
                } else {
                    ComponentLibraryIo.upsert(library, name, session.lineItem(itemId));
                }
            }
        } catch (NoSuchElementException e) {
            // An unknown item id surfaces as NoSuchElementException and becomes a 404.
            throw HttpError.notFound(e.getMessage());
        } catch (IOException e) {
            throw HttpError.unprocessable("not_saved", "failed to save component to " + library + ": " + e.getMessage());
        }
        ctx.status(CREATED).json(new ComponentSummary(name));
    }

    /**
     * Add a component's items into the design: each with the request's params laid over its own,
     * its quantity multiplied by the request's quantity (one copy when absent).
     */
    private void add(Context ctx) {
        AddComponentRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(AddComponentRequest.class);
        if (req == null || req.name() == null || req.name().isBlank()) {
            throw HttpError.badRequest("invalid_request", "missing name");
        }
        DesignSession session = find(ctx);
        List<LineItem> items = resolve(req.name());
        // Each item's quantity is scaled by the copies. For example, a component item of quantity
        // 2 added with quantity 3 becomes 6.
        int copies = req.quantity() == null ? 1 : req.quantity();
        try {
            for (LineItem item : items) {
                // The component's params are copied so the request's overrides win per key without
                // touching the loaded item.
                Map<String, Object> params = new LinkedHashMap<>(item.params().toMap());
                if (req.params() != null) {
                    params.putAll(req.params());
                }
                session.addItem(item.product(), params, item.quantity() * copies, item.decals());
            }
        } catch (IllegalArgumentException e) {
            // The session rejects bad params with IllegalArgumentException; since they come from
            // the request, they are a 400, not a 422.
            throw HttpError.badRequest("invalid_params", e.getMessage());
        }
        ctx.status(CREATED).json(DesignViews.fromSession(session));
    }

    /** Drop a component from the library. */
    private void remove(Context ctx) {
        String name = ctx.pathParam("name");
        try {
            // The existence check and the removal share the lock, so no save or other removal can
            // slip in between them.
            synchronized (this) {
                if (!names().contains(name)) {
                    throw HttpError.notFound("unknown component: " + name);
                }
                ComponentLibraryIo.remove(library, name);
            }
        } catch (IOException e) {
            throw HttpError.unprocessable("not_saved", "failed to update " + library + ": " + e.getMessage());
        }
        ctx.status(NO_CONTENT);
    }

    /** The component names; a library that does not exist yet has none. */
    private synchronized List<String> names() {
        try {
            return ComponentLibraryIo.names(library);
        } catch (IOException e) {
            throw HttpError.unprocessable("not_loadable", "failed to read " + library + ": " + e.getMessage());
        }
    }

    /** A component's line items; an unknown name is a 404. */
    private synchronized List<LineItem> resolve(String name) {
        // Checking the name list first makes an unknown name a 404. A known name whose content
        // fails to resolve is a 422 instead.
        if (!names().contains(name)) {
            throw HttpError.notFound("unknown component: " + name);
        }
        try {
            return ComponentLibraryIo.resolve(library, name);
        } catch (IOException | IllegalArgumentException e) {
            throw HttpError.unprocessable("not_loadable", "failed to resolve component " + name + ": " + e.getMessage());
        }
    }

    private DesignSession find(Context ctx) {
        String id = ctx.pathParam("id");
        return designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
    }
}
