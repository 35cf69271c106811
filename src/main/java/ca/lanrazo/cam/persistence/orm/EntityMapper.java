/*
 * Maps entity objects to and from SQLite rows through reflection. It hands field discovery to
 * FieldMapper, value binding to TypeMapping and object construction to EntityRowReader. On write
 * it builds one INSERT OR REPLACE whose columns and bound values both come from the same ordered
 * field mappings, with a discriminator column first when the registry reports the base type as
 * polymorphic. On read it selects rows ordered by id and resolves each row's concrete subclass
 * from its "type" column before building the object.
 */
package ca.lanrazo.cam.persistence.orm;

import ca.lanrazo.cam.persistence.PolymorphicRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Orchestrates reading and writing entities to SQLite using reflection. Supports polymorphic
 * storage via a "type" discriminator column and per-concrete-type field discovery.
 */
public class EntityMapper {

    /**
     * Both write and readAll consult this registry, so the value from discriminatorFor on write is
     * what resolve later receives to pick the subclass.
     */
    private final PolymorphicRegistry registry;

    public EntityMapper(PolymorphicRegistry registry) {
        this.registry = registry;
    }

    public EntityMapper() {
        this(new PolymorphicRegistry());
    }

    public PolymorphicRegistry getRegistry() {
        return registry;
    }

    public void write(Connection conn, String table, Object entity, @Nullable Class<?> baseType) throws SQLException {
        Class<?> clazz = entity.getClass();
        var mappings = FieldMapper.discoverFields(clazz);

        // Build parallel column list: SQL column name + its field mapping.
        // This ensures placeholders and values always match the actual DB columns.
        List<String> columns = new ArrayList<>();
        List<FieldMapping> orderedMappings = new ArrayList<>();
        // The discriminator takes the first column, so its value must be bound first at parameter
        // 1; the check at the binding step must stay identical to this one.
        if (baseType != null && registry.isPolymorphic(baseType)) {
            columns.add("type");
        }
        for (var fm : mappings) {
            if (TypeMapping.isInline(fm.type())) {
                // Inline types expand to N columns (e.g. Point3D→x,y,z).
                for (String suffix : TypeMapping.inlineSuffixes(fm.type())) {
                    // Each suffix adds one column and one placeholder, and setParameter later
                    // returns how many parameters it consumed so the index stays in step.
                    columns.add(fm.column() + suffix);
                }
            } else {
                columns.add(fm.column());
            }
            orderedMappings.add(fm);
        }

        String placeholders = String.join(", ", columns.stream().map(c -> "?").toList());
        String columnList = String.join(", ", columns);
        // In SQLite, OR REPLACE deletes any row that conflicts on a unique key before inserting,
        // so writing the same entity again overwrites it.
        String sql = "INSERT OR REPLACE INTO " + table + " (" + columnList + ") VALUES (" + placeholders + ")";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int idx = 1;

            if (baseType != null && registry.isPolymorphic(baseType)) {
                ps.setString(idx++, registry.discriminatorFor(entity));
            }

            for (var fm : orderedMappings) {
                Object value = FieldMapper.getFieldValue(entity, fm.field());
                // With a discriminator at index 1 and a Point3D first field, idx starts at 2 and
                // setParameter returns 3, moving idx to 5.
                idx += TypeMapping.setParameter(ps, idx, value, fm.type());
            }

            ps.executeUpdate();
        }
    }

    public void write(Connection conn, String table, Object entity) throws SQLException {
        write(conn, table, entity, null);
    }

    public <T> List<T> readAll(Connection conn, String table, Class<T> type) throws SQLException {
        return readAll(conn, table, type, null, null);
    }

    public <T> List<T> readAll(Connection conn, String table, Class<T> type,
                                    @Nullable String whereClause, @Nullable Object[] whereParams) throws SQLException {
        String sql = "SELECT * FROM " + table;
        if (whereClause != null) sql += " WHERE " + whereClause;
        // Every table read here needs an id column, and results come back in id order.
        sql += " ORDER BY id";

        List<T> results = new ArrayList<>();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (whereParams != null) {
                for (int i = 0; i < whereParams.length; i++) {
                    // JDBC indexes are 1-based, and whereParams must supply one value per
                    // placeholder in whereClause, in order.
                    ps.setObject(i + 1, whereParams[i]);
                }
            }

            try (ResultSet rs = ps.executeQuery()) {
                // Columns are read once per result set, and fields without a matching column are
                // skipped when rows are built.
                Set<String> availableColumns = getColumnNames(rs);
                while (rs.next()) {
                    // Polymorphic: use the concrete subclass from the "type" column.
                    Class<?> concreteType = type;
                    // Without a "type" column the requested type itself is instantiated.
                    if (registry.isPolymorphic(type) && availableColumns.contains("type")) {
                        String discriminator = rs.getString("type");
                        concreteType = registry.resolve(type, discriminator);
                    }
                    T entity = (T) EntityRowReader.readRow(rs, concreteType, availableColumns);
                    results.add(entity);
                }
            }
        }
        return results;
    }

    @Nullable
    public <T> T readById(Connection conn, String table, Class<T> type, String id) throws SQLException {
        List<T> results = readAll(conn, table, type, "id = ?", new Object[]{id});
        // Null when no row matches; otherwise the lowest-ordered match.
        return results.isEmpty() ? null : results.getFirst();
    }

    private Set<String> getColumnNames(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> names = new LinkedHashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // LinkedHashSet keeps column order and drops repeated names.
            names.add(meta.getColumnName(i));
        }
        return names;
    }
}
