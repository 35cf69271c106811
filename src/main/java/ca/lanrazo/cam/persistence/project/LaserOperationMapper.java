/*
 * Stores and restores the type-specific laser settings of an operation whose base row in the
 * operation table already exists. save and load each test the runtime type against the four laser
 * operation classes and route to one column-subset writer or reader, with fill, halftone, raster
 * and stippling each touching different laser_* columns. Halftone, raster and stippling also keep
 * their engraving bitmap as a BLOB in operation_image, keyed by the operation id. That BLOB is
 * written after the column update and fetched by a separate query on load.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.engrave.image.DitherMethod;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.operation.laser.LaserFillOperation;
import ca.lanrazo.cam.operation.laser.LaserHalftoneOperation;
import ca.lanrazo.cam.operation.laser.LaserRasterOperation;
import ca.lanrazo.cam.operation.laser.LaserStipplingOperation;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.UuidInterner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Per-operation laser side tables. One mapper handles every laser {@code type}: each laser op type
 * writes/reads its own {@code laser_*} column subset plus its {@code operation_image} BLOB (when it
 * has one).
 */
final class LaserOperationMapper {

    /**
     * Binds every UUID parameter here, both in the column UPDATEs and in the operation_image
     * queries.
     */
    private final UuidInterner uuids;

    LaserOperationMapper(UuidInterner uuids) {
        this.uuids = uuids;
    }

    /** Writes the side-table columns for any laser operation type. */
    void save(Connection conn, Operation op) throws SQLException {
        // Only the first matching branch runs, and an operation of none of the four laser types is
        // silently left unwritten. Fill operations have no image, so only their columns are
        // updated.
        if (op instanceof LaserFillOperation fill) {
            saveFill(conn, op.getId(), fill);
        } else if (op instanceof LaserHalftoneOperation halftone) {
            saveHalftone(conn, op.getId(), halftone);
            saveImage(conn, op.getId(), halftone.getImage());
        } else if (op instanceof LaserRasterOperation raster) {
            saveRaster(conn, op.getId(), raster);
            saveImage(conn, op.getId(), raster.getImage());
        } else if (op instanceof LaserStipplingOperation stipple) {
            saveStippling(conn, op.getId(), stipple);
            saveImage(conn, op.getId(), stipple.getImage());
        }
    }

    private void saveFill(Connection conn, UUID id, LaserFillOperation fill) throws SQLException {
        // Being an UPDATE, this writes nothing when no operation row with this id exists yet, and
        // executeUpdate then just reports zero rows, so the base row must be saved before save is
        // called.
        try (PreparedStatement ps =
                conn.prepareStatement("UPDATE operation SET "
                        + "laser_power=?, laser_num_passes=?, laser_z_step=?, "
                        + "laser_hatch_angle=?, laser_overscan_distance=?, laser_line_spacing=? "
                        + "WHERE id=?")) {
            SqlCodecs.setNullableInt(ps, 1, fill.getPower());
            SqlCodecs.setNullableInt(ps, 2, fill.getNumPasses());
            SqlCodecs.setNullableDouble(ps, 3, fill.getZStep());
            ps.setDouble(4, fill.getHatchAngle());
            ps.setDouble(5, fill.getOverscanDistance());
            SqlCodecs.setNullableDouble(ps, 6, fill.getLineSpacing());
            uuids.setUuid(ps, 7, id);
            ps.executeUpdate();
        }
    }

