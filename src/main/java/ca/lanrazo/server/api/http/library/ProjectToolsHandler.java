/*
 * Exposes the tools and tool presets inside one open project, found through ProjectRegistry by the
 * {id} path parameter. Reads go straight to the project's libcam model and render with
 * LibraryJson.NO_META. The only write, updatePreset, validates the whole body first and then
 * changes the project inside ProjectSession.run. The Revision that run returns is echoed back as a
 * RevisionAck. This handler keeps its own error, optString and parseUuid helpers, and every
 * failure writes a code/message JSON object and returns early.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.Revision;
import ca.lanrazo.server.core.events.project.ProjectToolPresetChangedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public final class ProjectToolsHandler {

    private final ProjectRegistry registry;

    public ProjectToolsHandler(ProjectRegistry registry) {
        this.registry = registry;
    }

    /**
     * Installs exactly the list routes() returns onto the Javalin configuration, so registration
     * and the route list cannot drift apart.
     */
    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        return List.of(
                Route.get("/projects/{id}/tools", "listProjectTools", this::listTools),
                Route.get("/projects/{id}/tools/{toolId}", "getProjectTool", this::getTool),
                Route.get("/projects/{id}/tool_presets", "listProjectToolPresets", this::listPresets),
                Route.get("/projects/{id}/tool_presets/{presetId}", "getProjectToolPreset",
                        this::getPreset),
                Route.put("/projects/{id}/tool_presets/{presetId}", "updateProjectToolPreset",
                        this::updatePreset));
    }

    /**
     * Tools come out in the order inNumberOrder gives, rendered with NO_META rather than a library
     * lookup.
     */
    void listTools(Context ctx) {
        ProjectSession s = session(ctx);
        if (s == null) return;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Tool t : s.libcamProject().tools().inNumberOrder()) {
            out.add(LibraryJson.toolJson(t, LibraryJson.NO_META));
        }
        ctx.json(out);
    }

    void getTool(Context ctx) {
        ProjectSession s = session(ctx);
        if (s == null) return;
        // A malformed toolId and an unknown one end in the same 404. The message echoes the raw
        // path text, so a malformed id is shown as it was sent.
        UUID toolId = parseUuid(ctx, "toolId");
        Tool t = toolId == null ? null : s.libcamProject().tools().get(toolId);
        if (t == null) {
            error(ctx, 404, "not_found", "no such tool in project: " + ctx.pathParam("toolId"));
            return;
        }
        ctx.json(LibraryJson.toolJson(t, LibraryJson.NO_META));
    }

    void listPresets(Context ctx) {
        ProjectSession s = session(ctx);
        if (s == null) return;
        List<Map<String, Object>> out = new ArrayList<>();
        for (ToolPreset p : s.libcamProject().presets().all()) {
            out.add(LibraryJson.presetJson(base(p), LibraryJson.NO_META));
        }
        ctx.json(out);
    }

    void getPreset(Context ctx) {
        ProjectSession s = session(ctx);
        if (s == null) return;
        UUID presetId = parseUuid(ctx, "presetId");
        ToolPreset p = presetId == null ? null : s.libcamProject().presets().get(presetId);
        if (p == null) {
            error(ctx, 404, "not_found", "no such preset in project: " + ctx.pathParam("presetId"));
            return;
        }
        ctx.json(LibraryJson.presetJson(base(p), LibraryJson.NO_META));
    }

    /**
     * Checks run in this order: project, then preset (404), then body (400), then required fields
     * and tool_id (422). Unlike the library preset endpoint, tool_id must also name a tool already
     * in this project.
     */
    void updatePreset(Context ctx) {
        ProjectSession s = session(ctx);
        if (s == null) return;
        UUID presetId = parseUuid(ctx, "presetId");
        ToolPreset existing = presetId == null ? null : s.libcamProject().presets().get(presetId);
        if (existing == null) {
            error(ctx, 404, "not_found", "no such preset in project: " + ctx.pathParam("presetId"));
            return;
        }
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        String name = optString(body, "name");
        String toolIdStr = optString(body, "tool_id");
        if (name == null || toolIdStr == null) {
            error(ctx, 422, "validation_failed", "name and tool_id are required");
            return;
        }
        UUID toolId;
        try {
            toolId = UUID.fromString(toolIdStr);
        } catch (IllegalArgumentException e) {
            error(ctx, 422, "validation_failed", "tool_id must be a valid UUID");
            return;
        }
        // Checks the id against the project's own tool pool, so this endpoint cannot point a
        // preset at a tool the project does not hold.
        if (s.libcamProject().tools().get(toolId) == null) {
            error(ctx, 422, "validation_failed", "tool_id is not in the project's pool: " + toolId);
            return;
        }
        String material = optString(body, "material");
        // The preset is rebuilt from the body alone under the same id. Nothing from existing is
        // carried over; it served only to confirm the preset exists.
        BaseToolPreset rebuilt = new BaseToolPreset(presetId, name, toolId, material);
        String err = PresetWriteMapper.applyWritableFields(rebuilt, body);
        if (err != null) {
            error(ctx, 422, "validation_failed", err);
            return;
        }
        // All validation is done before run is entered, so a rejected request never produces a
        // revision. Inside run the old preset is removed before the rebuilt one is added, so the
        // add does not meet an entry with the same id. The returned event describes the change.
        Revision r = s.run(p -> {
            p.presets().remove(presetId);
            p.presets().add(rebuilt);
            return new ProjectToolPresetChangedEvent(LibraryJson.presetJson(rebuilt, LibraryJson.NO_META));
        });
        // Answers 200 with the revision number, whereas the library endpoints answer 204 with no
        // body.
        ctx.status(200).json(new RevisionAck(r.value()));
    }

    /**
     * Looks the project up by the raw {id} path string. Returns null after writing the 404, so
     * callers just return.
     */
    private @Nullable ProjectSession session(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession s = registry.get(projectId);
        if (s == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return null;
        }
        return s;
    }

    /**
     * Every project preset must be a BaseToolPreset, because presetJson takes that type; any other
     * ToolPreset implementation would throw ClassCastException here.
     */
    private static BaseToolPreset base(ToolPreset p) {
        return (BaseToolPreset) p;
    }

    /**
     * Only a textual node counts. A missing field, JSON null, a number or a boolean all give null,
     * so "name": 5 is reported as missing.
     */
    private static @Nullable String optString(JsonNode body, String field) {
        JsonNode n = body.get(field);
        return n != null && n.isTextual() ? n.asText() : null;
    }

    /**
     * Turns a malformed path parameter into null instead of an exception, letting callers fold it
     * into their not-found branch.
     */
    private static @Nullable UUID parseUuid(Context ctx, String param) {
        try {
            return UUID.fromString(ctx.pathParam(param));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * LinkedHashMap keeps "code" ahead of "message" in the serialized JSON.
     */
    private static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }
}
