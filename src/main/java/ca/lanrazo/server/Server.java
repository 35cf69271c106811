package ca.lanrazo.server;

import ca.lanrazo.api.dto.ErrorDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.persistence.project.ProjectStore;
import ca.lanrazo.server.api.http.DebugHandler;
import ca.lanrazo.server.api.http.HealthHandler;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.IdempotencyFilter;
import ca.lanrazo.server.api.http.OpenApiHandler;
import ca.lanrazo.server.api.http.RequestTiming;
import ca.lanrazo.server.api.http.export.ExportHandler;
import ca.lanrazo.server.api.http.export.ToolpathsHandler;
import ca.lanrazo.server.api.http.groups.GroupsHandler;
import ca.lanrazo.server.api.http.library.LibraryHandler;
import ca.lanrazo.server.api.http.library.MaterialTuningGridHandler;
import ca.lanrazo.server.api.http.library.ProjectToolsHandler;
import ca.lanrazo.server.api.http.operations.OperationTypesHandler;
import ca.lanrazo.server.api.http.operations.OperationsHandler;
import ca.lanrazo.server.api.http.paths.PartModifierHandler;
import ca.lanrazo.server.api.http.paths.PartsHandler;
import ca.lanrazo.server.api.http.paths.PathGroupsHandler;
import ca.lanrazo.server.api.http.paths.PathsHandler;
import ca.lanrazo.server.api.http.project.ProjectsHandler;
import ca.lanrazo.server.api.http.project.SetupHandler;
import ca.lanrazo.server.api.http.project.UndoHandler;
import ca.lanrazo.server.api.ws.EventSocket;
import ca.lanrazo.server.api.ws.Heartbeat;
import ca.lanrazo.server.config.ServerConfig;
import ca.lanrazo.server.core.AutoSaver;
import ca.lanrazo.server.core.DisconnectGraceReaper;
import ca.lanrazo.server.core.ExceptionCapture;
import ca.lanrazo.server.core.ExceptionStore;
import ca.lanrazo.server.core.IdempotencyStore;
import ca.lanrazo.server.core.IdleProjectReaper;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSaver;

import io.javalin.Javalin;
import io.javalin.json.JavalinJackson;

import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Javalin app: a {@link ProjectRegistry} wired to the libcam persistence layer
 * (load via {@code new ProjectStore().load}, save via {@code new ProjectStore().save}) and
 * every feature route. Built but not started — the caller calls {@code start}/{@code stop}.
 */
public final class Server {

    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    private Server() {}

