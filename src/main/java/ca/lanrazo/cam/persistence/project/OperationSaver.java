/*
 * Writes a project's operations into relational tables over JDBC, one top-level operation at a
 * time in list order. saveAll numbers the top-level operations from 0 with no parent. save hands
 * groups to the group mapper along with itself as a callback, so a group's children come back
 * through save with the group as their parent. For any other operation, the wide operation row is
 * written first with one 54-parameter INSERT OR REPLACE, filled by bindCore, bindOverrides and the
 * static OperationTypeBinder methods. Laser, surface-source, island and manual-tab side rows
 * follow. Every statement uses the caller's connection, and nothing here commits it or closes it.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.TabMode;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.laser.LaserContourOperation;
import ca.lanrazo.cam.persistence.PolymorphicRegistry;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.AbstractPathEntry;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Serializes every {@link Operation} subclass (and nested
 * {@link OperationGroup}) into a flat {@code operation} table row plus
 * the relevant side-table rows. Polymorphic dispatch on the discriminator
 * string registered against each class via {@link PolymorphicRegistry}.
 *
 * <p>Per-type binding lives in {@link OperationTypeBinder}; per-side-table
 * writers in {@link LaserOperationMapper}, {@link OperationGroupMapper}, and
 * {@link SurfaceSourceMapper}. This class owns the orchestrator (save +
 * saveAll + group recursion) and the {@code operation} row INSERT.
 */
final class OperationSaver {
    /**
     * Binds every UUID parameter here, and is also passed to the SurfaceSourceMapper built in the
     * constructor.
     */
    private final UuidInterner uuids;
    private final PolymorphicRegistry registry;
    private final LaserOperationMapper laser;
    private final OperationGroupMapper groups;
    private final SurfaceSourceMapper surfaceSources;

    OperationSaver(UuidInterner uuids,
                   PolymorphicRegistry registry,
                   LaserOperationMapper laser,
                   OperationGroupMapper groups) {
        this.uuids = uuids;
        this.registry = registry;
        this.laser = laser;
        this.groups = groups;
        // Unlike the other mappers, this one is built here rather than injected, and it shares the
        // same interner.
        this.surfaceSources = new SurfaceSourceMapper(uuids);
    }

    void saveAll(Connection conn, Project project) throws SQLException {
        // The sort order counts top-level entries, groups included, so a project with three
        // operations stores them as 0, 1 and 2. An empty list writes nothing.
        int opOrder = 0;
        for (Operation op : project.getOperations()) {
            save(conn, op, opOrder++, null);
        }
    }

    /**
     * Write a single operation row plus its side-table children. Groups are
     * handed to {@link OperationGroupMapper}, which recurses back into this
     * method for their children.
     */
    void save(Connection conn, Operation op, int sortOrder,
              @Nullable UUID parentId) throws SQLException {
        // A group gets no side rows of its own here. The mapper receives this::save, so each child
        // re-enters this method and goes through the same group check.
        if (op instanceof OperationGroup group) {
            groups.save(conn, group, sortOrder, parentId, this::save);
            return;
        }
        // The operation row is written before the side rows. The island and tab rows below reuse
        // the same op.getId() as their operation_id.
        writeOperationRow(conn, op, sortOrder, parentId);
        laser.save(conn, op);
        surfaceSources.save(conn, op);
        saveIslands(conn, op);
        saveManualTabs(conn, op);
    }

    private void writeOperationRow(Connection conn, Operation op, int sortOrder,
                                   @Nullable UUID parentId) throws SQLException {
        // The discriminator stored in column 2 comes from the registry entry for the concrete
        // class. The cast below requires every non-group operation to extend BaseOperation, or it
        // throws ClassCastException.
        String type = registry.discriminatorFor(op);
        BaseOperation base = (BaseOperation) op;
        // Each binder fills its own indices and writes NULL into them when the operation is not
        // its type. Together they set all 54 parameters, so dropping a binder leaves parameters
        // unbound when executeUpdate runs. The index sets are disjoint, so their order does not
        // matter.
        try (PreparedStatement ps = conn.prepareStatement(INSERT_OP_SQL)) {
            bindCore(ps, op, base, type, sortOrder, parentId);
            bindOverrides(ps, base);
            OperationTypeBinder.bindContour(ps, base);
            OperationTypeBinder.bindClearing(ps, base);
            OperationTypeBinder.bindChamfer(ps, base);
            OperationTypeBinder.bindVcarve(ps, base);
            OperationTypeBinder.bindLaser(ps, base);
            OperationTypeBinder.bindDrill(ps, base);
            OperationTypeBinder.bindSelector(ps, op);
            OperationTypeBinder.bindSurface(ps, base);
            ps.executeUpdate();
        }
    }

    // Columns:
    //  1-12 core (id, type, name, refs, enabled, order, entry, parent, depths)
    // 13-23 op overrides incl. entry strategy + its ramp_angle
    // 24-29 contour block
    // 30-33 clearing block, 40 clearing_order
    // 34-35 chamfer block
    // 36-39 vcarve block, 47 flat_bottom
    // 41-45 laser + drill block
    // 46    selector
    // 48    clear_shoulders
    // 49-54 surface block
    private static final String INSERT_OP_SQL =
        "INSERT OR REPLACE INTO operation\n"
            + "(id, type, name, tool_preset_id, edge_id, enabled, sort_order,\n"
            + " entry_point_x, entry_point_y, parent_id,\n"
            + " start_depth, end_depth,\n"
            + " h_feed_rate, v_feed_rate, depth_of_cut, stepover, rpm, direction,\n"
            + " op_entry_strategy, op_entry_strategy_ramp_angle,\n"
            + " finish_pass, spring_pass, coolant,\n"
            + " contour_side, contour_offset,\n"
            + " tab_mode, tab_auto_count, tab_width, tab_height,\n"
            + " clearing_strategy, clearing_angle, inside_out, micro_retract,\n"
            + " chamfer_depth, chamfer_side,\n"
            + " tolerance_mode, z_tolerance, max_z_raise, significance_threshold,\n"
            + " clearing_order,\n"
            + " laser_power, laser_num_passes, laser_z_step, laser_cut_depth_per_pass,\n"
            + " drill_peck_depth,\n"
            + " selector_predicate,\n"
            + " flat_bottom, clear_shoulders,\n"
            + " surface_scan_along_x, surface_sample_step, surface_translate_z,\n"
            + " surface_finish_allowance, surface_steep_angle, surface_scallop)\n"
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
            + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
            + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
            + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
            + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";

