/*
 * Reloads a project's operation tree from the operation table in two phases: one ordered scan
 * builds every operation object and records its parent link, then children are attached to their
 * groups and parentless operations are added to the project. Each row is dispatched on its type
 * column. Group rows become OperationGroup with group overrides. Other rows are instantiated
 * reflectively through the PolymorphicRegistry, then filled from the island table,
 * OperationPropertyLoader, the laser and surface-source mappers and the selector column. Because
 * every object is built before assembly, a child row may sort ahead of its parent.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.persistence.PolymorphicRegistry;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.project.Project;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Rebuilds the {@link ca.lanrazo.cam.operation.Operation} tree — row dispatch
 * (group vs. base), parent→child assembly, and the operation auxiliary tables
 * (islands, and property/mapper delegation).
 *
 * <p>Package-private.
 */
final class OperationLoader {

    private final UuidInterner uuids;
    private final PolymorphicRegistry registry;
    /**
     * Each helper is built once per loader and shares the same UuidInterner; readGroup and
     * readBaseOperation hand their column sets to them.
     */
    private final OperationPropertyLoader props;
    private final LaserOperationMapper laser;
    private final OperationGroupMapper groups;
    private final SurfaceSourceMapper surfaceSources;

    OperationLoader(UuidInterner uuids, PolymorphicRegistry registry) {
        this.uuids = uuids;
        this.registry = registry;
        this.props = new OperationPropertyLoader(uuids);
        this.laser = new LaserOperationMapper(uuids);
        this.groups = new OperationGroupMapper(uuids);
        this.surfaceSources = new SurfaceSourceMapper(uuids);
    }

