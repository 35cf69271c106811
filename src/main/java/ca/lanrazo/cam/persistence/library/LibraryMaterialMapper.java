/*
 * Saves, loads, lists and deletes Material rows in the material table over a connection supplied
 * by the caller. Rows are keyed by the UUID's text form, and the category is kept as its enum name
 * or as NULL.
 */
package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.material.MaterialCategory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

final class LibraryMaterialMapper {

    private final Connection conn;

    LibraryMaterialMapper(Connection conn) { this.conn = conn; }

    void save(Material m) throws SQLException {
        // INSERT OR REPLACE overwrites an existing row with the same key, so save serves for both
        // insert and update.
        var sql = "INSERT OR REPLACE INTO material (id, name, category) VALUES (?, ?, ?)";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, m.id().toString());
            ps.setString(2, m.name());
            ps.setString(3, m.category() != null ? m.category().name() : null);
            ps.executeUpdate();
        }
    }

    @Nullable Material load(UUID id) throws SQLException {
        var sql = "SELECT * FROM material WHERE id = ?";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            try (var rs = ps.executeQuery()) {
                // Returns null when no row matches.
                return rs.next() ? read(rs) : null;
            }
        }
    }

    List<Material> loadAll() throws SQLException {
        var list = new ArrayList<Material>();
        // Rows are ordered by name, and an empty table gives an empty list.
        var sql = "SELECT * FROM material ORDER BY name";
        try (var stmt = conn.createStatement(); var rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(read(rs));
        }
        return list;
    }

    void delete(UUID id) throws SQLException {
        var sql = "DELETE FROM material WHERE id = ?";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        }
    }

    private static Material read(ResultSet rs) throws SQLException {
        // UUID.fromString throws IllegalArgumentException if the stored id is not in UUID text
        // form.
        var id = UUID.fromString(rs.getString("id"));
        var catStr = rs.getString("category");
        // A NULL category reads back as null, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        var cat = catStr != null ? MaterialCategory.valueOf(catStr) : null;
        return new Material(id, rs.getString("name"), cat);
    }
}
