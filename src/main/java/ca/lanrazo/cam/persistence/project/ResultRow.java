package ca.lanrazo.cam.persistence.project;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

/**
 * Optional-column readers for the current row: each hands the value to its setter only when
 * the column is not SQL NULL, so a NULL leaves the target's current value in place.
 */
final class ResultRow {

    private ResultRow() {}

    static void optDouble(ResultSet rs, String column, Consumer<Double> setter) throws SQLException {
        // getDouble returns 0 for SQL NULL. wasNull, called right after the get, is the only way
        // to tell NULL from a stored 0.
        double v = rs.getDouble(column);
        if (!rs.wasNull()) setter.accept(v);
    }

    static void optInt(ResultSet rs, String column, Consumer<Integer> setter) throws SQLException {
        int v = rs.getInt(column);
        if (!rs.wasNull()) setter.accept(v);
    }

    static void optLong(ResultSet rs, String column, Consumer<Long> setter) throws SQLException {
        long v = rs.getLong(column);
        if (!rs.wasNull()) setter.accept(v);
    }

    /** Booleans are stored as integers; any non-zero value reads as true. */
    static void optBool(ResultSet rs, String column, Consumer<Boolean> setter) throws SQLException {
        // For example, a stored 2 reads as true, and a stored 0 reads as false.
        int v = rs.getInt(column);
        if (!rs.wasNull()) setter.accept(v != 0);
    }

    static void optString(ResultSet rs, String column, Consumer<String> setter) throws SQLException {
        String v = rs.getString(column);
        // getString already returns null for SQL NULL, so no wasNull check is needed here.
        if (v != null) setter.accept(v);
    }
}
