package ca.lanrazo.server.api.http.export;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.GCodeGenerator;
import ca.lanrazo.cam.gcode.GCodeGeneratorFactory;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.loader.svg.SVGExporter;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Parse and apply the JSON body of an export request onto a generator/exporter.
 *
 * <p>G-code body: {@code {rpm, coolant, laser_power}} — all optional; when
 * absent the generator factory's defaults apply ({@link GCodeGeneratorFactory}).
 *
 * <p>SVG body: {@code {layers, stroke_color, stroke_width, fill_color,
 * stock_outline, stock_color}} — all optional. The {@code layers} array names
 * {@link SVGExporter.SVGContent} groups; unknown tokens are a 422.
 */
final class ExportOptions {

  private ExportOptions() {}

  /** The G-code body fields after parsing (all may be null → library defaults). */
  record Gcode(@Nullable Integer rpm, @Nullable Coolant coolant, @Nullable Integer laserPower) {}

  /** Extract G-code options from a nullable body. */
  static Gcode parseGcode(@Nullable JsonNode body) {
    if (body == null) {
      return new Gcode(null, null, null);
    }
    Coolant coolant = null;
    String coolantStr = optString(body, "coolant");
    if (coolantStr != null) {
      try {
        // The match ignores case, so "mist" and "Mist" both map to MIST.
        coolant = Coolant.valueOf(coolantStr.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException("coolant must be one of OFF, STREAM, MIST, AIR", e);
      }
    }
    // A non-numeric rpm or laser_power, or one that does not fit in an int, is read as absent, not
    // rejected.
    return new Gcode(readInt(body, "rpm"), coolant, readInt(body, "laser_power"));
  }

  /**
   * Build the right G-code generator for {@code project} + {@code machine},
   * applying the request's options on top of the factory defaults.
   *
   * <p>The tool type is inferred from the project's first configured tool;
   * defaults to {@code ROTARY} when none is set.
   */
  static GCodeGenerator buildGenerator(
      Project project, Machine machine, Gcode params) {
    // The inferred tool type decides the generator branch, so a project whose first tool is a
    // laser never receives the rpm or coolant overrides.
    ToolType toolType = inferToolType(project);
    GCodeDialect dialect = machine.getGcodeDialect();
    if (dialect == null) {
      // A machine with no dialect set falls back to GRBL.
      dialect = GCodeDialect.GRBL;
    }
    double safeZ = project.getSafeZ();
    if (toolType == ToolType.LASER) {
      // Without laser_power, the plain factory is used, so the factory's own laser defaults apply.
      return params.laserPower() != null
          ? GCodeGeneratorFactory.createLaser(machine, safeZ, dialect, params.laserPower())
          : GCodeGeneratorFactory.create(machine, safeZ, toolType, dialect);
    }
    // Rotary path carries the optional spindle-RPM + coolant overrides.
    return GCodeGeneratorFactory.createRotary(
        machine, safeZ, dialect, params.rpm(), params.coolant());
  }

  /** The project's first configured tool type, or ROTARY when none set. */
  private static ToolType inferToolType(Project project) {
    // "First" follows the iteration order of the map that asMap returns; null entries are skipped.
    for (Tool tool : project.tools().asMap().values()) {
      if (tool != null) {
        return tool.getToolType();
      }
    }
    return ToolType.ROTARY;
  }

  /**
   * Apply the request's SVG options to an exporter. Style options carry
   * through; a {@code layers} array maps to {@link SVGExporter.SVGContent}
   * tokens (any unknown token is a 422).
   */
  static SVGExporter configureSvg(SVGExporter base, @Nullable JsonNode body) {
    if (body == null) {
      return base;
    }
    // Each with* call returns a new exporter, so each present option
    // reassigns the current one.
    SVGExporter exporter = configureStyle(base, body);
    JsonNode layersNode = body.get("layers");
    if (layersNode == null) {
      return exporter;
    }
    // Only a missing layers key is optional; a layers value that is not an array is a 422.
    if (!layersNode.isArray()) {
      throw new IllegalArgumentException("layers must be an array of layer names");
    }
    List<SVGExporter.SVGContent> layers = new ArrayList<>();
    for (JsonNode layer : layersNode) {
      layers.add(parseLayer(layer));
    }
    // An empty layers array leaves the exporter's default content unchanged; it does not ask for
    // an empty SVG.
    if (!layers.isEmpty()) {
      // Pass every requested layer as the content set.
      return exporter.withContent(layers.toArray(new SVGExporter.SVGContent[0]));
    }
    return exporter;
  }

  /** Apply each style setter present on {@code body}. */
  private static SVGExporter configureStyle(SVGExporter exporter, JsonNode body) {
    SVGExporter cur = exporter;
    String strokeColor = optString(body, "stroke_color");
    if (strokeColor != null) {
      cur = cur.withStrokeColor(strokeColor);
    }
    JsonNode strokeWidth = body.get("stroke_width");
    // A stroke_width or stock_outline value of the wrong JSON type is ignored without error.
    if (strokeWidth != null && strokeWidth.isNumber()) {
      cur = cur.withStrokeWidth(strokeWidth.asDouble());
    }
    String fillColor = optString(body, "fill_color");
    if (fillColor != null) {
      cur = cur.withFillColor(fillColor);
    }
    JsonNode stockOutline = body.get("stock_outline");
    if (stockOutline != null && stockOutline.isBoolean()) {
      cur = cur.withStockOutline(stockOutline.asBoolean());
    }
    String stockColor = optString(body, "stock_color");
    if (stockColor != null) {
      cur = cur.withStockColor(stockColor);
    }
    return cur;
  }

  /** Map one layer token to its SVGContent, or 422 on an unknown token. */
  private static SVGExporter.SVGContent parseLayer(JsonNode layer) {
    SVGExporter.SVGContent content =
        switch (layer.isTextual() ? layer.asText() : "") {
          case "parts" -> SVGExporter.SVGContent.PARTS;
          case "toolpaths" -> SVGExporter.SVGContent.TOOLPATHS;
          case "cut_area" -> SVGExporter.SVGContent.CUT_AREA;
          default -> null;
        };
    if (content == null) {
      throw new IllegalArgumentException("unknown SVG layer: " + layer + " (expected parts | toolpaths | cut_area)");
    }
    return content;
  }

  @Nullable
  private static String optString(JsonNode body, String field) {
    JsonNode node = body.get(field);
    return node != null && node.isTextual() ? node.asText() : null;
  }

  @Nullable
  private static Integer readInt(JsonNode body, String field) {
    JsonNode node = body.get(field);
    return node != null && node.canConvertToInt() ? Integer.valueOf(node.asInt()) : null;
  }
}
