package ca.lanrazo.tenon.server.api;

import ca.lanrazo.tenon.api.DesignFileRequest;
import ca.lanrazo.tenon.api.export.ExportManifest;
import ca.lanrazo.tenon.api.export.ExportRequest;
import ca.lanrazo.tenon.server.catalog.ProductRegistry;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Design file persistence: load a saved design into a new server session, save a
 * session back to a file, and export a session's design files into a folder. The
 * request carries the path of the caller's file; the server reads and writes that path
 * directly. File handling is owned by {@link DesignFiles}; a failure surfaces as a 4xx.
 */
public final class DesignFilesHandler {

    /**
     * Used only by reSaveUpgraded, whose failures are logged rather than answered.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DesignFilesHandler.class);
    /** HTTP 201 Created. */
    private static final int CREATED = 201;
    /** HTTP 204 No Content. */
    private static final int NO_CONTENT = 204;

    private final ProductRegistry products;
    private final DesignRegistry designs;

    /**
     * @param products the product registry used when loading saved designs
     * @param designs  the registry hosting the live sessions files load into and save from
     */
    public DesignFilesHandler(ProductRegistry products, DesignRegistry designs) {
        this.products = products;
        this.designs = designs;
    }

    /** Register the file-persistence endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        cfg.routes.post("/designs/load", this::load);
        cfg.routes.post("/designs/{id}/save", this::save);
        cfg.routes.post("/designs/{id}/export/files", this::exportToFolder);
    }

    /**
     * Open a new session from the saved file at the request's path and return its view
     * (201). A load error is a 422, mapped from the loader's failure below.
     */
    private void load(Context ctx) {
        // The body is checked before loading, so a missing design_path is a 400 and never reaches
        // the loader's 422 mapping.
        Path file = filePath(ctx);
        DesignSession session;
        try {
            session = DesignFiles.load(file, products, designs);
        } catch (IOException | IllegalArgumentException e) {
            // missing/unreadable/malformed are all content problems → 422
            throw HttpError.unprocessable("not_loadable", "failed to load design from " + file + ": " + e.getMessage());
        }
        // Runs only after a successful load and before the response. It rewrites the same file the
        // session came from, and its outcome never changes the 201.
        reSaveUpgraded(file, session);
        ctx.status(CREATED).json(DesignViews.fromSession(session));
    }

    /**
     * Rewrite the just-loaded file from the session. Best-effort: a failure is only logged
     * and leaves the session loaded.
     */
    private static void reSaveUpgraded(Path file, DesignSession session) {
        try {
            // Both failure kinds are swallowed here so that a file that reads but cannot be
            // written, such as a read-only one, still opens.
            DesignFiles.save(file, session);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("failed to re-save the upgraded design to {}: {}", file, e.getMessage());
        }
    }

    /**
     * Save the session to the request's path. 204. A write error is a 422, mapped from
     * the saver's failure below.
     */
    private void save(Context ctx) {
        Path file = filePath(ctx);
        String id = ctx.pathParam("id");
        // The body is checked first, so a request with a bad body and an unknown id gets a 400,
        // not a 404.
        DesignSession session = designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
        try {
            DesignFiles.save(file, session);
        } catch (IOException | IllegalArgumentException e) {
            throw HttpError.unprocessable("not_saved", "failed to save design to " + file + ": " + e.getMessage());
        }
        ctx.status(NO_CONTENT);
    }

    /**
     * Export the session's design files into the folder named by the request's {@code dir},
     * optionally including the STEP model; the resulting manifest is returned.
     */
    private void exportToFolder(Context ctx) {
        ExportRequest req = exportRequest(ctx);
        // req.dir() is non-null and non-blank here, as exportRequest guarantees. A relative dir
        // resolves against the server's working directory.
        Path dir = Path.of(req.dir());
        String id = ctx.pathParam("id");
        DesignSession session = designs.get(id).orElseThrow(() -> HttpError.notFound("unknown design: " + id));
        ExportManifest manifest;
        try {
            manifest = DesignFiles.exportToFolder(dir, session, req.includeStep());
        } catch (IOException | IllegalArgumentException e) {
            throw HttpError.unprocessable("not_exported", "failed to export design to " + dir + ": " + e.getMessage());
        }
        // The status stays at the default 200 with the manifest as body, unlike load's 201 and
        // save's 204.
        ctx.json(manifest);
    }

    /** The validated design path from a {@link DesignFileRequest} body. */
    private static Path filePath(Context ctx) {
        // A blank body skips JSON binding, so an empty request reports missing design_path instead
        // of a parse error.
        var req = ctx.body().isBlank() ? null : ctx.bodyAsClass(DesignFileRequest.class);
        if (req == null || req.designPath() == null || req.designPath().isBlank()) {
            throw HttpError.badRequest("invalid_request", "missing design_path");
        }
        // A relative design_path resolves against the server process's working directory, not the
        // caller's.
        return Path.of(req.designPath());
    }

    /** The validated destination folder from an {@link ExportRequest} body. */
    private static ExportRequest exportRequest(Context ctx) {
        var req = ctx.body().isBlank() ? null : ctx.bodyAsClass(ExportRequest.class);
        if (req == null || req.dir() == null || req.dir().isBlank()) {
            throw HttpError.badRequest("invalid_request", "missing dir");
        }
        return req;
    }
}
