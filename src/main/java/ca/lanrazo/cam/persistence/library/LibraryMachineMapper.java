/*
 * Stores BaseMachine definitions as rows of the machine table and rebuilds them, all through one
 * connection passed in by the caller. save writes every field by position, load and delete address
 * rows by the UUID's text form, and read turns a row into a machine by column name. Booleans are
 * kept as 1 or 0 integers, the G-code dialect as its enum name, and each coolant as a pair of on
 * and off commands.
 */
package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.geometry.Point3D;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

final class LibraryMachineMapper {

    private final Connection conn;

    LibraryMachineMapper(Connection conn) { this.conn = conn; }

    void save(BaseMachine m) throws SQLException {
        // INSERT OR REPLACE makes save an upsert: a row whose key conflicts is replaced, so saving
        // the same machine twice leaves one row. The 23 placeholders follow the column list in
        // order, and each setter index below must match that order.
        var sql = """
            INSERT OR REPLACE INTO machine
            (id, name, min_rpm, max_rpm, max_feed_rate, max_cutting_rate,
             work_area_x, work_area_y, work_area_z, spindle_control, spin_up_time,
             mist_coolant_on_command, mist_coolant_off_command,
             air_coolant_on_command, air_coolant_off_command,
             supports_tool_change, supports_spindle, supports_laser,
             x_acceleration, y_acceleration, z_acceleration, gcode_dialect,
             laser_scan_offset_mm)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, m.getId().toString());
            ps.setString(2, m.getName());
            ps.setInt(3, m.getMinRpm());
            ps.setInt(4, m.getMaxRpm());
            ps.setDouble(5, m.getMaxFeedRate());
            ps.setDouble(6, m.getMaxCuttingRate());
            var wa = m.getWorkArea();
            ps.setDouble(7, wa.x());
            ps.setDouble(8, wa.y());
            ps.setDouble(9, wa.z());
            ps.setInt(10, m.isSpindleControl() ? 1 : 0);
            ps.setDouble(11, m.getSpinUpTime());
            // Each coolant takes two adjacent parameters: 12 and 13 for mist, 14 and 15 for air.
            setCoolant(ps, 12, 13, m.getMistCoolant());
            setCoolant(ps, 14, 15, m.getAirCoolant());
            ps.setInt(16, m.supportsToolChange() ? 1 : 0);
            ps.setInt(17, m.supportsSpindle() ? 1 : 0);
            ps.setInt(18, m.supportsLaser() ? 1 : 0);
            ps.setDouble(19, m.getXAcceleration());
            ps.setDouble(20, m.getYAcceleration());
            ps.setDouble(21, m.getZAcceleration());
            var dialect = m.getGcodeDialect();
            // A machine without a dialect passes null, which read maps back to a null dialect.
            ps.setString(22, dialect != null ? dialect.name() : null);
            ps.setDouble(23, m.getLaserScanOffsetMm());
            ps.executeUpdate();
        }
    }

    private static void setCoolant(PreparedStatement ps, int onCol, int offCol,
            @Nullable CoolantConfig cc) throws SQLException {
        // A null config writes NULL to both columns, and read then rebuilds no config because the
        // on command is null.
        if (cc != null) {
            ps.setString(onCol, cc.onCommand());
            ps.setString(offCol, cc.offCommand());
        } else {
            ps.setNull(onCol, Types.VARCHAR);
            ps.setNull(offCol, Types.VARCHAR);
        }
    }

    @Nullable BaseMachine load(UUID id) throws SQLException {
        var sql = "SELECT * FROM machine WHERE id = ?";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            try (var rs = ps.executeQuery()) {
                // Returns null when no row has this id.
                return rs.next() ? read(rs) : null;
            }
        }
    }

    List<BaseMachine> loadAll() throws SQLException {
        var list = new ArrayList<BaseMachine>();
        // Rows are sorted by name, and an empty table gives an empty list.
        var sql = "SELECT * FROM machine ORDER BY name";
        try (var stmt = conn.createStatement(); var rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(read(rs));
        }
        return list;
    }

    void delete(UUID id) throws SQLException {
        var sql = "DELETE FROM machine WHERE id = ?";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            // Deleting an id that has no row changes nothing and raises no error.
            ps.executeUpdate();
        }
    }

    private static BaseMachine read(ResultSet rs) throws SQLException {
        var workArea = new Point3D(
            rs.getDouble("work_area_x"),
            rs.getDouble("work_area_y"),
            rs.getDouble("work_area_z")
        );
        var mistOn = rs.getString("mist_coolant_on_command");
        // Whether a coolant exists is decided by the on command alone. The off command is read as
        // stored and may be null.
        var mist = mistOn != null
            ? new CoolantConfig(mistOn, rs.getString("mist_coolant_off_command"))
            : null;
        var airOn = rs.getString("air_coolant_on_command");
        var air = airOn != null
            ? new CoolantConfig(airOn, rs.getString("air_coolant_off_command"))
            : null;
        var dialectStr = rs.getString("gcode_dialect");
        // valueOf throws IllegalArgumentException if the stored name matches no GCodeDialect
        // constant.
        var dialect = dialectStr != null ? GCodeDialect.valueOf(dialectStr) : null;
        return new BaseMachine(
            UUID.fromString(rs.getString("id")), rs.getString("name"),
            rs.getInt("min_rpm"), rs.getInt("max_rpm"),
            rs.getDouble("max_feed_rate"), rs.getDouble("max_cutting_rate"),
            workArea, rs.getInt("spindle_control") != 0, rs.getDouble("spin_up_time"),
            mist, air,
            nullableBool(rs, "supports_tool_change"),
            nullableBool(rs, "supports_spindle"),
            nullableBool(rs, "supports_laser"),
            dialect,
            LibrarySql.readNullableDouble(rs, "x_acceleration"),
            LibrarySql.readNullableDouble(rs, "y_acceleration"),
            LibrarySql.readNullableDouble(rs, "z_acceleration"),
            LibrarySql.readNullableDouble(rs, "laser_scan_offset_mm")
        );
    }

    private static @Nullable Boolean nullableBool(ResultSet rs, String col) throws SQLException {
        int v = rs.getInt(col);
        // getInt returns 0 for an SQL NULL, so the wasNull check is what keeps a missing flag null
        // instead of false. Any non-zero value reads as true.
        return rs.wasNull() ? null : v != 0;
    }
}
