package ca.lanrazo.cam.persistence.orm;

import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.geometry.Point3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The Java types the mapper can store, and the single entry point that routes a value to
 * {@link SqlParameterBinder} on write and to {@link SqlColumnReader} on read. Inline types
 * (Point3D, CoolantConfig) span several columns named by the field column plus a suffix.
 */
final class TypeMapping {

    /**
     * Read and write both use this order, so reordering an array swaps values between columns in
     * existing files.
     */
    private static final String[] POINT_SUFFIXES = {"_x", "_y", "_z"};
    private static final String[] COOLANT_SUFFIXES = {"_on_command", "_off_command"};

    private TypeMapping() {}

    /** Whether a field of this type is stored: scalars, String, UUID, enums and the inline types. */
    static boolean isSupported(Class<?> type) {
        // Primitive and boxed forms are both accepted. Any other type, for example float or a
        // List, is skipped by FieldMapper without error.
        return type == double.class || type == Double.class
                || type == int.class || type == Integer.class
                || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class
                || type == String.class || type == UUID.class
                || type.isEnum() || isInline(type);
    }

    static boolean isInline(Class<?> type) {
        return type == Point3D.class || type == CoolantConfig.class;
    }

    /** Column suffixes of an inline type, in binding order. */
    static String[] inlineSuffixes(Class<?> type) {
        // Returns a copy so callers cannot change the shared suffix arrays.
        if (type == Point3D.class) return POINT_SUFFIXES.clone();
        if (type == CoolantConfig.class) return COOLANT_SUFFIXES.clone();
        throw new IllegalArgumentException("Not an inline type: " + type.getName());
    }

    /** Binds the value and returns the number of placeholders it filled. */
    static int setParameter(PreparedStatement ps, int index, @Nullable Object value, Class<?> type)
            throws SQLException {
        // Callers must advance the index by the returned count. With three suffixes, a Point3D
        // bound at index 4 fills 4 to 6, and the next value goes to 7.
        return SqlParameterBinder.setParameter(ps, index, value, type);
    }

    @Nullable
    static Object readColumn(ResultSet rs, String column, Class<?> type) throws SQLException {
        return SqlColumnReader.readColumn(rs, column, type);
    }

    @Nullable
    static Object readInline(ResultSet rs, String prefix, Class<?> type) throws SQLException {
        // prefix is the field's column; the columns read are prefix plus each suffix, e.g.
        // origin_x, origin_y, origin_z.
        return SqlColumnReader.readInline(rs, prefix, type);
    }
}
