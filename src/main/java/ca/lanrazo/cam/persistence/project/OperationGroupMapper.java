package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.toolpath.entry.AbstractPathEntry;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Persists {@code group} operations and their per-group machining overrides into the shared
 * {@code operation} table. A group row is discriminated by {@code type = 'group'}.
 *
 * <p>It recurses into children via {@link ChildSaver}, which the caller passes in with each
 * save - groups can nest, so a child may itself be a group handled by this same method.
 */
final class OperationGroupMapper {

    /**
     * Saves a single operation (leaf or nested group). Supplied by the caller so nested groups
     * route back through group + leaf handling.
     */
    @FunctionalInterface
    interface ChildSaver {
        void save(Connection conn, Operation op, int sortOrder, @Nullable UUID parentId)
                throws SQLException;
    }

    private final UuidInterner uuids;

    OperationGroupMapper(UuidInterner uuids) {
        this.uuids = uuids;
    }

    /** Saves one group row, then each child in order with this group as its parent. */
    void save(Connection conn, OperationGroup group, int sortOrder, @Nullable UUID parentId,
            ChildSaver childSaver) throws SQLException {
        // The type literal 'group' is what distinguishes group rows in the shared operation table.
        // Columns not listed here are not set by this statement.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO operation\n"
                        + "(id, type, name, tool_preset_id, enabled, sort_order, parent_id,\n"
                        + " expanded, auto_optimize,\n"
                        + " h_feed_rate, v_feed_rate, depth_of_cut, stepover, rpm, direction,\n"
                        + " op_entry_strategy, op_entry_strategy_ramp_angle,\n"
                        + " finish_pass, spring_pass, coolant, clear_shoulders)\n"
                        + "VALUES (?, 'group', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n")) {
            uuids.setUuid(ps, 1, group.getId());
            ps.setString(2, group.getName());
            uuids.setUuid(ps, 3, group.getToolPresetId());
            ps.setInt(4, group.isEnabled() ? 1 : 0);
            ps.setInt(5, sortOrder);
            // Null parentId marks a top-level group.
            uuids.setUuid(ps, 6, parentId);
            ps.setInt(7, group.isExpanded() ? 1 : 0);
            ps.setInt(8, group.isAutoOptimize() ? 1 : 0);
            bindOverrides(ps, group);
            ps.executeUpdate();
        }

        // Children are numbered from 0 within this group, independent of the group's own
        // sortOrder. The group row is written first so each child's parent_id names a row that
        // already exists.
        int childOrder = 0;
        for (Operation child : group.getChildren()) {
            // The caller's saver may route back into this method for nested groups, so nesting
            // depth is bounded only by the stack.
            childSaver.save(conn, child, childOrder++, group.getId());
        }
    }

    /** Binds the nullable override columns. */
    private static void bindOverrides(PreparedStatement ps, OperationGroup group) throws SQLException {
        // Every override is nullable; NULL means the group does not override that setting.
        SqlCodecs.setNullableDouble(ps, 9, group.getHFeedRate());
        SqlCodecs.setNullableDouble(ps, 10, group.getVFeedRate());
        SqlCodecs.setNullableDouble(ps, 11, group.getDepthOfCut());
        SqlCodecs.setNullableDouble(ps, 12, group.getStepover());
        SqlCodecs.setNullableInt(ps, 13, group.getRpm());

        CutDirection dir = group.getDirection();
        ps.setString(14, dir != null ? dir.name() : null);

        EntryStrategy es = group.getEntryStrategy();
        ps.setString(15, es != null ? SqlCodecs.entryStrategyType(es) : null);
        // Only path-based entries carry a ramp angle; for any other strategy, or none, column 16
        // is NULL.
        if (es instanceof AbstractPathEntry pathEntry) {
            ps.setDouble(16, pathEntry.getRampAngle());
        } else {
            ps.setNull(16, Types.REAL);
        }

        SqlCodecs.setNullableDouble(ps, 17, group.getFinishPass());
        SqlCodecs.setNullableBool(ps, 18, group.getSpringPass());

        Coolant coolant = group.getCoolant();
        ps.setString(19, coolant != null ? coolant.name() : null);

        SqlCodecs.setNullableBool(ps, 20, group.getClearShoulders());
    }

    /** Loads the per-group overrides onto the freshly built {@code group}. */
    void loadOverrides(ResultSet rs, OperationGroup group) throws SQLException {
        ResultRow.optDouble(rs, "h_feed_rate", group::setHFeedRate);
        ResultRow.optDouble(rs, "v_feed_rate", group::setVFeedRate);
        ResultRow.optDouble(rs, "depth_of_cut", group::setDepthOfCut);
        ResultRow.optDouble(rs, "stepover", group::setStepover);
        ResultRow.optInt(rs, "rpm", group::setRpm);
        // valueOf throws for a stored name that matches no constant; the coolant read below
        // behaves the same way.
        ResultRow.optString(rs, "direction", s -> group.setDirection(CutDirection.valueOf(s)));
        // Unlike the other fields, the entry strategy is read from two columns at once; a null
        // result leaves the group's current strategy unchanged.
        EntryStrategy es = SqlCodecs.readEntryStrategy(rs,
                "op_entry_strategy", "op_entry_strategy_ramp_angle");
        if (es != null) {
            group.setEntryStrategy(es);
        }
        ResultRow.optDouble(rs, "finish_pass", group::setFinishPass);
        ResultRow.optBool(rs, "spring_pass", group::setSpringPass);
        ResultRow.optBool(rs, "clear_shoulders", group::setClearShoulders);
        ResultRow.optString(rs, "coolant", s -> group.setCoolant(Coolant.valueOf(s)));
    }
}