    /**
     * Wires every service, starts the background threads (heartbeat and both reapers) before
     * returning, and registers their shutdown on serverStopped, so the app must later be stopped
     * for those threads to end.
     */
    public static Javalin create(ServerConfig config, Instant startedAt) {
        // The same clock and disconnect grace drive the registry; the grace reaper below reads the
        // registry's view of orphaned projects rather than holding its own copy of the grace.
        ProjectRegistry registry = new ProjectRegistry(
                System::currentTimeMillis, config.disconnectGrace());
        OperationCatalog catalog = new OperationCatalog();
        EventSocket socket = new EventSocket(registry, catalog);
        // The machine/tool library database, opened once at startup and shared by every
        // library-backed route.
        LibraryService library = new LibraryService(config.libraryDbPath().toFile());
        // Debug-overlay in-process buffer: captured failures are stored here and forwarded
        // to the event socket.
        ExceptionStore exceptions = new ExceptionStore();
        // Installed before any route exists, so failures captured from this point on reach both
        // the debug store and the event socket.
        ExceptionCapture.install(exceptions, socket::emitException);
        // Background autosave: committed mutations on an on-disk project are persisted, after
        // `autosaveDebounce` of quiet, through the same saver the explicit save endpoint uses.
        AutoSaver autoSaver = new AutoSaver(saver(), config.autosaveDebounce());
        // Every project registered from here on is watched by the autosaver; the hook is set
        // before any handler can open a project, so none escapes autosave.
        registry.setOnRegister(autoSaver::watch);
        registry.setOnClosed(socket::emitProjectClosed);
        // setup.machineId may only name a machine that exists in the library.
        SetupHandler.MachineLookup machineLookup = id -> {
            try {
                // A well-formed UUID naming no machine gives an empty result through ofNullable,
                // the same outcome as a malformed id.
                return Optional.ofNullable(library.getMachine(UUID.fromString(id)));
            } catch (IllegalArgumentException e) {
                return Optional.empty(); // malformed UUIDs are "not found" over HTTP
            }
        };
        // Connection liveness: periodic heartbeats over the event socket.
        Heartbeat heartbeat = new Heartbeat(socket);
        // Started eagerly, before the app itself is started; it is stopped only through the
        // serverStopped hook further down.
        heartbeat.start();
        // Idle-project reaper: a project holding no live subscriber for the TTL window that is
        // saved and clean is evicted.
        IdleProjectReaper reaper = new IdleProjectReaper(
                registry, config.reaperIdleTtl(), config.reaperSweepInterval(), System::currentTimeMillis);
        reaper.start();
        LOG.info("Idle-project reaper active: evicts subscriber-less, saved, clean projects after {} idle (swept every {})",
                config.reaperIdleTtl(), config.reaperSweepInterval());
        // Disconnect-grace sweep: closes projects orphaned by a disconnect once the grace
        // window has passed.
        DisconnectGraceReaper graceReaper = new DisconnectGraceReaper(
                registry, config.graceSweepInterval(), System::currentTimeMillis);
        graceReaper.start();
        LOG.info("Disconnect-grace sweep active: closes projects orphaned by a disconnect after {} grace (swept every {})",
                config.disconnectGrace(), config.graceSweepInterval());
        // Idempotency-key replay: a retried request with the same key replays the stored
        // response. Entries age out after the TTL and are capped in number.
        IdempotencyFilter idempotency = new IdempotencyFilter(
                new IdempotencyStore(config.idempotencyTtl(),
                        config.idempotencyMaxEntries(), System::currentTimeMillis));
        // Request timing, configured from the environment: requests slower than the threshold
        // are logged.
        RequestTiming timing = RequestTiming.fromEnv();
        LOG.info("Request timing active: slow-request threshold {}ms", timing.thresholdMs());
        // Before-handlers run in registration order, so timing starts ahead of the idempotency
        // check and a replayed response is still timed; after-handlers run idempotency first, so
        // the response is recorded before timing closes.
        return Javalin.create(cfg -> {
            cfg.jsonMapper(new JavalinJackson(JsonMappers.newObjectMapper(), true));
            // Oversized bodies are rejected with 413 and reach the error handler registered below
            // instead of any route.
            cfg.http.maxRequestSize = config.maxRequestSize();
            cfg.routes.before(timing::before);
            cfg.routes.before(idempotency::before);
            cfg.routes.after(idempotency::after);
            cfg.routes.after(timing::after);
            cfg.routes.get("/health", HealthHandler.since(startedAt));
            cfg.routes.get("/openapi.json", OpenApiHandler.fromClasspath());
            // Each call to loader() and saver() builds a fresh lambda, and each save or load
            // constructs its own ProjectStore, so no store instance is shared across requests.
            new ProjectsHandler(registry, loader(), saver(), catalog, socket).register(cfg);
            new SetupHandler(registry, machineLookup).register(cfg);
            new PartsHandler(registry).register(cfg);
            new PartModifierHandler(registry).register(cfg);
            new PathsHandler(registry).register(cfg);
            new PathGroupsHandler(registry).register(cfg);
            new OperationTypesHandler(catalog).register(cfg);
            new OperationsHandler(registry, catalog, library).register(cfg);
            new ProjectToolsHandler(registry).register(cfg);
            new GroupsHandler(registry, library).register(cfg);
            new ToolpathsHandler(registry, socket).register(cfg);
            new ExportHandler(registry).register(cfg);
            new LibraryHandler(library, registry, socket).register(cfg);
            new MaterialTuningGridHandler(registry, library).register(cfg);
            new UndoHandler(registry).register(cfg);
            new DebugHandler(exceptions).register(cfg);
            // The event socket registers its routes on the same config, so it shares the
            // before/after filters and error mapping with the HTTP routes.
            socket.register(cfg);
            // Bodies over maxRequestSize surface as the structured error envelope.
            cfg.routes.error(413, ctx -> ctx.json(new ErrorDto("payload_too_large",
                    "request body exceeds the server's maximum size (" + config.maxRequestSize() + " bytes)")));
            // Unhandled exceptions surface as the structured error envelope.
            cfg.routes.exception(Exception.class, (e, ctx) -> {
                // The stack trace goes to the log and the capture hook, while the client gets only
                // the fixed code and message, never the exception text.
                LOG.error("Unhandled exception on {} {}", ctx.method(), ctx.path(), e);
                HttpCaptures.capture(ctx, e);
                // A LinkedHashMap keeps "code" before "message" in the JSON, in the same field
                // order as the ErrorDto envelope.
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("code", "internal");
                err.put("message", "internal server error");
                ctx.status(500).json(err);
            });
            // The shutdown hooks run in registration order; the library is closed last, after the
            // autosaver stops, so a final autosave still runs while the library is open.
            cfg.events.serverStopped(heartbeat::shutdown);
            cfg.events.serverStopped(reaper::shutdown);
            cfg.events.serverStopped(graceReaper::shutdown);
            cfg.events.serverStopped(autoSaver::shutdown);
            // A RuntimeException from close is swallowed so it cannot surface from the stop
            // sequence.
            cfg.events.serverStopped(() -> {
                try {
                    library.close();
                } catch (RuntimeException ignored) {
                    // Best-effort cleanup; a failed close is ignored.
                }
            });
        });
    }

    /**
     * Loads a project file through {@link ProjectStore#load}, wrapping its checked
     * {@link SQLException} as an {@link IllegalStateException}.
     */
    private static ProjectRegistry.Loader loader() {
        return path -> {
            try {
                // Failures other than SQLException pass through unchanged; only the checked one is
                // wrapped, with the path added to the message.
                return new ProjectStore().load(path.toFile());
            } catch (SQLException e) {
                throw new IllegalStateException("project load failed: " + path, e);
            }
        };
    }

    /**
     * The write alongside {@link #loader()}: persists through {@link ProjectStore#save},
     * wrapping its checked {@link SQLException} as the failure the session surfaces.
     */
    private static ProjectSaver saver() {
        return (project, target) -> {
            try {
                // The target path goes into the message so a failed autosave or explicit save can
                // be told apart by file.
                new ProjectStore().save(project, target.toFile());
            } catch (SQLException e) {
                throw new IllegalStateException("project save failed: " + target, e);
            }
        };
    }
}
