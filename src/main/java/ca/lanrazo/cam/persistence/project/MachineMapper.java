/*
 * Writes and reads the machine settings held in the machine table, which this code treats as
 * having one row. save binds all 23 columns in one INSERT OR REPLACE that includes the machine id.
 * load rebuilds a BaseMachine from whichever row its LIMIT 1 query returns. Coolant pairs, the
 * dialect and several optional numbers and flags map to SQL NULL and back, so an absent value is
 * not confused with zero or false.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.persistence.UuidInterner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Maps the singleton machine row. Optional capability flags and accelerations are read back
 * with their NULL state preserved.
 */
final class MachineMapper {

    private final UuidInterner uuids;

    MachineMapper(UuidInterner uuids) {
        this.uuids = uuids;
    }

    void save(Connection conn, Machine machine) throws SQLException {
        // The column list and the 23 placeholders are matched by position, so adding a column
        // means changing the list, the VALUES count and the index of every later setter together.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO machine\n"
                        + "(id, name, min_rpm, max_rpm, max_feed_rate, max_cutting_rate,\n"
                        + " work_area_x, work_area_y, work_area_z, spindle_control, spin_up_time,\n"
                        + " mist_coolant_on_command, mist_coolant_off_command,\n"
                        + " air_coolant_on_command, air_coolant_off_command,\n"
                        + " supports_tool_change, supports_spindle, supports_laser,\n"
                        + " x_acceleration, y_acceleration, z_acceleration, gcode_dialect,\n"
                        + " laser_scan_offset_mm)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n")) {
            uuids.setUuid(ps, 1, machine.getId());
            ps.setString(2, machine.getName());
            ps.setInt(3, machine.getMinRpm());
            ps.setInt(4, machine.getMaxRpm());
            ps.setDouble(5, machine.getMaxFeedRate());
            ps.setDouble(6, machine.getMaxCuttingRate());
            Point3D wa = machine.getWorkArea();
            ps.setDouble(7, wa.x());
            ps.setDouble(8, wa.y());
            ps.setDouble(9, wa.z());
            // Booleans go in as integer 1 or 0. The supports_* flags are always written as 0 or 1
            // here, so a row saved by this method reads them back as non-null through
            // nullableBool.
            ps.setInt(10, machine.isSpindleControl() ? 1 : 0);
            ps.setDouble(11, machine.getSpinUpTime());
            setCoolant(ps, 12, 13, machine.getMistCoolant());
            setCoolant(ps, 14, 15, machine.getAirCoolant());
            ps.setInt(16, machine.supportsToolChange() ? 1 : 0);
            ps.setInt(17, machine.supportsSpindle() ? 1 : 0);
            ps.setInt(18, machine.supportsLaser() ? 1 : 0);
            ps.setDouble(19, machine.getXAcceleration());
            ps.setDouble(20, machine.getYAcceleration());
            ps.setDouble(21, machine.getZAcceleration());
            GCodeDialect dialect = machine.getGcodeDialect();
            // The dialect is stored by constant name and restored with GCodeDialect.valueOf in
            // load, which throws for a name that no longer matches a constant.
            ps.setString(22, dialect != null ? dialect.name() : null);
            ps.setDouble(23, machine.getLaserScanOffsetMm());
            ps.executeUpdate();
        }
    }

    private static void setCoolant(PreparedStatement ps, int onCol, int offCol,
            @Nullable CoolantConfig coolant) throws SQLException {
        // Both columns become NULL when there is no coolant. load reads that back as no coolant
        // because it builds a CoolantConfig only when the on-command is non-null, so a config
        // whose on-command is null also comes back as null.
        if (coolant != null) {
            ps.setString(onCol, coolant.onCommand());
            ps.setString(offCol, coolant.offCommand());
        } else {
            ps.setNull(onCol, Types.VARCHAR);
            ps.setNull(offCol, Types.VARCHAR);
        }
    }

    /** Loads the single machine row, or {@code null} when none has been saved. */
    @Nullable
    Machine load(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM machine LIMIT 1")) {
            if (!rs.next()) {
                return null;
            }
            UUID id = uuids.readUuid(rs, "id");
            Point3D workArea = new Point3D(
                    rs.getDouble("work_area_x"),
                    rs.getDouble("work_area_y"),
                    rs.getDouble("work_area_z"));
            String mistOn = rs.getString("mist_coolant_on_command");
            CoolantConfig mist = mistOn != null
                    ? new CoolantConfig(mistOn, rs.getString("mist_coolant_off_command")) : null;
            String airOn = rs.getString("air_coolant_on_command");
            CoolantConfig air = airOn != null
                    ? new CoolantConfig(airOn, rs.getString("air_coolant_off_command")) : null;
            String dialectStr = rs.getString("gcode_dialect");
            GCodeDialect dialect = dialectStr != null
                    ? GCodeDialect.valueOf(dialectStr) : null;

            // spindle_control is read with getInt, so a NULL there becomes 0 and then false. The
            // supports_* flags instead keep NULL through nullableBool.
            return new BaseMachine(id, rs.getString("name"),
                    rs.getInt("min_rpm"), rs.getInt("max_rpm"),
                    rs.getDouble("max_feed_rate"), rs.getDouble("max_cutting_rate"),
                    workArea, rs.getInt("spindle_control") != 0,
                    rs.getDouble("spin_up_time"),
                    mist, air,
                    nullableBool(rs, "supports_tool_change"),
                    nullableBool(rs, "supports_spindle"),
                    nullableBool(rs, "supports_laser"),
                    dialect,
                    nullableDouble(rs, "x_acceleration"),
                    nullableDouble(rs, "y_acceleration"),
                    nullableDouble(rs, "z_acceleration"),
                    nullableDouble(rs, "laser_scan_offset_mm"));
        }
    }

    @Nullable
    private static Boolean nullableBool(ResultSet rs, String col) throws SQLException {
        // wasNull reports only on the most recent getter call, so it must be checked right after
        // getInt on this same column.
        int v = rs.getInt(col);
        return rs.wasNull() ? null : v != 0;
    }

    @Nullable
    private static Double nullableDouble(ResultSet rs, String col) throws SQLException {
        // getDouble returns 0.0 for SQL NULL, and wasNull tells the two apart. For example, a NULL
        // x_acceleration gives null while a stored 0.0 gives 0.0.
        double v = rs.getDouble(col);
        return rs.wasNull() ? null : v;
    }
}
