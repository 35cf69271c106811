package ca.lanrazo.server.api.http.export;

import ca.lanrazo.cam.gcode.GCode;
import ca.lanrazo.cam.gcode.GCodeGenerator;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ProjectGCodeExporter;
import ca.lanrazo.cam.loader.svg.SVGExporter;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * G-code and SVG export endpoints. A thin adapter over the project's G-code
 * and SVG exporters; it adds no CAM behaviour.
 *
 * <p>G-code export only reads the {@code Machine} the project already carries.
 */
public final class ExportHandler {

  private final ProjectRegistry registry;

  public ExportHandler(ProjectRegistry registry) {
    this.registry = registry;
  }

  public void register(JavalinConfig cfg) {
    Route.registerAll(cfg, routes());
  }

  public List<Route> routes() {
    return List.of(
        Route.post("/projects/{id}/export/gcode", "exportGcode", this::exportGcode),
        Route.post("/projects/{id}/export/svg", "exportSvg", this::exportSvg));
  }

  /** Emit the project's computed toolpath as G-code (text/plain). */
  void exportGcode(Context ctx) {
    // A missing project is checked before the body is parsed, so an unknown id is a 404 even when
    // the options are invalid.
    ProjectSession session = registry.get(ctx.pathParam("id"));
    if (session == null) {
      error(ctx, 404, "not_found", "no such project: " + ctx.pathParam("id"));
      return;
    }
    ExportOptions.Gcode params;
    try {
      // A blank, non-object or malformed body parses to null and falls back to every default; only
      // a well-formed object with a bad coolant value becomes a 422.
      params = ExportOptions.parseGcode(parseBodyOptional(ctx));
    } catch (IllegalArgumentException e) {
      error(ctx, 422, "validation_failed", e.getMessage());
      return;
    }
    Project project = session.libcamProject();
    // A computed toolpath is required before anything can be exported.
    if (project.generation().getToolpath() == null) {
      error(ctx, 409, "no_toolpath", "compute a toolpath first via POST /toolpaths/jobs");
      return;
    }
    Machine machine = project.getMachine();
    if (machine == null) {
      error(ctx, 422, "validation_failed", "project has no machine configured");
      return;
    }
    GCodeGenerator generator = ExportOptions.buildGenerator(project, machine, params);
    // A null project name falls back to "project", so the exporter always gets a non-null
    // filename.
    String filename = project.getName() == null ? "project" : project.getName();
    GCode gcode = new ProjectGCodeExporter().export(project, generator, filename);
    ctx.contentType("text/plain").status(200).result(gcode.asString());
  }

  /** Emit the project as SVG (image/svg+xml). */
  void exportSvg(Context ctx) {
    ProjectSession session = registry.get(ctx.pathParam("id"));
    if (session == null) {
      error(ctx, 404, "not_found", "no such project: " + ctx.pathParam("id"));
      return;
    }
    SVGExporter exporter;
    try {
      // Both the parse and the layer mapping throw IllegalArgumentException, so a bad layers entry
      // or a bad layers type is reported as a 422 instead of failing the request.
      exporter = ExportOptions.configureSvg(new SVGExporter(), parseBodyOptional(ctx));
    } catch (IllegalArgumentException e) {
      error(ctx, 422, "validation_failed", e.getMessage());
      return;
    }
    // Buffer to a StringWriter, then emit as a text body.
    StringWriter out = new StringWriter();
    // The whole SVG is buffered before the status is set, so a failed export can still answer 500
    // with a JSON error body.
    try {
      exporter.export(session.libcamProject(), out);
    } catch (java.io.IOException e) {
      HttpCaptures.capture(ctx, e);
      error(ctx, 500, "internal", "svg export failed: " + e.getMessage());
      return;
    }
    ctx.contentType("image/svg+xml").status(200).result(out.toString());
  }

  // ---------- Helpers ----------

  private static void error(Context ctx, int status, String code, String message) {
    // LinkedHashMap keeps "code" ahead of "message" in the JSON error body.
    Map<String, Object> err = new LinkedHashMap<>();
    err.put("code", code);
    err.put("message", message);
    ctx.status(status).json(err);
  }

  /**
   * Parse the request body as an optional JSON object — null when the body is
   * blank, so an empty export request is valid.
   *
   * <p>Only an explicit JSON object is an option set; a non-object body or a
   * malformed one is ignored and yields null.
   */
  @Nullable
  private static JsonNode parseBodyOptional(Context ctx) {
    String raw = ctx.body();
    if (raw == null || raw.isBlank()) {
      return null;
    }
    // Only an explicit JSON object is an option set; any other body is ignored.
    String trimmed = raw.trim();
    // The body must start with "{" to count as options, so a body such as "[]" or "5" is treated
    // as if no options were sent.
    if (!trimmed.startsWith("{")) {
      return null;
    }
    try {
      // Any failure from Javalin's JSON mapping is caught here, so a malformed object yields null
      // and the request goes on with defaults.
      return ctx.bodyAsClass(JsonNode.class);
    } catch (Exception e) {
      // Malformed JSON object body — ignore rather than fail the request.
      return null;
    }
  }
}
