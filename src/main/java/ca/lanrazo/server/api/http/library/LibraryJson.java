/*
 * Turns library beans (materials, machines, tools, presets) into ordered string-keyed maps that
 * are serialized as snake_case JSON. Enum values are written as lowercase names, and UUIDs are
 * written as strings. Optional sub-objects such as coolant, geometry and entry strategy appear as
 * null when they do not apply. Each entity map ends with a "meta" entry, which comes from the
 * MetaLookup the caller passes in together with the entity type string ("material", "machine",
 * "tool" or "preset") and its id.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.BurrEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.TaperedBallEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Shared JSON serializer for the library handlers. Every entity-specific
 * serializer wraps a bean in a hand-built {@link Map} so the JSON contract
 * is decoupled from the bean's getter shape. The {@code meta} block is
 * computed via a caller-supplied {@link MetaLookup}.
 *
 * <p>The four per-entity handlers ({@link MaterialsHandler}, {@link ToolsHandler},
 * {@link PresetsHandler}, {@link MachinesHandler}) all share these serializers.
 */
final class LibraryJson {

    private LibraryJson() {}

    /** Hook for callers to plug in per-entity {@code meta} resolution. */
    @FunctionalInterface
    interface MetaLookup {
        /**
         * entityType is one of the literal strings the serializers below pass in; implementations
         * return the map stored under "meta".
         */
        Map<String, Object> metaFor(String entityType, UUID id);
    }

    /** Stub used when no service-backed lookup is available; reports both flags as false. */
    static final MetaLookup NO_META = (entityType, id) -> {
        // A new map is built on each call, so a caller that changes one entity's meta does not
        // affect any other entity.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("is_default", false);
        meta.put("is_user_modified", false);
        return meta;
    };

