/*
 * Builds a material tuning grid project from one POST request and opens it as a new project
 * session. generate parses the body with its own ObjectMapper, checks mode and material name,
 * resolves the machine and the laser tool from LibraryService, fills in defaults for cell size,
 * gap and origin, then dispatches to engrave or cut. Those two unwrap the fields their mode
 * requires and call MaterialTuningGrid; a missing field throws MissingField, which generate
 * catches. Every failure writes a JSON body of code and message through error and returns early.
 * On success the project is registered, a ProjectOpenedEvent is appended to its session, and a 201
 * lists the generated cells.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.api.dto.library.MaterialTuningGridResponse;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.laser.MaterialTuningGrid;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.events.project.ProjectOpenedEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * {@code POST /material-tuning-grid} — thin wrapper over {@link MaterialTuningGrid}. The grid
 * project is generated in memory, then the {@link ProjectRegistry} registers it as an open session
 * and the response ({@code 201}) carries the new session id and the generated cells.
 */
public final class MaterialTuningGridHandler {

    /** Origin used on both axes when the request carries none. */
    private static final double DEFAULT_ORIGIN = 20.0;

    /**
     * Shared by all instances and requests; a configured Jackson ObjectMapper can be used for
     * readValue from several threads at once.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private final ProjectRegistry registry;
    private final LibraryService library;

    public MaterialTuningGridHandler(ProjectRegistry registry, LibraryService library) {
        this.registry = registry;
        this.library = library;
    }

    /** Registers the single route. */
    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        return List.of(Route.post("/material-tuning-grid", "materialTuningGrid", this::generate));
    }

    /**
     * The suppression covers the catch of Exception around readValue, which turns any parse or
     * mapping failure into one 422.
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    void generate(Context ctx) {
        MaterialTuningGridRequest req;
        try {
            // Malformed JSON, an empty body and type mismatches all land in the catch; unlike the
            // library handlers, a bad body here is 422, not 400.
            req = JSON.readValue(ctx.body(), MaterialTuningGridRequest.class);
        } catch (Exception e) {
            error(ctx, 422, "validation_failed", "invalid or missing JSON body");
            return;
        }
        // readValue returns null for a body that is the JSON literal null, so req itself is
        // checked before mode.
        if (req == null || req.mode() == null) {
            error(ctx, 422, "validation_failed", "mode is required (engrave | cut)");
            return;
        }
        // Lower-cased with Locale.ROOT so "ENGRAVE" or "Cut" are accepted and the comparison does
        // not depend on the server's default locale.
        String mode = req.mode().toLowerCase(Locale.ROOT);
        if (!"engrave".equals(mode) && !"cut".equals(mode)) {
            error(ctx, 422, "validation_failed", "mode must be engrave | cut");
            return;
        }
        if (req.materialName() == null || req.materialName().isBlank()) {
            error(ctx, 422, "validation_failed", "material_name is required");
            return;
        }

        // The machine is resolved before the tool, so a request with both ids bad reports only the
        // machine error.
        BaseMachine machine = resolveMachine(ctx, req.machineId());
        if (machine == null) return; // error already rendered
        LaserTool laser = resolveLaserTool(ctx, req.toolId());
        if (laser == null) return; // error already rendered

        // Null means absent; any value sent, including zero or a negative number, passes through
        // here unchanged to MaterialTuningGrid.
        double cellSize = req.cellSize() != null ? req.cellSize() : MaterialTuningGrid.DEFAULT_CELL_SIZE;
        double cellGap = req.cellGap() != null ? req.cellGap() : MaterialTuningGrid.DEFAULT_CELL_GAP;
        // The request origin supplies x and y only, with z fixed at 0; without one the grid starts
        // at (20, 20, 0).
        Point3D origin = req.origin() != null
                ? new Point3D(req.origin().x(), req.origin().y(), 0.0)
                : new Point3D(DEFAULT_ORIGIN, DEFAULT_ORIGIN, 0.0);

        MaterialTuningGrid.GridResult result;
        try {
            // Only "engrave" or "cut" reach this point, so every non-engrave mode takes the cut
            // branch.
            result = "engrave".equals(mode)
                    ? engrave(req, machine, laser, origin, cellSize, cellGap)
                    : cut(req, machine, laser, origin, cellSize, cellGap);
        } catch (MissingField | IllegalArgumentException e) {
            error(ctx, 422, "validation_failed", e.getMessage());
            return;
        }

        // Registration happens only after the grid was built without error, so a rejected request
        // opens no session.
        ProjectRegistry.RegisterResult reg = registry.registerNew(result.project());
        // The opened event carries the refs the new session reports as open and is appended before
        // the response is sent.
        reg.session().appendEvent(new ProjectOpenedEvent(reg.session().refs().openRefs()));

        List<GridCellDto> cells = result.cells().stream().map(GridCellDto::from).toList();
        // The mode sent back comes from the result's enum name, lower-cased, not from the request
        // string.
        String modeWire = result.mode().name().toLowerCase(Locale.ROOT);
        ctx.status(201).json(new MaterialTuningGridResponse(reg.id(), modeWire, cells));
    }

    private static MaterialTuningGrid.GridResult engrave(MaterialTuningGridRequest req, BaseMachine machine,
                                                         LaserTool laser, Point3D origin, double cellSize,
                                                         double cellGap) {
        // rows, cols, feedMin and feedMax go to the builder as given; only the power bounds pass
        // through require here.
        int powerMin = require(req.powerMin(), "power_min");
        int powerMax = require(req.powerMax(), "power_max");
        return MaterialTuningGrid.engraveGrid(machine, laser, req.materialName(), req.rows(), req.cols(),
                req.feedMin(), req.feedMax(), powerMin, powerMax, origin, cellSize, cellGap);
    }

    private static MaterialTuningGrid.GridResult cut(MaterialTuningGridRequest req, BaseMachine machine,
                                                     LaserTool laser, Point3D origin, double cellSize,
                                                     double cellGap) {
        // Cut needs a thickness, a pass range and a single power; any one absent throws, e.g.
        // "passes_min is required for this mode".
        double thickness = require(req.materialThickness(), "material_thickness");
        int passesMin = require(req.passesMin(), "passes_min");
        int passesMax = require(req.passesMax(), "passes_max");
        int power = require(req.power(), "power");
        return MaterialTuningGrid.cutGrid(machine, laser, req.materialName(), thickness, req.rows(), req.cols(),
                req.feedMin(), req.feedMax(), passesMin, passesMax, power, origin, cellSize, cellGap);
    }

    /** Resolves {@code machine_id}, rendering a 422/404 and returning null. */
    private @Nullable BaseMachine resolveMachine(Context ctx, @Nullable String machineId) {
        // When parseId returns null it has already rendered the 422.
        UUID id = parseId(ctx, machineId, "machine_id");
        if (id == null) return null;
        BaseMachine machine = library.getMachine(id);
        if (machine == null) {
            // The message echoes the raw string as sent, not the parsed UUID.
            error(ctx, 404, "not_found", "no machine: " + machineId);
            return null;
        }
        return machine;
    }

    /** Resolves {@code tool_id} to a {@link LaserTool}, rendering 422/404 and returning null. */
    private @Nullable LaserTool resolveLaserTool(Context ctx, @Nullable String toolId) {
        UUID id = parseId(ctx, toolId, "tool_id");
        if (id == null) return null;
        Tool tool = library.getTool(id);
        if (tool == null) {
            error(ctx, 404, "not_found", "no tool: " + toolId);
            return null;
        }
        // The pattern match narrows the library Tool; a tool that exists but is not a LaserTool
        // gets 422, not 404.
        if (tool instanceof LaserTool laser) return laser;
        error(ctx, 422, "validation_failed", "tool " + toolId + " is not a laser tool");
        return null;
    }

    private @Nullable UUID parseId(Context ctx, @Nullable String raw, String field) {
        // An absent id and a blank id share one message, e.g. "tool_id is required".
        if (raw == null || raw.isBlank()) {
            error(ctx, 422, "validation_failed", field + " is required");
            return null;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for text not in UUID form, which the
            // catch turns into a 422.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            error(ctx, 422, "validation_failed", field + " is not a valid id: " + raw);
            return null;
        }
    }

    /** Unwraps a required int field or throws a 422-style {@link MissingField}. */
    private static int require(@Nullable Integer value, String field) {
        // Throwing instead of rendering lets the static engrave and cut work without a Context;
        // generate catches it and renders the 422.
        if (value == null) throw new MissingField(field + " is required for this mode");
        return value;
    }

    /** Unwraps a required double field or throws a 422-style {@link MissingField}. */
    private static double require(@Nullable Double value, String field) {
        if (value == null) throw new MissingField(field + " is required for this mode");
        return value;
    }

    /** A required grid field is absent for the requested mode — renders as 422. */
    private static final class MissingField extends RuntimeException {
        private static final long serialVersionUID = 1L;

        MissingField(String message) {
            super(message);
        }
    }

    /**
     * A LinkedHashMap keeps "code" ahead of "message" in the serialized JSON.
     */
    private static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }

}