    void loadAll(Connection conn, Project project) throws SQLException {
        // Phase 1: read all operations with their parent links.
        // Map of op id → op, and parent id → list of child ids.
        Map<UUID, Operation> allOps = new LinkedHashMap<>();
        // Maps child id to parent id and holds only rows with a non-null parent; the final loop
        // uses membership here to decide which operations are top-level.
        Map<UUID, UUID> parentMap = new LinkedHashMap<>();
        // Maps parent id to child ids in scan order, so a group's children keep the query's
        // sort_order-then-id ordering.
        Map<UUID, List<UUID>> childOrder = new LinkedHashMap<>();

        // The secondary ordering by id keeps iteration deterministic when sort_order values tie,
        // which fixes both child order and the order top-level ops are added.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM operation ORDER BY sort_order, id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = uuids.readUuid(rs, "id");
                recordParentLink(rs, id, parentMap, childOrder);
                // readOperation runs further queries on the same connection while this result set
                // is still open.
                allOps.put(id, readOperation(conn, rs, id));
            }
        }

        // Phase 2: add children to their groups.
        assembleHierarchy(allOps, childOrder);

        // Top-level ops (no parent) are added to the project directly.
        for (var entry : allOps.entrySet()) {
            // Iterating allOps rather than parentMap adds top-level operations in query order.
            if (!parentMap.containsKey(entry.getKey())) {
                project.addOperation(entry.getValue());
            }
        }
    }

    private void recordParentLink(ResultSet rs, UUID id,
                                  Map<UUID, UUID> parentMap, Map<UUID, List<UUID>> childOrder) throws SQLException {
        UUID parentId = uuids.readUuid(rs, "parent_id");
        if (parentId != null) {
            parentMap.put(id, parentId);
            childOrder.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
        }
    }

    /** Builds one operation (group or leaf) from its row. Group rows become
     * {@link OperationGroup}; everything else becomes a {@link BaseOperation}. */
    private Operation readOperation(Connection conn, ResultSet rs, UUID id) throws SQLException {
        String type = rs.getString("type");
        String name = rs.getString("name");
        // The literal-first comparison means a null type does not throw here; it falls through to
        // createOperation.
        if ("group".equals(type)) {
            return readGroup(rs, id, name);
        }
        return readBaseOperation(conn, rs, id, name);
    }

    private OperationGroup readGroup(ResultSet rs, UUID id, String name) throws SQLException {
        // Integer flags count any non-zero value as true, e.g. 2 counts as expanded.
        OperationGroup group = new OperationGroup(id, name,
                rs.getInt("expanded") != 0,
                rs.getInt("auto_optimize") != 0);
        group.setEnabled(rs.getInt("enabled") != 0);
        UUID presetId = uuids.readUuid(rs, "tool_preset_id");
        if (presetId != null) {
            group.setToolPresetId(presetId);
        }
        groups.loadOverrides(rs, group);
        return group;
    }

    private BaseOperation readBaseOperation(Connection conn, ResultSet rs, UUID id, String name)
            throws SQLException {
        // The instance starts with a null base path and no islands; every following step fills in
        // the same object from the row or from side tables.
        BaseOperation op = createOperation(rs.getString("type"), id, name);
        UUID presetId = uuids.readUuid(rs, "tool_preset_id");
        if (presetId != null) {
            op.setToolPresetId(presetId);
        }
        UUID edgeId = uuids.readUuid(rs, "edge_id");
        if (edgeId != null) {
            op.setEdgeId(edgeId);
        }
        op.setEnabled(rs.getInt("enabled") != 0);
        // Presence is decided by entry_point_x alone; once it is non-null, y is read unchecked,
        // and JDBC getDouble yields 0.0 for SQL NULL.
        double entryX = rs.getDouble("entry_point_x");
        if (!rs.wasNull()) {
            op.setEntryPoint(new Point3D(entryX, rs.getDouble("entry_point_y")));
        }
        loadOperationIslands(conn, id, op);
        props.load(conn, id, rs, op);
        laser.load(conn, rs, op);
        surfaceSources.load(conn, op);
        loadSelectorPredicate(rs, op);
        return op;
    }

    /** Restores a configured {@link PathSelector}, if present. */
    private static void loadSelectorPredicate(ResultSet rs, BaseOperation op) throws SQLException {
        ResultRow.optString(rs, "selector_predicate",
                p -> op.setSelector(PathSelector.decode(p)));
    }

    /** Instantiates an operation of the given type, with null base path and
     * no islands (loaded separately). */
    private BaseOperation createOperation(String type, UUID id, String name) throws SQLException {
        Class<?> resolved;
        try {
            // An unknown type name surfaces as IllegalArgumentException and is rethrown as
            // SQLException, so callers of loadAll see a single exception type.
            resolved = registry.resolve(Operation.class, type);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Unknown operation type: " + type, e);
        }
        try {
            // asSubclass throws ClassCastException when the registered class is not a
            // BaseOperation; it is caught below along with a missing constructor or a reflection
            // failure.
            Class<? extends BaseOperation> cls = resolved.asSubclass(BaseOperation.class);
            return cls.getConstructor(UUID.class, String.class, Path.class, List.class)
                    .newInstance(id, name, null, List.of());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SQLException("Failed to construct operation of type '" + type
                    + "' (class " + resolved.getName() + "). Expected a public "
                    + "(UUID, String, Path, List<Path>) constructor.", e);
        }
    }

    private void loadOperationIslands(Connection conn, UUID operationId, BaseOperation op) throws SQLException {
        // Island path ids are added in sort_order, so the operation's island order matches the
        // stored order.
        try (PreparedStatement ps = conn.prepareStatement("SELECT path_id FROM operation_island WHERE operation_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, operationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    op.addIslandId(uuids.readUuid(rs, "path_id"));
                }
            }
        }
    }

    private static void assembleHierarchy(Map<UUID, Operation> allOps, Map<UUID, List<UUID>> childOrder) {
        for (var entry : childOrder.entrySet()) {
            Operation parent = allOps.get(entry.getKey());
            // Entries whose parent id has no operation, or whose parent is not a group, attach no
            // children.
            if (parent instanceof OperationGroup group) {
                for (UUID childId : entry.getValue()) {
                    Operation child = allOps.get(childId);
                    if (child != null) {
                        group.addOperation(child);
                    }
                }
            }
        }
    }
}
