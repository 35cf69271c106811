/*
 * Binds nullable numbers and booleans to JDBC parameters, and maps entry, clearing and execution
 * strategies to and from short type strings stored in columns. Each type-naming method writes the
 * string that its matching reader recognises.
 */
package ca.lanrazo.cam.persistence;

import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.LineClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.ZigZagClearingStrategy;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.toolpath.entry.SlotEntry;
import ca.lanrazo.polygon.ExecutionStrategy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.annotation.Nullable;

public final class SqlCodecs {
    private SqlCodecs() {}
    
    public static void setNullableDouble(PreparedStatement ps, int index, @Nullable Double value) throws SQLException {
        if (value != null) {
            ps.setDouble(index, value);
        } else {
            ps.setNull(index, Types.REAL);
        }
    }
    
    public static void setNullableInt(PreparedStatement ps, int index, @Nullable Integer value) throws SQLException {
        if (value != null) {
            ps.setInt(index, value);
        } else {
            ps.setNull(index, Types.INTEGER);
        }
    }
    
    public static void setNullableBool(PreparedStatement ps, int index, @Nullable Boolean value) throws SQLException {
        // Booleans are stored as integers: true becomes 1, false becomes 0 and null becomes an SQL
        // NULL of type INTEGER.
        setNullableInt(ps, index, value != null ? (value ? 1 : 0) : null);
    }
    
    public static String entryStrategyType(EntryStrategy strategy) {
        // Any strategy that is neither a ramp nor a slot is written as "plunge", including a null
        // argument, because instanceof is false for null.
        return strategy instanceof RampEntry ? "ramp" : strategy instanceof SlotEntry ? "slot" : "plunge";
    }
    
    public static @Nullable EntryStrategy readEntryStrategy(ResultSet rs, String typeCol, String angleCol) throws SQLException {
        var type = rs.getString(typeCol);
        if (type == null) return null;
        // getDouble returns 0 for an SQL NULL, so wasNull must be checked right after it to tell a
        // stored zero angle from a missing one. A missing angle selects the no-argument
        // constructor.
        var rampAngle = rs.getDouble(angleCol);
        var hasAngle = !rs.wasNull();
        return switch (type) {
            case "ramp" -> hasAngle ? new RampEntry(rampAngle) : new RampEntry();
            case "slot" -> hasAngle ? new SlotEntry(rampAngle) : new SlotEntry();
            // Unrecognised type strings fall back to a plunge entry instead of failing.
            default -> new PlungeEntry();
        };
    }
    
    /**
     * Returns null for any strategy class other than the three listed.
     */
    public static @Nullable String clearingStrategyType(ClearingStrategy strategy) {
        return strategy instanceof LineClearingStrategy ? "line"
            : strategy instanceof ZigZagClearingStrategy ? "zigzag"
            : strategy instanceof OffsetClearingStrategy ? "offset"
            : null;
    }
    
    public static @Nullable ClearingStrategy loadClearingStrategy(String type) {
        // type must be non-null, since a switch on a null String throws NullPointerException. An
        // unknown name returns null.
        return switch (type) {
            case "line" -> new LineClearingStrategy();
            case "zigzag" -> new ZigZagClearingStrategy();
            case "offset" -> new OffsetClearingStrategy();
            default -> null;
        };
    }
    
    public static String executionStrategyType(ExecutionStrategy strategy) {
        return strategy instanceof ExecutionStrategy.CommonPool ? "common_pool" : "serial";
    }
    
    public static ExecutionStrategy loadExecutionStrategy(@Nullable String type) {
        // The equals call is made on the literal, so a null or unknown value falls back to serial
        // execution.
        return "common_pool".equals(type) ? ExecutionStrategy.commonPool() : ExecutionStrategy.serial();
    }
}
