/*
 * Serves HTTP PUT requests that each change one setup property of a project held in a
 * ProjectRegistry session. Each handler passes a lambda to withSession, which resolves the
 * session, checks If-Match and parses the body. The lambda then validates its own field, wraps the
 * new value in a SetterMutation and hands it to session.execute. Only after execute returns does
 * ok read the session's revision and write it into the header and body. SetterMutation records the
 * prior value once, so later forward and inverse applies swap between the same two values, and
 * each apply returns the event to broadcast.
 */
package ca.lanrazo.server.api.http.project;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.server.api.dto.ProjectDtoMapper;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.project.ProjectSetupChangedEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The project setup HTTP surface: machine, material, stock, clearance, safe Z, stock colour,
 * name, notes, entry strategy, execution strategy, optimization config and the regeneration
 * settings (auto-generate and debounce).
 *
 * <p>Every route follows the same contract: resolve the session (404), enforce {@code If-Match}
 * (409), apply an undoable {@link SetterMutation} that broadcasts a
 * {@link ProjectSetupChangedEvent}, and ack with the new revision (200,
 * {@code X-Project-Revision} + {@code { revision }}).
 */
public final class SetupHandler {

    /** Converts nested body objects into the request DTOs. */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    /**
     * Resolves a machine by its catalogue id.
     */
    @FunctionalInterface
    public interface MachineLookup {
        /**
         * @return the catalogued machine with this id, or empty when the catalog has no such profile
         */
        Optional<Machine> findById(String machineId);
    }

    /**
     * Source of sessions keyed by the path's id; withSession answers 404 when it returns null.
     */
    private final ProjectRegistry registry;
    /**
     * Consulted only by setMachine; an empty Optional becomes a 404 before any mutation runs.
     */
    private final MachineLookup machines;

    /**
     * Neither argument is checked here; registry is first used in withSession and machines in
     * setMachine.
     */
    public SetupHandler(ProjectRegistry registry, MachineLookup machines) {
        this.registry = registry;
        this.machines = machines;
    }

    /** Registers every setup route on the Javalin config. */
    public void register(final JavalinConfig cfg) {
        // Builds a fresh list from routes() on each call, so the registered routes and the listed
        // routes match.
        Route.registerAll(cfg, routes());
    }

    /**
     * The setup routes, as data; each setup property has its own PUT sub-path.
     */
    public List<Route> routes() {
        // Each entry pairs a PUT path, an operation name and a handler; the operation names do not
        // always match the method, e.g. "setProjectName" is served by setName. List.of returns an
        // immutable list.
        return List.of(
                Route.put("/projects/{id}/setup/machine", "setMachine", this::setMachine),
                Route.put("/projects/{id}/setup/material", "setMaterial", this::setMaterial),
                Route.put("/projects/{id}/setup/stock", "setStock", this::setStock),
                Route.put("/projects/{id}/setup/clearance", "setClearance", this::setClearance),
                Route.put("/projects/{id}/setup/safe-z", "setSafeZ", this::setSafeZ),
                Route.put("/projects/{id}/setup/stock-color", "setStockColor", this::setStockColor),
                Route.put("/projects/{id}/setup/name", "setProjectName", this::setName),
                Route.put("/projects/{id}/setup/notes", "setNotes", this::setNotes),
                Route.put("/projects/{id}/setup/entry-strategy", "setProjectEntryStrategy", this::setProjectEntryStrategy),
                Route.put("/projects/{id}/setup/execution-strategy", "setExecutionStrategy", this::setExecutionStrategy),
                Route.put("/projects/{id}/setup/optimization", "setOptimization", this::setOptimization),
                // The regeneration settings: auto-generate flag and debounce window.
                Route.put("/projects/{id}/setup/auto-generate", "setAutoGenerate", this::setAutoGenerate),
                Route.put("/projects/{id}/setup/generation-debounce", "setGenerationDebounce", this::setGenerationDebounce));
    }

