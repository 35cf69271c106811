package ca.lanrazo.cam.persistence.orm;

import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.geometry.Point3D;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

/**
 * Binds Java values onto SQL {@link PreparedStatement} parameters, calling the correct
 * typed setter for scalars (numeric, String, boolean, UUID, enum) and inline types
 * (Point3D, CoolantConfig). Used when writing entities.
 */
final class SqlParameterBinder {

    private SqlParameterBinder() {}

    /**
     * Sets a parameter value on the prepared statement.
     *
     * @return Number of parameters consumed (1 for scalars, 3 for Point3D, 2 for CoolantConfig).
     */
    static int setParameter(PreparedStatement ps, int index, Object value, Class<?> type) throws SQLException {
        // Inline types are checked before the null test so that a null inline value still fills
        // all its placeholders.
        if (type == Point3D.class) {
            return setInlinePoint(ps, index, (Point3D) value);
        }
        if (type == CoolantConfig.class) {
            return setInlineCoolantConfig(ps, index, (CoolantConfig) value);
        }
        if (value == null) {
            // The type code is only a hint to the driver. Unrecognized types default to VARCHAR.
            ps.setNull(index, sqliteTypeCode(type));
            return 1;
        }
        setScalar(ps, index, value, type);
        return 1;
    }

    private static void setScalar(PreparedStatement ps, int index, Object value, Class<?> type) throws SQLException {
        if (setNumericScalar(ps, index, value, type)) return;
        if (type == String.class) {
            ps.setString(index, (String) value);
        } else if (type == UUID.class) {
            ps.setString(index, value.toString());
        } else if (type.isEnum()) {
            ps.setString(index, ((Enum<?>) value).name());
        } else {
            // Any other type is stored by its toString. The reader has no matching branch for it
            // and will throw on read.
            ps.setString(index, value.toString());
        }
    }

    /** Sets a numeric or boolean scalar on the prepared statement. Returns true if handled. */
    private static boolean setNumericScalar(PreparedStatement ps, int index, Object value, Class<?> type)
            throws SQLException {
        if (type == double.class || type == Double.class) {
            // The cast assumes the boxed value's class matches the type. An Integer value declared
            // as double would throw ClassCastException here.
            ps.setDouble(index, (Double) value);
        } else if (type == int.class || type == Integer.class) {
            ps.setInt(index, (Integer) value);
        } else if (type == long.class || type == Long.class) {
            ps.setLong(index, (Long) value);
        } else if (type == boolean.class || type == Boolean.class) {
            // Booleans are stored as 1 or 0, matching the reader's non-zero test.
            ps.setInt(index, (Boolean) value ? 1 : 0);
        } else {
            return false;
        }
        return true;
    }

    /** Writes a Point3D as three inline REAL columns (x, y, z). Handles null points by setting all three to SQL NULL. */
    private static int setInlinePoint(PreparedStatement ps, int index, Point3D p) throws SQLException {
        if (p == null) {
            ps.setNull(index, Types.REAL);
            ps.setNull(index + 1, Types.REAL);
            ps.setNull(index + 2, Types.REAL);
        } else {
            ps.setDouble(index, p.x());
            ps.setDouble(index + 1, p.y());
            ps.setDouble(index + 2, p.z());
        }
        return 3;
    }

    /** Writes a CoolantConfig as two inline VARCHAR columns (on_command, off_command). Handles null by setting both to SQL NULL. */
    private static int setInlineCoolantConfig(PreparedStatement ps, int index, CoolantConfig c) throws SQLException {
        if (c == null) {
            ps.setNull(index, Types.VARCHAR);
            ps.setNull(index + 1, Types.VARCHAR);
        } else {
            ps.setString(index, c.onCommand());
            ps.setString(index + 1, c.offCommand());
        }
        return 2;
    }

    /**
     * The float branch exists here even though the scalar setters have no float branch.
     */
    private static int sqliteTypeCode(Class<?> type) {
        if (type == double.class || type == Double.class) return Types.REAL;
        if (type == int.class || type == Integer.class) return Types.INTEGER;
        if (type == long.class || type == Long.class) return Types.INTEGER;
        if (type == float.class || type == Float.class) return Types.REAL;
        if (type == boolean.class || type == Boolean.class) return Types.INTEGER;
        return Types.VARCHAR;
    }
}
