package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.PlacedPiece;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;
import ca.lanrazo.tenon.server.design.SessionLayout;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.NoSuchElementException;

/**
 * The placement tool over HTTP: read a design's layout view, set the layout mode,
 * place/unplace a piece, auto-fill, and read a piece's outline. Each request works on a
 * {@link SessionLayout} over the resolved design session. Placement errors surface as 422s.
 */
public final class LayoutHandler {

    private final DesignRegistry designs;

    /**
     * @param designs the registry hosting the live design sessions
     */
    public LayoutHandler(DesignRegistry designs) {
        this.designs = designs;
    }

    /** Register the layout endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        cfg.routes.get("/designs/{id}/layout", this::get);
        cfg.routes.post("/designs/{id}/layout/mode", this::mode);
        cfg.routes.post("/designs/{id}/layout/place", this::place);
        cfg.routes.post("/designs/{id}/layout/unplace", this::unplace);
        cfg.routes.post("/designs/{id}/layout/auto", this::auto);
        cfg.routes.get("/designs/{id}/pieces/{pieceId}/outline", this::outline);
    }

    /** The current layout view. */
    private void get(Context ctx) {
        // Each request builds a fresh SessionLayout over the session. Nothing layout-specific is
        // kept between requests here.
        ctx.json(layout(ctx).view());
    }

    /** A piece's outline; an unknown piece is a 404. */
    private void outline(Context ctx) {
        try {
            // An unknown piece is a 404. An unknown design already fails with a 404 inside
            // layout().
            ctx.json(layout(ctx).outline(ctx.pathParam("pieceId")));
        } catch (NoSuchElementException e) {
            throw HttpError.notFound(e.getMessage());
        }
    }

    /** Set the layout mode. */
    private void mode(Context ctx) {
        // A blank body skips JSON binding and reports missing mode as a 400.
        ModeRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(ModeRequest.class);
        if (req == null || req.mode() == null) {
            throw HttpError.badRequest("invalid_request", "missing mode");
        }
        SessionLayout layout = layout(ctx);
        try {
            // SessionLayout validates the mode string. An unknown mode is a 400, unlike placement
            // errors, which are 422s.
            layout.setMode(req.mode());
        } catch (IllegalArgumentException e) {
            throw HttpError.badRequest("invalid_request", e.getMessage());
        }
        ctx.json(layout.view());
    }

    /** Place (or re-edit) a piece; a rejected placement is a 422. */
    private void place(Context ctx) {
        PlaceRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(PlaceRequest.class);
        // Boxed fields make an omitted JSON field null instead of 0, so a missing coordinate is a
        // 400 rather than a placement at 0.
        if (req == null || req.pieceId() == null || req.board() == null || req.x() == null || req.y() == null) {
            throw HttpError.badRequest("invalid_request", "missing piece_id, board, x or y");
        }
        SessionLayout layout = layout(ctx);
        try {
            // An absent rotation means 0 degrees. Both argument and state rejections become a 422
            // invalid_placement.
            layout.place(new PlacedPiece(req.pieceId(), req.board(), req.x(), req.y(),
                    req.rotationDeg() == null ? 0 : req.rotationDeg()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw HttpError.unprocessable("invalid_placement", e.getMessage());
        }
        ctx.json(layout.view());
    }

    /** Take a piece off the table. */
    private void unplace(Context ctx) {
        UnplaceRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(UnplaceRequest.class);
        if (req == null || req.pieceId() == null) {
            throw HttpError.badRequest("invalid_request", "missing piece_id");
        }
        SessionLayout layout = layout(ctx);
        try {
            // Only IllegalStateException is mapped to 422. Any other exception from unplace is not
            // turned into an HttpError here.
            layout.unplace(req.pieceId());
        } catch (IllegalStateException e) {
            throw HttpError.unprocessable("invalid_placement", e.getMessage());
        }
        ctx.json(layout.view());
    }

    /** Auto-fill the layout. */
    private void auto(Context ctx) {
        SessionLayout layout = layout(ctx);
        try {
            // Takes no body. Any IllegalStateException from auto-fill is a 422.
            layout.autoFill();
        } catch (IllegalStateException e) {
            throw HttpError.unprocessable("invalid_placement", e.getMessage());
        }
        ctx.json(layout.view());
    }

    /** Resolve the design session from the path id and open a layout over it. */
    private SessionLayout layout(Context ctx) {
        String id = ctx.pathParam("id");
        DesignSession session = designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
        // The layout wraps the live session, so anything it changes is held by that session, not
        // by this object.
        return new SessionLayout(session);
    }

    /** Mode body: the mode to set. */
    private record ModeRequest(String mode) {}

    /** Place/re-edit body: the piece, its board, its position, and an optional rotation. */
    private record PlaceRequest(String pieceId, Integer board, Double x, Double y, Integer rotationDeg) {}

    /** Unplace body: the piece to take off the table. */
    private record UnplaceRequest(String pieceId) {}
}
