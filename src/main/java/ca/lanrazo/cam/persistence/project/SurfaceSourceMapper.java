package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.loader.mesh.SurfaceMeshLoader;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.surface.SurfaceOperation;
import ca.lanrazo.cam.operation.surface.SurfaceSource;
import ca.lanrazo.cam.operation.surface.SurfaceSourceFormat;
import ca.lanrazo.cam.persistence.UuidInterner;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The {@code operation_surface_source} side table: the imported model (format, raw bytes,
 * chord tolerance) of a surface operation. Only the source is stored; on load the heightfield
 * is rebuilt from it through {@link SurfaceMeshLoader#attach}.
 */
final class SurfaceSourceMapper {

    private final UuidInterner uuids;

    SurfaceSourceMapper(UuidInterner uuids) {
        this.uuids = uuids;
    }

    /** Writes the source row of a surface operation; operations without a source write nothing. */
    void save(Connection conn, Operation op) throws SQLException {
        // Any operation may be passed in; only surface operations with a source write a row.
        if (!(op instanceof SurfaceOperation surface)) return;
        SurfaceSource source = surface.getSurfaceSource();
        if (source == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO operation_surface_source (operation_id, format, data, chord) "
                        + "VALUES (?, ?, ?, ?)")) {
            uuids.setUuid(ps, 1, op.getId());
            ps.setString(2, source.format().dbValue());
            // The imported bytes are stored unchanged; the derived heightfield is never stored.
            ps.setBytes(3, source.data());
            ps.setDouble(4, source.chord());
            ps.executeUpdate();
        }
    }

    /** Re-attaches the stored source, and the surface derived from it, to a surface operation. */
    void load(Connection conn, Operation op) throws SQLException {
        if (!(op instanceof SurfaceOperation surface)) return;
        SurfaceSource source = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT format, data, chord FROM operation_surface_source WHERE operation_id = ?")) {
            uuids.setUuid(ps, 1, op.getId());
            try (ResultSet rs = ps.executeQuery()) {
                // At most the first matching row is used.
                if (rs.next()) {
                    source = new SurfaceSource(SurfaceSourceFormat.fromDbValue(rs.getString("format")),
                            rs.getBytes("data"), rs.getDouble("chord"));
                }
            }
        }
        // With no stored row, the operation is left with no source and nothing is attached.
        if (source == null) return;
        try {
            // Runs after the statement is closed. A source that fails to parse fails the whole
            // load rather than leaving the operation half set up.
            SurfaceMeshLoader.attach(surface, source);
        } catch (IOException e) {
            throw new SQLException("Stored surface source of operation " + op.getId()
                    + " could not be read: " + e.getMessage(), e);
        }
    }
}