    private void saveHalftone(Connection conn, UUID id, LaserHalftoneOperation halftone) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE operation SET laser_power=?, laser_dpmm=?, "
                        + "laser_dither_method=?, laser_bidirectional=? WHERE id=?")) {
            ps.setInt(1, halftone.getPower());
            ps.setDouble(2, halftone.getDpmm());
            // Stores the enum constant's name. loadHalftone maps it back with
            // DitherMethod.valueOf, which throws on a name that is no longer a constant, so
            // renaming a constant breaks reading projects saved earlier.
            ps.setString(3, halftone.getDitherMethod() != null
                    ? halftone.getDitherMethod().name() : null);
            // Booleans are stored as integer 1 or 0 and read back through ResultRow.optBool.
            ps.setInt(4, halftone.isBidirectional() ? 1 : 0);
            uuids.setUuid(ps, 5, id);
            ps.executeUpdate();
        }
    }

    private void saveRaster(Connection conn, UUID id, LaserRasterOperation raster) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE operation SET laser_dpmm=?, "
                        + "laser_min_power=?, laser_max_power=?, laser_bidirectional=? WHERE id=?")) {
            ps.setDouble(1, raster.getDpmm());
            ps.setInt(2, raster.getMinPower());
            ps.setInt(3, raster.getMaxPower());
            ps.setInt(4, raster.isBidirectional() ? 1 : 0);
            uuids.setUuid(ps, 5, id);
            ps.executeUpdate();
        }
    }

    private void saveStippling(Connection conn, UUID id, LaserStipplingOperation stipple) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE operation SET laser_power=?, laser_dpmm=?, "
                        + "laser_relaxation_iterations=?, laser_seed=? WHERE id=?")) {
            ps.setInt(1, stipple.getPower());
            ps.setDouble(2, stipple.getDpmm());
            ps.setInt(3, stipple.getRelaxationIterations());
            // The seed is bound as a long so its full range round-trips through laser_seed.
            ps.setLong(4, stipple.getSeed());
            uuids.setUuid(ps, 5, id);
            ps.executeUpdate();
        }
    }

    private void saveImage(Connection conn, UUID opId, EngravingImage image) throws SQLException {
        // With no image or no image bytes, the method returns before touching operation_image, so
        // any BLOB stored earlier for this operation stays in place rather than being cleared.
        if (image == null || image.getImageData() == null) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO operation_image (operation_id, data) VALUES (?, ?)")) {
            uuids.setUuid(ps, 1, opId);
            ps.setBytes(2, image.getImageData());
            ps.executeUpdate();
        }
    }

    /** Loads the side-table columns for the already-constructed laser {@code op}. */
    void load(Connection conn, ResultSet rs, BaseOperation op) throws SQLException {
        // rs must already be positioned on this operation's row. The image, by contrast, is
        // fetched through conn with its own query after the columns are applied.
        if (op instanceof LaserFillOperation fill) {
            loadFill(rs, fill);
        } else if (op instanceof LaserHalftoneOperation halftone) {
            loadHalftone(rs, halftone);
            applyImage(conn, op.getId(), halftone::setImage);
        } else if (op instanceof LaserRasterOperation raster) {
            loadRaster(rs, raster);
            applyImage(conn, op.getId(), raster::setImage);
        } else if (op instanceof LaserStipplingOperation stipple) {
            loadStippling(rs, stipple);
            applyImage(conn, op.getId(), stipple::setImage);
        }
    }

    private static void loadFill(ResultSet rs, LaserFillOperation fill) throws SQLException {
        ResultRow.optInt(rs, "laser_power", fill::setPower);
        ResultRow.optInt(rs, "laser_num_passes", fill::setNumPasses);
        ResultRow.optDouble(rs, "laser_z_step", fill::setZStep);
        ResultRow.optDouble(rs, "laser_hatch_angle", fill::setHatchAngle);
        ResultRow.optDouble(rs, "laser_overscan_distance", fill::setOverscanDistance);
        ResultRow.optDouble(rs, "laser_line_spacing", fill::setLineSpacing);
    }

    private static void loadHalftone(ResultSet rs, LaserHalftoneOperation halftone) throws SQLException {
        ResultRow.optInt(rs, "laser_power", halftone::setPower);
        ResultRow.optDouble(rs, "laser_dpmm", halftone::setDpmm);
        // A stored name that is not a DitherMethod constant makes valueOf throw
        // IllegalArgumentException, which aborts the load.
        ResultRow.optString(rs, "laser_dither_method", s -> halftone.setDitherMethod(DitherMethod.valueOf(s)));
        ResultRow.optBool(rs, "laser_bidirectional", halftone::setBidirectional);
    }

    private static void loadRaster(ResultSet rs, LaserRasterOperation raster) throws SQLException {
        ResultRow.optDouble(rs, "laser_dpmm", raster::setDpmm);
        ResultRow.optInt(rs, "laser_min_power", raster::setMinPower);
        ResultRow.optInt(rs, "laser_max_power", raster::setMaxPower);
        ResultRow.optBool(rs, "laser_bidirectional", raster::setBidirectional);
    }

    private static void loadStippling(ResultSet rs, LaserStipplingOperation stipple) throws SQLException {
        ResultRow.optInt(rs, "laser_power", stipple::setPower);
        ResultRow.optDouble(rs, "laser_dpmm", stipple::setDpmm);
        ResultRow.optInt(rs, "laser_relaxation_iterations", stipple::setRelaxationIterations);
        ResultRow.optLong(rs, "laser_seed", stipple::setSeed);
    }

    /**
     * Loads the op's BLOB from {@code operation_image} and hands a fresh {@link EngravingImage} to
     * {@code sink} when one is stored.
     */
    private void applyImage(Connection conn, UUID opId, Consumer<EngravingImage> sink)
            throws SQLException {
        // When no image row exists or its data column is NULL, loadImage yields null and the sink
        // is never called, so the operation keeps whatever image it was constructed with.
        byte[] img = loadImage(conn, opId);
        if (img != null) {
            sink.accept(new EngravingImage(img));
        }
    }

    @Nullable
    private byte[] loadImage(Connection conn, UUID opId) throws SQLException {
        try (PreparedStatement ps =
                conn.prepareStatement("SELECT data FROM operation_image WHERE operation_id = ?")) {
            uuids.setUuid(ps, 1, opId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read, and no row gives null.
                return rs.next() ? rs.getBytes("data") : null;
            }
        }
    }
}