    /**
     * Links the project to a machine from the catalogue. The body names the catalogue id
     * ({@code machine_id}); an unknown id answers 404. The broadcast carries the machine id.
     */
    void setMachine(final Context ctx) {
        // By the time this lambda runs, the 404 and 409 gates have passed; a null body means
        // parseBody found no usable JSON object.
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object midObj = body.get("machine_id");
            // The pattern match needs a JSON string, so a numeric id or an explicit null is
            // reported as missing with 400.
            if (!(midObj instanceof String machineId)) {
                error(ctx, 400, "validation_failed", "missing required field: machine_id");
                return;
            }
            // The lookup happens before execute, so an unknown id leaves the project and its undo
            // history untouched.
            final Optional<Machine> found = machines.findById(machineId);
            if (found.isEmpty()) {
                error(ctx, 404, "not_found", "no machine: " + machineId);
                return;
            }
            final Machine machine = found.get();
            // The wire renderer sends the machine id as a string; its null branch covers undoing
            // back to a project that had no machine.
            session.execute(new SetterMutation<>(
                    "Set machine", "machine_id", machine,
                    Project::getMachine, Project::setMachine,
                    m -> m == null ? null : m.getId().toString()));
            ok(ctx, session);
        });
    }

    void setMaterial(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // containsKey separates an absent field (400) from an explicit null, which is accepted
            // and clears the material.
            if (!body.containsKey("material")) {
                error(ctx, 400, "validation_failed", "missing required field: material");
                return;
            }
            final Object v = body.get("material");
            // Non-string values are stored via toString, so {"material": 42} stores "42".
            final String material = v == null ? null : v.toString();
            session.execute(new SetterMutation<>(
                    "Set material", "material", material,
                    Project::getMaterial, Project::setMaterial, s -> s));
            ok(ctx, session);
        });
    }

    void setStock(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // Only JSON numbers count; {"x":100,"y":50,"z":"20"} leaves z null and answers 422.
            final Double x = readDouble(body, "x"), y = readDouble(body, "y"), z = readDouble(body, "z");
            if (x == null || y == null || z == null) {
                error(ctx, 422, "validation_failed", "stock requires numeric x, y, z");
                return;
            }
            // Zero is refused as well as negatives: {"x":100,"y":50,"z":0} answers 422 with all
            // three values in the message.
            if (x <= 0 || y <= 0 || z <= 0) {
                error(ctx, 422, "validation_failed",
                        "stock dimensions must be positive (got " + x + ", " + y + ", " + z + ")");
                return;
            }
            final Point3D stock = new Point3D(x, y, z);
            // Vec3.from renders the point for the broadcast; the null branch covers an undo to a
            // project whose stock was unset.
            session.execute(new SetterMutation<>(
                    "Set stock", "stock", stock,
                    Project::getStock, Project::setStock, p -> p == null ? null : Vec3.from(p)));
            ok(ctx, session);
        });
    }

    void setClearance(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Double v = readDouble(body, "clearance");
            // Unlike stock, zero is allowed here; isFinite rejects infinite and NaN values.
            if (v == null || !Double.isFinite(v) || v < 0) {
                error(ctx, 422, "validation_failed", "clearance must be a non-negative finite number");
                return;
            }
            // Unboxed to a primitive so the mutation's type parameter is inferred as Double from a
            // non-null value.
            final double clearance = v;
            session.execute(new SetterMutation<>(
                    "Set clearance", "clearance", clearance,
                    Project::getClearance, Project::setClearance, c -> c));
            ok(ctx, session);
        });
    }

    void setSafeZ(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Double v = readDouble(body, "safe_z");
            // Same rule as clearance: zero passes, negatives and non-finite values answer 422.
            if (v == null || !Double.isFinite(v) || v < 0) {
                error(ctx, 422, "validation_failed", "safe_z must be a non-negative finite number");
                return;
            }
            final double safeZ = v;
            session.execute(new SetterMutation<>(
                    "Set safe Z", "safe_z", safeZ,
                    Project::getSafeZ, Project::setSafeZ, z -> z));
            ok(ctx, session);
        });
    }

    void setStockColor(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // As with material, an explicit null clears the colour while an absent key is a 400.
            if (!body.containsKey("stock_color")) {
                error(ctx, 400, "validation_failed", "missing required field: stock_color");
                return;
            }
            final Object v = body.get("stock_color");
            // Non-string values are stored through toString.
            final String color = v == null ? null : v.toString();
            session.execute(new SetterMutation<>(
                    "Set stock colour", "stock_color", color,
                    Project::getStockColor, Project::setStockColor, s -> s));
            ok(ctx, session);
        });
    }

    /**
     * Renames the project. The value is trimmed before validation; blank names, oversize names
     * and names containing reserved filename characters ({@code \ / : * ? " < > |}) are refused
     * with 422.
     */
    void setName(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object v = body.get("name");
            // Unlike notes and material, an explicit null or a non-string value is treated as
            // missing and answers 400.
            if (!(v instanceof String raw)) {
                error(ctx, 400, "validation_failed", "missing required field: name");
                return;
            }
            // Trimming comes first, so "  Part A  " is stored as "Part A" and "   " trims to empty
            // and is refused with 422.
            final String name = raw.trim();
            final String invalid = validateName(name);
            if (invalid != null) {
                error(ctx, 422, "validation_failed", invalid);
                return;
            }
            session.execute(new SetterMutation<>(
                    "Rename project", "name", name,
                    Project::getName, Project::setName, s -> s));
            ok(ctx, session);
        });
    }

    /** Maximum accepted project-name length. */
    private static final int MAX_NAME_LENGTH = 255;

    /** Characters that are illegal or reserved across common filesystems. */
    private static final String RESERVED_NAME_CHARS = "\\/:*?\"<>|";

    /**
     * @return the validation error message, or {@code null} when the (already trimmed) name is
     *         acceptable
     */
    private static @Nullable String validateName(final String name) {
        // Checks run in order: empty, then too long, then reserved characters; the first failure's
        // message is returned.
        if (name.isEmpty()) {
            return "name must not be empty";
        }
        // length() counts UTF-16 code units on the trimmed name, so 255 passes and 256 fails.
        if (name.length() > MAX_NAME_LENGTH) {
            return "name is too long (max " + MAX_NAME_LENGTH + " characters)";
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // Stops at the first reserved character found; the message lists the whole reserved
            // set rather than the offending one, e.g. "a/b" fails on '/'.
            if (RESERVED_NAME_CHARS.indexOf(c) >= 0) {
                return "name must not contain any of " + RESERVED_NAME_CHARS;
            }
        }
        return null;
    }

    void setNotes(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // An explicit null clears the notes; an absent key answers 400.
            if (!body.containsKey("notes")) {
                error(ctx, 400, "validation_failed", "missing required field: notes");
                return;
            }
            final Object v = body.get("notes");
            final String notes = v == null ? null : v.toString();
            session.execute(new SetterMutation<>(
                    "Set notes", "notes", notes,
                    Project::getNotes, Project::setNotes, s -> s));
            ok(ctx, session);
        });
    }

    void setProjectEntryStrategy(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object v = body.get("strategy");
            // Jackson maps a JSON object inside a Map body to a Map, so this accepts only an
            // object and refuses strings, arrays and null with 422.
            if (!(v instanceof Map<?, ?>)) {
                error(ctx, 422, "validation_failed", "strategy must be an EntryStrategy object");
                return;
            }
            final EntryStrategy strategy;
            try {
                // Both the Jackson conversion and toLibCam run inside the try, so an
                // IllegalArgumentException from either becomes a 422 carrying its message.
                strategy = JSON.convertValue(v, EntryStrategyDto.class).toLibCam();
            } catch (final IllegalArgumentException e) {
                error(ctx, 422, "validation_failed", "invalid entry strategy: " + e.getMessage());
                return;
            }
            session.execute(new SetterMutation<>(
                    "Set entry strategy", "entry_strategy", strategy,
                    Project::getEntryStrategy, Project::setEntryStrategy, EntryStrategyDto::from));
            ok(ctx, session);
        });
    }

    void setExecutionStrategy(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object v = body.get("execution_strategy");
            if (!(v instanceof String name)) {
                error(ctx, 422, "validation_failed", "execution_strategy must be serial | parallel");
                return;
            }
            final ExecutionStrategy strategy;
            // Matching ignores case under Locale.ROOT, so "Parallel" and "SERIAL" are accepted.
            final String kind = name.toLowerCase(Locale.ROOT);
            if ("serial".equals(kind)) {
                strategy = ExecutionStrategy.serial();
            } else if ("parallel".equals(kind)) {
                // "parallel" maps to the common-pool strategy; any other string answers 422 with
                // the same message as a non-string.
                strategy = ExecutionStrategy.commonPool();
            } else {
                error(ctx, 422, "validation_failed", "execution_strategy must be serial | parallel");
                return;
            }
            session.execute(new SetterMutation<>(
                    "Set execution strategy", "execution_strategy", strategy,
                    Project::getExecutionStrategy, Project::setExecutionStrategy,
                    ProjectDtoMapper::executionStrategyWire));
            ok(ctx, session);
        });
    }

    /**
     * Replaces the whole {@link OptimizationConfig} with the one described by the body.
     */
    void setOptimization(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final OptimizationConfig config;
            try {
                // The whole body, not a nested field, is the config description; a mapping or
                // conversion IllegalArgumentException becomes 422.
                config = JSON.convertValue(body, OptimizationConfigDto.class).toLibCam();
            } catch (final IllegalArgumentException e) {
                error(ctx, 422, "validation_failed", "invalid optimization config: " + e.getMessage());
                return;
            }
            session.execute(new SetterMutation<>(
                    "Set optimization", "optimization", config,
                    Project::getOptimizationConfig, Project::setOptimizationConfig, OptimizationConfigDto::from));
            ok(ctx, session);
        });
    }

    /**
     * Turns automatic toolpath generation on or off.
     */
    void setAutoGenerate(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object v = body.get("auto_generate_toolpaths");
            // Only a JSON boolean matches; the string "true" answers 422.
            if (!(v instanceof Boolean auto)) {
                error(ctx, 422, "validation_failed", "auto_generate_toolpaths must be a boolean");
                return;
            }
            // The value lives on the project's generation settings, so getter and setter are
            // lambdas through generation() rather than method references.
            session.execute(new SetterMutation<>(
                    "Set auto-generate toolpaths", "auto_generate_toolpaths", auto,
                    p -> p.generation().isAutoGenerateToolpaths(),
                    (p, b) -> p.generation().setAutoGenerateToolpaths(b),
                    b -> b));
            ok(ctx, session);
        });
    }

    /**
     * Sets the generation debounce window in milliseconds; negative values are refused.
     */
    void setGenerationDebounce(final Context ctx) {
        withSession(ctx, (session, id, body) -> {
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            final Object v = body.get("generation_debounce_ms");
            // Any JSON number passes the type check and is truncated by longValue, so 250.7 is
            // stored as 250 while -1 answers 422.
            if (!(v instanceof Number n) || n.longValue() < 0) {
                error(ctx, 422, "validation_failed", "generation_debounce_ms must be a non-negative integer");
                return;
            }
            session.execute(new SetterMutation<>(
                    "Set generation debounce", "generation_debounce_ms", n.longValue(),
                    p -> p.generation().getGenerationDebounceMs(),
                    (p, ms) -> p.generation().setGenerationDebounceMs(ms),
                    ms -> ms));
            ok(ctx, session);
        });
    }

    /**
     * The data-driven undoable mutation for a single setup property: forward and inverse applies
     * each return a setup-changed broadcast ({@link #setupEvent}) carrying the wire-shaped value.
     *
     * <p>{@code oldValue} is captured on the first forward apply and re-applied on
     * {@link #applyInverse}. {@code wireKey} names the broadcast field; {@code toWire} renders the
     * (possibly {@code null}) domain value for it.
     *
     * @param <T> the domain value type reachable through the project accessors
     */
    private static final class SetterMutation<T> implements UndoableMutation {
        private final String description;
        private final String wireKey;
        private final T newValue;
        private final Function<Project, T> getter;
        private final BiConsumer<Project, T> setter;
        private final Function<T, Object> toWire;
        /**
         * May legitimately hold null, e.g. notes that were never set, so a separate flag records
         * whether it was captured.
         */
        private T oldValue;
        private boolean captured;

        SetterMutation(final String description, final String wireKey, final T newValue,
                       final Function<Project, T> getter, final BiConsumer<Project, T> setter,
                       final Function<T, Object> toWire) {
            this.description = description;
            this.wireKey = wireKey;
            this.newValue = newValue;
            this.getter = getter;
            this.setter = setter;
            this.toWire = toWire;
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public Event applyForward(final Project p) {
            // Reads the old value only on the first forward apply, so a redo after an undo keeps
            // restoring the value that preceded the first apply.
            if (!captured) {
                oldValue = getter.apply(p);
                captured = true;
            }
            setter.accept(p, newValue);
            // Returns the event instead of sending it; the session's execute receives it.
            return setupEvent(newValue);
        }

        @Override
        public Event applyInverse(final Project p) {
            // Writes back the captured value and broadcasts it under the same wire key, so clients
            // see the restored value.
            setter.accept(p, oldValue);
            return setupEvent(oldValue);
        }

        /** The setup-changed broadcast carrying the wire-shaped value of one field. */
        private Event setupEvent(final T value) {
            // LinkedHashMap accepts a null value, so a cleared field is broadcast as an explicit
            // null under its key.
            final Map<String, Object> changed = new LinkedHashMap<>();
            changed.put(wireKey, toWire.apply(value));
            return new ProjectSetupChangedEvent(changed);
        }
    }

    // ---------------------------------------------------------------------
    // Route plumbing.
    // ---------------------------------------------------------------------

    /** The per-route action once the session is resolved, revision-checked, and the body parsed. */
    @FunctionalInterface
    private interface SetupAction {
        /**
         * body is null whenever parseBody rejected the request body; each action decides whether
         * that is an error.
         */
        void run(ProjectSession session, String id, @Nullable Map<String, Object> body);
    }

    /** The shared session/precondition/body gate; a {@code null} body means missing or malformed JSON. */
    private void withSession(final Context ctx, final SetupAction action) {
        final String id = ctx.pathParam("id");
        // The order of gates fixes precedence: an unknown project answers 404 even with a stale
        // If-Match, and a stale If-Match answers 409 even with a malformed body.
        final ProjectSession session = registry.get(id);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + id);
            return;
        }
        final RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (!guard.ok()) {
            // The 409 body adds current_revision so the client can rebase on the revision the
            // session actually holds.
            final Map<String, Object> err = errorMap("revision_conflict", "If-Match precondition failed; rebase and retry");
            err.put("current_revision", guard.currentRevision().value());
            ctx.status(409).json(err);
            return;
        }
        // The body is parsed only after both gates pass, so rejected requests never parse it.
        action.run(session, id, parseBody(ctx));
    }

    /** 200 + {@code X-Project-Revision} and the {@code { revision }} ack body. */
    private static void ok(final Context ctx, final ProjectSession session) {
        // Read after the mutation has run, so the ack reports the session's revision at that
        // point.
        final long revision = session.currentRevision().value();
        ctx.header("X-Project-Revision", Long.toString(revision));
        ctx.status(200).json(new RevisionAck(revision));
    }

    /** A JSON error body. */
    private static void error(final Context ctx, final int status, final String code, final String message) {
        ctx.status(status).json(errorMap(code, message));
    }

    /** The error map with {@code code} and {@code message}. */
    private static Map<String, Object> errorMap(final String code, final String message) {
        // Insertion order puts code before message in the serialised error.
        final Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        return err;
    }

    /**
     * The JSON body as a field map, deserialised by Javalin's configured mapper.
     * {@code null} = missing, blank, malformed or non-object JSON.
     */
    @Nullable
    private static Map<String, Object> parseBody(final Context ctx) {
        final String raw = ctx.body();
        // A missing or whitespace-only body yields null, which every handler answers with 400.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        final String trimmed = raw.trim();
        // Only text starting with "{" reaches the mapper, so "[1]" or "42" yields null instead of
        // a conversion attempt.
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            // Any exception from the mapper, such as the truncated body "{", is turned into null
            // and so into a 400.
            return ctx.bodyAsClass(Map.class);
        } catch (final Exception e) {
            return null;
        }
    }

    /** Reads an optional numeric body field, or {@code null} when absent or non-numeric. */
    @Nullable
    private static Double readDouble(final Map<String, Object> body, final String field) {
        final Object v = body.get(field);
        // Integers and decimals both convert to double; a numeric string such as "5" is treated
        // like an absent field.
        return v instanceof Number n ? n.doubleValue() : null;
    }
}
