/*
 * Converts a JSON request body into a Tool and reports problems as a message instead of throwing.
 * build reads the shared fields and then branches on kind. 'laser' goes to buildLaser; every other
 * kind needs a positive diameter and goes to buildEndmill, where an unrecognised kind ends in an
 * error. applyCommon then sets the optional fields shared by all tools, plus origin ids.
 * Kind-specific values come from the nested geometry object and fall back to fixed defaults when
 * it or a field is absent.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.endmills.AbstractEndmill;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.BurrEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.TaperedBallEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import javax.annotation.Nullable;

final class ToolCodec {

    private ToolCodec() {}

    /**
     * In every value build returns, exactly one of tool and error is non-null.
     */
    record Built(@Nullable Tool tool, @Nullable String error) {}

    static Built build(JsonNode body, UUID id) {
        String kind = LibraryHttp.optString(body, "kind");
        String name = LibraryHttp.optString(body, "name");
        // A blank name such as "  " is rejected like a missing one. kind is checked only for
        // presence here; its value is checked by the branches below.
        if (kind == null || name == null || name.isBlank()) {
            return new Built(null, "kind and name are required");
        }
        JsonNode geom = body.get("geometry");
        // Defaults when absent are height 20.0 and 2 flutes. flutes is read even for a laser,
        // where buildLaser does not use it.
        double height = LibraryHttp.readDoubleOr(body, "height", 20.0);
        int flutes = LibraryHttp.readIntOr(body, "flutes", 2);
        Tool tool;
        if ("laser".equals(kind)) {
            tool = buildLaser(body, geom, id, name, height);
        } else {
            // Diameter is required for every non-laser kind, even vbit and tapered_ball_endmill,
            // whose constructors do not take it. It still sets the shank_width default: kind vbit
            // with diameter 6 and no shank_width builds a VBit with shankWidth 6.0. An unknown
            // kind without a diameter is reported as a diameter error, since this check comes
            // first.
            Double diameter = LibraryHttp.readDouble(body, "diameter");
            if (diameter == null || diameter <= 0.0) {
                return new Built(null, "diameter must be a positive number (mm)");
            }
            double shankWidth = LibraryHttp.readDoubleOr(body, "shank_width", diameter);
            tool = buildEndmill(kind, geom, id, name, diameter, height, shankWidth, flutes);
            if (tool == null) {
                return new Built(null, "unsupported tool kind: " + kind);
            }
        }
        return applyCommon(tool, body);
    }

    private static Tool buildLaser(JsonNode body, @Nullable JsonNode geom, UUID id, String name, double height) {
        // overall_height falls back to height, which itself defaults to 20.0, so a laser body with
        // neither field gives 20.0.
        double overallHeight = LibraryHttp.readDoubleOr(body, "overall_height", height);
        // Every geometry value is optional: strings become null, and numbers become 0 or 0.0 when
        // geometry or the field is missing.
        return new LaserTool(id, name, geomString(geom, "manufacturer"), geomString(geom, "model_name"),
                geomDoubleOr(geom, "power_watts", 0.0), geomDoubleOr(geom, "wavelength", 0.0),
                geomDoubleOr(geom, "spot_size_x", 0.0), geomDoubleOr(geom, "spot_size_y", 0.0),
                geomDoubleOr(geom, "divergence_parallel", 0.0),
                geomDoubleOr(geom, "divergence_perpendicular", 0.0),
                geomIntOr(geom, "max_power", 0), geomDoubleOr(geom, "cutting_height", 0.0), overallHeight);
    }

    /**
     * Returns null for an unrecognised kind, which build turns into the 'unsupported tool kind'
     * error. String switch matching is exact and case-sensitive, so "VBit" is unsupported.
     */
    private static @Nullable Tool buildEndmill(String kind, @Nullable JsonNode geom, UUID id, String name,
                                               double diameter, double height, double shankWidth, int flutes) {
        AbstractEndmill e;
        switch (kind) {
            case "flat_endmill" -> e = new FlatEndmill(id, name, diameter, height, shankWidth, flutes);
            case "ball_endmill" -> e = new BallEndmill(id, name, diameter, height, shankWidth, flutes);
            case "burr_endmill" -> e = new BurrEndmill(id, name, diameter, height, shankWidth, flutes);
            // For a vbit, angle defaults to 60.0 and tip_diameter to 0.0.
            case "vbit" -> e = new VBit(id, name, geomDoubleOr(geom, "angle", 60.0),
                    geomDoubleOr(geom, "tip_diameter", 0.0), height, shankWidth, flutes);
            // Both tip_diameter and taper_angle default to 0.0 when geometry lacks them.
            case "tapered_ball_endmill" -> e = new TaperedBallEndmill(id, name,
                    geomDoubleOr(geom, "tip_diameter", 0.0), geomDoubleOr(geom, "taper_angle", 0.0),
                    height, shankWidth, flutes);
            default -> e = null;
        }
        return e;
    }

    /**
     * Optional fields are set only when present, so an absent part_number, tool_number or
     * manual_tool_change leaves the constructor's value. Origin ids are applied last; a bad one
     * discards the tool even though the setters above already ran on it.
     */
    private static Built applyCommon(Tool tool, JsonNode body) {
        String partNumber = LibraryHttp.optString(body, "part_number");
        if (partNumber != null) tool.setPartNumber(partNumber);
        Integer toolNumber = LibraryHttp.readInt(body, "tool_number");
        if (toolNumber != null) tool.setToolNumber(toolNumber);
        Boolean manualToolChange = LibraryHttp.readBoolean(body, "manual_tool_change");
        if (manualToolChange != null) tool.setManualToolChange(manualToolChange);
        String originError = applyOriginIds(tool, body.get("origin_ids"));
        return originError != null ? new Built(null, originError) : new Built(tool, null);
    }

    private static @Nullable String applyOriginIds(Tool tool, @Nullable JsonNode originIds) {
        // A missing origin_ids, or one that is not an array, is ignored rather than reported.
        if (originIds == null || !originIds.isArray()) return null;
        for (JsonNode o : originIds) {
            // non-string entries are ignored
            if (!o.isTextual()) continue;
            // Stops at the first malformed string. Ids before it have already been added to the
            // tool, which applyCommon then drops.
            try {
                tool.addOriginId(UUID.fromString(o.asText()));
            } catch (IllegalArgumentException e) {
                return "origin_ids must be UUID strings";
            }
        }
        return null;
    }

    /**
     * Falls back when the whole geometry object is absent; otherwise LibraryHttp.readDoubleOr
     * reads the field with the same fallback.
     */
    private static double geomDoubleOr(@Nullable JsonNode geom, String field, double fallback) {
        return geom == null ? fallback : LibraryHttp.readDoubleOr(geom, field, fallback);
    }

    private static int geomIntOr(@Nullable JsonNode geom, String field, int fallback) {
        return geom == null ? fallback : LibraryHttp.readIntOr(geom, field, fallback);
    }

    private static @Nullable String geomString(@Nullable JsonNode geom, String field) {
        return geom == null ? null : LibraryHttp.optString(geom, field);
    }
}
