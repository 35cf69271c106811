/*
 * Builds a BaseMachine from a parsed request body under a caller-chosen id, or returns a
 * validation message instead. The name is checked first, and BaseMachine.createDefault(name) then
 * supplies fallbacks for max cutting rate, spindle control, spin-up time and dialect. Fields read
 * with the nullable readers, such as the supports_* flags and the accelerations, are passed to the
 * constructor as they are, possibly null.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.geometry.Point3D;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

/** Materialise a {@link BaseMachine} from the request body, falling back to defaults. */
final class MachineCodec {

    private MachineCodec() {}

    /**
     * Each return from build sets exactly one of the two components, so callers branch on whether
     * error is null.
     */
    record Built(@Nullable BaseMachine machine, @Nullable String error) {}

    /**
     * Checks stop at the first failure, in this order: name, then
     * min_rpm/max_rpm/max_feed_rate/work_area presence, then the three work_area coordinates, then
     * the dialect. A body that is missing both a name and the rpm fields therefore reports only
     * the name error.
     */
    static Built build(JsonNode body, UUID id) {
        String name = LibraryHttp.optString(body, "name");
        if (name == null || name.isBlank()) return new Built(null, "name is required");
        ca.lanrazo.cam.gcode.BaseMachine defaults =
                ca.lanrazo.cam.gcode.BaseMachine.createDefault(name);
        Integer minRpm = LibraryHttp.readInt(body, "min_rpm");
        Integer maxRpm = LibraryHttp.readInt(body, "max_rpm");
        Double maxFeed = LibraryHttp.readDouble(body, "max_feed_rate");
        // work_area is only checked for presence here. A non-object value gets through this step
        // but fails the x/y/z reads below with "work_area must be a Vec3".
        JsonNode wa = body.get("work_area");
        if (minRpm == null || maxRpm == null
                || maxFeed == null || wa == null) {
            return new Built(null,
                    "min_rpm, max_rpm, max_feed_rate, and work_area are required");
        }
        Double wx = LibraryHttp.readDouble(wa, "x");
        Double wy = LibraryHttp.readDouble(wa, "y");
        Double wz = LibraryHttp.readDouble(wa, "z");
        if (wx == null || wy == null || wz == null) {
            return new Built(null, "work_area must be a Vec3");
        }
        String dialectName = LibraryHttp.optString(body, "gcode_dialect");
        GCodeDialect dialect = parseDialect(dialectName);
        // An unrecognised dialect string is an error, but a missing field (or a non-text value,
        // which optString treats as absent) falls back to the default machine's dialect.
        if (dialect == null && dialectName != null) {
            return new Built(null, "unsupported gcode_dialect: " + dialectName);
        }
        if (dialect == null) dialect = defaults.getGcodeDialect();
        ca.lanrazo.cam.gcode.BaseMachine machine =
                new ca.lanrazo.cam.gcode.BaseMachine(
                        id,
                        name,
                        minRpm, maxRpm,
                        maxFeed,
                        LibraryHttp.readDoubleOr(body, "max_cutting_rate", defaults.getMaxCuttingRate()),
                        new ca.lanrazo.cam.geometry.Point3D(wx, wy, wz),
                        LibraryHttp.readBooleanOr(body, "spindle_control", defaults.isSpindleControl()),
                        LibraryHttp.readDoubleOr(body, "spin_up_time", defaults.getSpinUpTime()),
                        readCoolant(body, "mist_coolant"),
                        readCoolant(body, "air_coolant"),
                        LibraryHttp.readBoolean(body, "supports_tool_change"),
                        LibraryHttp.readBoolean(body, "supports_spindle"),
                        LibraryHttp.readBoolean(body, "supports_laser"),
                        dialect,
                        /* xAcceleration */ LibraryHttp.readDouble(body, "x_acceleration"),
                        /* yAcceleration */ LibraryHttp.readDouble(body, "y_acceleration"),
                        /* zAcceleration */ LibraryHttp.readDouble(body, "z_acceleration"),
                        /* laserScanOffsetMm */ LibraryHttp.readDouble(body, "laser_scan_offset_mm"));
        return new Built(machine, null);
    }

    /**
     * A missing or null field gives no coolant. Otherwise a missing command becomes an empty
     * string, so {"on_command":"M7"} builds ("M7", "").
     */
    @Nullable
    private static CoolantConfig readCoolant(JsonNode body, String field) {
        JsonNode node = body.get(field);
        if (node == null || node.isNull()) return null;
        String on = LibraryHttp.optString(node, "on_command");
        String off = LibraryHttp.optString(node, "off_command");
        return new CoolantConfig(on == null ? "" : on, off == null ? "" : off);
    }

    /**
     * The match is case-insensitive because the value is upper-cased with Locale.ROOT before
     * valueOf. An unknown name returns null rather than throwing.
     */
    @Nullable
    private static GCodeDialect parseDialect(@Nullable String raw) {
        if (raw == null) return null;
        try {
            return GCodeDialect.valueOf(raw.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