    private void bindCore(PreparedStatement ps, Operation op, BaseOperation base,
                          String type, int sortOrder, @Nullable UUID parentId) throws SQLException {
        uuids.setUuid(ps, 1, op.getId());
        ps.setString(2, type);
        ps.setString(3, op.getName());
        uuids.setUuid(ps, 4, op.getToolPresetId());
        uuids.setUuid(ps, 5, op.getEdgeId());
        ps.setInt(6, op.isEnabled() ? 1 : 0);
        ps.setInt(7, sortOrder);
        // Only the x and y of the entry point are stored, so its z is not kept. With no entry
        // point, both columns are NULL.
        Point3D entry = base.getEntryPoint().orElse(null);
        if (entry != null) {
            ps.setDouble(8, entry.x());
            ps.setDouble(9, entry.y());
        } else {
            ps.setNull(8, Types.REAL);
            ps.setNull(9, Types.REAL);
        }
        // saveAll passes a null parent for top-level operations, and group children receive their
        // group's id through the callback.
        uuids.setUuid(ps, 10, parentId);

        SqlCodecs.setNullableDouble(ps, 11, base.getStartDepth());
        SqlCodecs.setNullableDouble(ps, 12, base.getEndDepth());
    }

    private static void bindOverrides(PreparedStatement ps, BaseOperation base) throws SQLException {
        SqlCodecs.setNullableDouble(ps, 13, base.getHFeedRate());
        SqlCodecs.setNullableDouble(ps, 14, base.getVFeedRate());
        SqlCodecs.setNullableDouble(ps, 15, base.getDepthOfCut());
        SqlCodecs.setNullableDouble(ps, 16, base.getStepover());
        SqlCodecs.setNullableInt(ps, 17, base.getRpm());

        CutDirection dir = base.getDirection();
        // Enums are stored by name(), so renaming a CutDirection or Coolant constant changes the
        // text written for it.
        ps.setString(18, dir != null ? dir.name() : null);

        EntryStrategy es = base.getOpEntryStrategy();
        ps.setString(19, es != null ? SqlCodecs.entryStrategyType(es) : null);
        // Only path-based entry strategies carry a ramp angle. Any other strategy, or no strategy
        // at all, leaves column 20 NULL.
        if (es instanceof AbstractPathEntry pathEntry) {
            ps.setDouble(20, pathEntry.getRampAngle());
        } else {
            ps.setNull(20, Types.REAL);
        }

        SqlCodecs.setNullableDouble(ps, 21, base.getFinishPass());
        SqlCodecs.setNullableBool(ps, 22, base.getSpringPass());

        Coolant coolant = base.getCoolant();
        ps.setString(23, coolant != null ? coolant.name() : null);

        // clear_shoulders. Tri-state like spring_pass.
        SqlCodecs.setNullableBool(ps, 48, base.getClearShoulders());
    }

    private void saveIslands(Connection conn, Operation op) throws SQLException {
        List<UUID> islandIds = op.getIslandIds();
        // Each island gets its own row, with sort_order set to its index in the list (0, 1, 2 …)
        // so the order can be rebuilt. An empty list writes no rows.
        for (int i = 0; i < islandIds.size(); i++) {
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO operation_island (operation_id, path_id, sort_order) VALUES (?, ?, ?)")) {
                uuids.setUuid(ps, 1, op.getId());
                uuids.setUuid(ps, 2, islandIds.get(i));
                ps.setInt(3, i);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Only contour and laser-contour operations carry tabs; every other type yields null, which
     * makes saveManualTabs do nothing.
     */
    private static @Nullable Tabs tabsOf(Operation op) {
        if (op instanceof ContourOperation c) return c.getTabs();
        if (op instanceof LaserContourOperation lc) return lc.getTabs();
        return null;
    }

    private void saveManualTabs(Connection conn, Operation op) throws SQLException {
        Tabs tabs = tabsOf(op);
        // Only MANUAL tabs need stored positions. The mode, count, width and height of any non-OFF
        // tabs are already in columns 26-29 of the operation row.
        if (tabs == null || tabs.getMode() != TabMode.MANUAL) return;
        List<Point3D> positions = tabs.getManualPositions();
        // Tab positions keep all three coordinates, unlike the entry point. The list index becomes
        // sort_order.
        for (int i = 0; i < positions.size(); i++) {
            Point3D p = positions.get(i);
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO operation_tab (operation_id, sort_order, x, y, z) VALUES (?, ?, ?, ?, ?)")) {
                uuids.setUuid(ps, 1, op.getId());
                ps.setInt(2, i);
                ps.setDouble(3, p.x());
                ps.setDouble(4, p.y());
                ps.setDouble(5, p.z());
                ps.executeUpdate();
            }
        }
    }
}
