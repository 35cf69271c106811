package ca.lanrazo.cam.persistence.orm;

import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.geometry.Point3D;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Reads ResultSet columns into typed Java objects based on the field's Java type.
 * Handles scalars (numeric, String, boolean), enums, UUID, and the inline types Point3D and CoolantConfig.
 * For boxed and object types, SQL NULL column values are returned as null.
 */
final class SqlColumnReader {

    private SqlColumnReader() {}

    @Nullable
    static <T> T readColumn(ResultSet rs, String column, Class<T> type) throws SQLException {
        // Primitives and their boxes share one path. Only the boxed forms turn SQL NULL into null,
        // so a NULL int column reads as 0.
        if (isNumericOrBoolean(type)) return (T) readNumeric(rs, column, type);
        if (type == String.class) return (T) rs.getString(column);
        if (type == UUID.class) {
            String s = rs.getString(column);
            return s == null ? null : (T) UUID.fromString(s);
        }
        if (type.isEnum()) return (T) readEnum(rs, column, type);
        throw new SQLException("Unsupported type for column '" + column + "': " + type.getName());
    }

    private static boolean isNumericOrBoolean(Class<?> type) {
        return type == double.class || type == Double.class ||
                type == int.class || type == Integer.class ||
                type == long.class || type == Long.class ||
                type == boolean.class || type == Boolean.class;
    }

    @Nullable
    private static Object readNumeric(ResultSet rs, String column, Class<?> type) throws SQLException {
        if (type == double.class || type == Double.class) {
            return nullIfWasNull(rs, type == Double.class, rs.getDouble(column));
        }
        if (type == int.class || type == Integer.class) {
            return nullIfWasNull(rs, type == Integer.class, rs.getInt(column));
        }
        if (type == long.class || type == Long.class) {
            return nullIfWasNull(rs, type == Long.class, rs.getLong(column));
        }
        // Booleans are stored as integers, so any non-zero value reads as true.
        return nullIfWasNull(rs, type == Boolean.class, rs.getInt(column) != 0);
    }

    /**
     * Returns {@code value} when the column was not SQL NULL, or null if the result set
     * indicates a NULL was read. Used for boxed types where primitive-to-null coercion
     * must be distinguished by {@link ResultSet#wasNull()}.
     */
    @Nullable
    private static Object nullIfWasNull(ResultSet rs, boolean boxed, Object value) throws SQLException {
        // wasNull reflects the last getter call, so this must run right after the read that
        // produced value.
        return (boxed && rs.wasNull()) ? null : value;
    }

    /** Reads an enum column from {@link ResultSet}. Returns null when the column is SQL NULL. */
    @Nullable
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object readEnum(ResultSet rs, String column, Class<?> type) throws SQLException {
        String s = rs.getString(column);
        // valueOf throws IllegalArgumentException for a stored name that no constant of the enum
        // has.
        return s == null ? null : Enum.valueOf((Class<Enum>) type, s);
    }

    /**
     * Reads an inline composite type from multiple expanded columns.
     * E.g. Point3D → {@code clearance_x, clearance_y, clearance_z}.
     *
     * @param prefix The base column name (e.g. "clearance") — suffixes are appended.
     * @return The constructed object, or null if the first column reads as SQL NULL.
     */
    @Nullable
    static Object readInline(ResultSet rs, String prefix, Class<?> type) throws SQLException {
        if (type == Point3D.class) {
            double x = rs.getDouble(prefix + "_x");
            // Only x decides nullness. If x is non-NULL while y or z is NULL, those read as 0.0.
            if (rs.wasNull()) return null;
            double y = rs.getDouble(prefix + "_y");
            double z = rs.getDouble(prefix + "_z");
            return new Point3D(x, y, z);
        }
        if (type == CoolantConfig.class) {
            String on = rs.getString(prefix + "_on_command");
            // A null on-command means the whole config reads as absent, even when an off-command
            // is stored.
            if (on == null) return null;
            String off = rs.getString(prefix + "_off_command");
            return new CoolantConfig(on, off);
        }
        throw new SQLException("Unsupported inline type: " + type.getName());
    }
}
