/*
 * Replaces UUIDs with small integers when a project is stored. forSave walks the project and
 * numbers every UUID it meets, write stores the pairs in uuid_map, and setUuid binds the integer
 * in place of a UUID. On load, read rebuilds both directions from uuid_map, and readUuid maps
 * stored integers back to UUIDs. An instance from forSave has an empty reverse map, so readUuid
 * only returns UUIDs on an instance built by read.
 */
package ca.lanrazo.cam.persistence;

import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Generic UUID-to-int bidirectional map for database persistence.
 *
 * <p>Scans all domain UUIDs and assigns sequential ints.
 */
public final class UuidInterner {

    private final Map<UUID, Integer> uuidToInt;
    private final Map<Integer, UUID> intToUuid;

    private UuidInterner(Map<UUID, Integer> uuidToInt, Map<Integer, UUID> intToUuid) {
        this.uuidToInt = uuidToInt;
        this.intToUuid = intToUuid;
    }

    public static UuidInterner forSave(Project project) {
        var map = new LinkedHashMap<UUID, Integer>();
        // A one-element array lets the lambda advance the counter, because captured locals must be
        // effectively final.
        var nextId = new int[]{1};
        // nextId[0]++ is evaluated before putIfAbsent runs, so a repeated UUID keeps its first
        // number but still uses one up. For example, a tool gets 2 and its preset gets 3; the
        // preset's tool id is a repeat that consumes 4, so the next new UUID gets 5. Numbers stay
        // unique but can skip values.
        Consumer<UUID> reg = u -> { if (u != null) map.putIfAbsent(u, nextId[0]++); };

        // Machine
        var machine = project.getMachine();
        if (machine != null) reg.accept(machine.getId());

        // Tools + origins + presets
        for (var tool : project.tools().all()) {
            reg.accept(tool.getId());
            tool.getOriginIds().forEach(reg);
        }
        for (var preset : project.presets().all()) {
            reg.accept(preset.getId());
            reg.accept(preset.getToolId());
        }

        // Parts + paths
        for (var part : project.getParts()) {
            reg.accept(part.getId());
            for (var path : part.getSourcePaths()) reg.accept(path.getId());
            for (var pg : part.getPathGroups()) registerPathGroupUuids(pg, reg);
        }

        // Operations + links
        for (var op : project.getOperations()) registerOperationUuids(op, reg);

        return new UuidInterner(map, new LinkedHashMap<>());
    }

    private static void registerPathGroupUuids(PathGroup pg, Consumer<UUID> reg) {
        reg.accept(pg.getId());
        pg.getPathIds().forEach(reg);
        // The walk is depth-first: a group's own id and path ids are numbered before any of its
        // child groups'.
        for (var child : pg.getChildren()) registerPathGroupUuids(child, reg);
    }

    private static void registerOperationUuids(
            Operation op, Consumer<UUID> reg) {
        reg.accept(op.getId());
        reg.accept(op.getToolPresetId());
        reg.accept(op.getEdgeId());
        op.getIslandIds().forEach(reg);
        if (op instanceof OperationGroup group) {
            for (var child : group.getChildren()) registerOperationUuids(child, reg);
        }
    }

    public void write(Connection conn) throws SQLException {
        try (var ps = conn.prepareStatement("INSERT INTO uuid_map (int_id, uuid) VALUES (?, ?)")) {
            for (var entry : uuidToInt.entrySet()) {
                ps.setInt(1, entry.getValue());
                ps.setString(2, entry.getKey().toString());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    public static UuidInterner read(Connection conn) throws SQLException {
        var uuidToInt = new LinkedHashMap<UUID, Integer>();
        var intToUuid = new LinkedHashMap<Integer, UUID>();
        try (var stmt = conn.createStatement();
             var rs = stmt.executeQuery("SELECT int_id, uuid FROM uuid_map")) {
            while (rs.next()) {
                int intId = rs.getInt("int_id");
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                uuidToInt.put(uuid, intId);
                intToUuid.put(intId, uuid);
            }
        }
        return new UuidInterner(uuidToInt, intToUuid);
    }

    public void setUuid(PreparedStatement ps, int index, @Nullable UUID uuid) throws SQLException {
        if (uuid == null) {
            ps.setNull(index, Types.NULL);
        } else {
            // The UUID must have been registered by forSave or read. The stored value is its
            // integer, not its text.
            ps.setInt(index, uuidToInt.get(uuid));
        }
    }

    public @Nullable UUID readUuid(ResultSet rs, String column) throws SQLException {
        // getInt returns 0 for an SQL NULL, so wasNull separates a null reference from id 0. An
        // integer that is absent from uuid_map yields null.
        int intId = rs.getInt(column);
        if (rs.wasNull()) return null;
        return intToUuid.get(intId);
    }
}
