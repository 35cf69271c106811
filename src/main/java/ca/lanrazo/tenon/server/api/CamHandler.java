package ca.lanrazo.tenon.server.api;

import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.server.cam.LanraZoCam;
import ca.lanrazo.tenon.server.cam.SendPlan;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

/**
 * The LanraZo integration over HTTP: LanraZo's tool presets ({@code GET /cam/tools}), a design's
 * CAM settings ({@code PATCH /designs/{id}/cam}) and the send of a saved design to LanraZo
 * ({@code POST /designs/{id}/send}). While LanraZo does not answer, the routes that need it are a
 * 502 {@code cam_unavailable}; a send that cannot be planned is a 400.
 */
public final class CamHandler {

    private final DesignRegistry designs;
    private final LanraZoCam cam;

    /**
     * @param designs the registry hosting the live design sessions
     * @param cam     LanraZo, reached through the client library
     */
    public CamHandler(DesignRegistry designs, LanraZoCam cam) {
        this.designs = designs;
        this.cam = cam;
    }

    /** Register the CAM endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        cfg.routes.get("/cam/tools", this::tools);
        cfg.routes.patch("/designs/{id}/cam", this::setCam);
        cfg.routes.post("/designs/{id}/send", this::send);
    }

    /** LanraZo's tool presets, optionally scoped to a machine ({@code ?machine=laser|router}). */
    private void tools(Context ctx) {
        // This fails fast with a 502 before any request goes to LanraZo.
        requireLanraZo();
        try {
            ctx.json(cam.tools(ctx.queryParam("machine")));
        } catch (LanraZoException e) {
            throw unavailable(e);
        }
    }

    /** Replace the design's CAM settings. */
    private void setCam(Context ctx) {
        // An empty body passes null to setCam.
        CamSettings settings = ctx.body().isBlank() ? null : ctx.bodyAsClass(CamSettings.class);
        DesignSession session = find(ctx);
        session.setCam(settings);
        ctx.json(DesignViews.fromSession(session));
    }

    /** Plan the send from the live design, then create each panel's LanraZo project. */
    private void send(Context ctx) {
        // An empty body plans with a null request.
        SendRequest req = ctx.body().isBlank() ? null : ctx.bodyAsClass(SendRequest.class);
        DesignSession session = find(ctx);
        SendPlan plan;
        try {
            // Planning comes before the LanraZo check, so a bad request is a 400 even while
            // LanraZo is down.
            plan = SessionSend.plan(session, req);
        } catch (IllegalArgumentException e) {
            throw HttpError.badRequest("invalid_request", e.getMessage());
        }
        requireLanraZo();
        try {
            // LanraZo can still stop answering after the check. The catch maps that failure the
            // same way.
            ctx.json(cam.send(plan));
        } catch (LanraZoException e) {
            throw unavailable(e);
        }
    }

    private void requireLanraZo() {
        if (!cam.reachable()) {
            throw HttpError.badGateway("LanraZo isn't running at " + cam.baseUrl());
        }
    }

    /** A LanraZo that stopped answering is {@code cam_unavailable}; any other LanraZo failure a 502 {@code cam_error}. */
    private HttpError unavailable(LanraZoException e) {
        // Status 0 means no HTTP answer came back. Any real status from LanraZo becomes cam_error.
        return e.status() == 0
                ? HttpError.badGateway("LanraZo isn't running at " + cam.baseUrl() + ": " + e.getMessage())
                : new HttpError(502, "cam_error", e.getMessage());
    }

    private DesignSession find(Context ctx) {
        String id = ctx.pathParam("id");
        // An unknown id answers 404.
        return designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
    }
}