    /**
     * The category enum is written as its lowercase name, or as null when the material has none.
     */
    static Map<String, Object> materialJson(Material m, MetaLookup meta) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.id().toString());
        out.put("name", m.name());
        out.put("category", m.category() == null ? null
                : m.category().name().toLowerCase(java.util.Locale.ROOT));
        out.put("meta", meta.metaFor("material", m.id()));
        return out;
    }

    /**
     * The machine's fields are copied one to one. work_area becomes a nested x/y/z object.
     * gcode_dialect is written as the lowercase enum name, which MachineCodec.parseDialect reads
     * back by upper-casing it.
     */
    static Map<String, Object> machineJson(BaseMachine m, MetaLookup meta) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getId().toString());
        out.put("name", m.getName());
        out.put("min_rpm", m.getMinRpm());
        out.put("max_rpm", m.getMaxRpm());
        out.put("max_feed_rate", m.getMaxFeedRate());
        out.put("max_cutting_rate", m.getMaxCuttingRate());
        out.put("work_area", Map.<String, Object>of(
                "x", m.getWorkArea().x(),
                "y", m.getWorkArea().y(),
                "z", m.getWorkArea().z()));
        out.put("spindle_control", m.isSpindleControl());
        out.put("spin_up_time", m.getSpinUpTime());
        // A missing coolant config is written as JSON null, not as an object with empty commands.
        out.put("mist_coolant", coolantJson(m.getMistCoolant()));
        out.put("air_coolant", coolantJson(m.getAirCoolant()));
        out.put("supports_tool_change", m.supportsToolChange());
        out.put("supports_spindle", m.supportsSpindle());
        out.put("supports_laser", m.supportsLaser());
        out.put("x_acceleration", m.getXAcceleration());
        out.put("y_acceleration", m.getYAcceleration());
        out.put("z_acceleration", m.getZAcceleration());
        out.put("laser_scan_offset_mm", m.getLaserScanOffsetMm());
        out.put("gcode_dialect", m.getGcodeDialect() == null ? null
                : m.getGcodeDialect().name().toLowerCase(java.util.Locale.ROOT));
        out.put("meta", meta.metaFor("machine", m.getId()));
        return out;
    }

    @Nullable
    private static Map<String, Object> coolantJson(@Nullable CoolantConfig c) {
        if (c == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("on_command", c.onCommand());
        out.put("off_command", c.offCommand());
        return out;
    }

    /**
     * The "diameter" field is not a stored value. It is the tool's width measured at its own full
     * height, read through getWidthAtHeight(getHeight()).
     */
    static Map<String, Object> toolJson(Tool t, MetaLookup meta) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", t.getId().toString());
        out.put("name", t.getName());
        out.put("kind", toolKind(t));
        out.put("diameter", t.getWidthAtHeight(t.getHeight()));
        out.put("height", t.getHeight());
        out.put("shank_width", t.getShankWidth());
        out.put("flutes", t.getFlutes());
        out.put("overall_height", t.getOverallHeight());
        out.put("part_number", t.getPartNumber());
        out.put("tool_number", t.getToolNumber());
        out.put("manual_tool_change", t.isManualToolChange());
        out.put("geometry", toolGeometryJson(t));
        out.put("meta", meta.metaFor("tool", t.getId()));
        // Origin ids are written as a list of UUID strings, and an empty list when the tool has
        // none.
        out.put("origin_ids", t.getOriginIds().stream().map(UUID::toString).toList());
        return out;
    }

    /**
     * The pattern switch picks the first matching case, so a type that subclasses a later-listed
     * type has to stay above it. Any other Tool subclass falls to the default, which lowercases
     * the simple class name and adds no underscores.
     */
    private static String toolKind(Tool t) {
        return switch (t) {
            case BurrEndmill ignored -> "burr_endmill";
            case FlatEndmill ignored -> "flat_endmill";
            case TaperedBallEndmill ignored -> "tapered_ball_endmill";
            case BallEndmill ignored -> "ball_endmill";
            case VBit ignored -> "vbit";
            case LaserTool ignored -> "laser";
            default -> t.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        };
    }

    /**
     * The checks run in order and the first match returns, so TaperedBallEndmill is tested before
     * BallEndmill and VBit. Flat endmills, burrs and any other kind get null, which means the
     * "geometry" key is present with a null value.
     */
    @Nullable
    private static Map<String, Object> toolGeometryJson(Tool t) {
        Map<String, Object> g = new LinkedHashMap<>();
        if (t instanceof LaserTool lt) {
            g.put("manufacturer", lt.getManufacturer());
            g.put("model_name", lt.getModelName());
            g.put("power_watts", lt.getPowerWatts());
            g.put("wavelength", lt.getWavelength());
            g.put("spot_size_x", lt.getSpotSizeX());
            g.put("spot_size_y", lt.getSpotSizeY());
            g.put("divergence_parallel", lt.getDivergenceParallel());
            g.put("divergence_perpendicular", lt.getDivergencePerpendicular());
            g.put("max_power", lt.getMaxPower());
            g.put("cutting_height", lt.getCuttingHeight());
            return g;
        }
        if (t instanceof TaperedBallEndmill tb) {
            g.put("tip_diameter", tb.getTipDiameter());
            g.put("taper_angle", tb.getTaperAngle());
            // The tapered ball's end radius is written under the same "ball_radius" key that a
            // plain ball endmill uses.
            g.put("ball_radius", tb.getEndRadius());
            return g;
        }
        if (t instanceof VBit vb) {
            g.put("angle", vb.getVAngle());
            g.put("tip_diameter", vb.getTipDiameter());
            return g;
        }
        if (t instanceof BallEndmill ball) {
            g.put("ball_radius", ball.getEndRadius());
            return g;
        }
        return null;
    }

    /**
     * tool_id is optional and is written as null when unset. direction, coolant and laser_mode
     * pass through enumWire, so each one becomes either a lowercase name or null.
     */
    static Map<String, Object> presetJson(BaseToolPreset p, MetaLookup meta) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", p.getId().toString());
        out.put("name", p.getName());
        out.put("tool_id", p.getToolId() == null ? null : p.getToolId().toString());
        out.put("material", p.getMaterial());
        out.put("h_feed_rate", p.getHFeedRate());
        out.put("v_feed_rate", p.getVFeedRate());
        out.put("rpm", p.getRpm());
        out.put("depth_of_cut", p.getDepthOfCut());
        out.put("stepover", p.getStepover());
        out.put("chipload", p.getChipload());
        out.put("use_chipload_feed", p.getUseChiploadFeed());
        out.put("entry_strategy", entryStrategyJson(p.getEntryStrategy()));
        out.put("direction", enumWire(p.getDirection()));
        out.put("finish_pass", p.getFinishPass());
        out.put("spring_pass", p.getSpringPass());
        out.put("clear_shoulders", p.getClearShoulders());
        out.put("coolant", enumWire(p.getCoolant()));
        out.put("laser_mode", enumWire(p.getLaserMode()));
        out.put("power", p.getPower());
        out.put("num_passes", p.getNumPasses());
        out.put("z_step", p.getZStep());
        out.put("meta", meta.metaFor("preset", p.getId()));
        return out;
    }

    @Nullable
    private static String enumWire(@Nullable Enum<?> value) {
        return value == null ? null : value.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Only RampEntry is recognised. Every other non-null strategy is reported as {"type":"plunge"}
     * with no extra fields, and a null strategy is written as JSON null.
     */
    @Nullable
    private static Map<String, Object> entryStrategyJson(@Nullable EntryStrategy s) {
        if (s == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        if (s instanceof RampEntry ramp) {
            out.put("type", "ramp");
            out.put("ramp_angle", ramp.getRampAngle());
        } else {
            out.put("type", "plunge");
        }
        return out;
    }

}
