/*
 * Copies the typed property columns of one operation row onto an already-constructed
 * BaseOperation, choosing which columns to read from the op's runtime subclass. load applies the
 * shared scalars first, then independent blocks for the contour, clearing, chamfer and V-carve
 * types, then one branch of a laser-contour, laser-engrave or drill chain, and finally the surface
 * columns. Contour and laser-contour ops both go through applyTabs. It reads the tab columns from
 * the row and, in manual mode, queries the operation_tab table over the same connection. The only
 * state held is the interner, so one instance serves every row.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.chamfer.ChamferOperation;
import ca.lanrazo.cam.operation.chamfer.ChamferSide;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.contour.TabMode;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.drill.DrillOperation;
import ca.lanrazo.cam.operation.laser.LaserContourOperation;
import ca.lanrazo.cam.operation.laser.LaserEngraveOperation;
import ca.lanrazo.cam.operation.pocket.BaseClearingOperation;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.vcarve.VCarveOperation;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisOptimizer;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Loads the per-typed-operation property columns into a freshly-constructed
 * {@link BaseOperation}, plus the tab rows that belong to contour/laser-contour
 * operations. One {@code load} call populates everything for a single row.
 *
 * <p>Package-private.
 */
final class OperationPropertyLoader {

    private final UuidInterner uuids;

    OperationPropertyLoader(UuidInterner uuids) {
        this.uuids = uuids;
    }

    /** Loads the type-specific property columns (every {@code instanceof} branch)
     * onto {@code op}. Scalars first, then one block per operation subtype. */
    void load(Connection conn, UUID opId, ResultSet rs, BaseOperation op) throws SQLException {
        loadScalars(rs, op);
        // These four checks are not chained, so an op that matches several types receives every
        // matching block.
        if (op instanceof ContourOperation contour) {
            loadContour(conn, opId, rs, contour);
        }
        if (op instanceof BaseClearingOperation clearing) {
            loadClearing(rs, clearing);
        }
        if (op instanceof ChamferOperation chamfer) {
            loadChamfer(rs, chamfer);
        }
        if (op instanceof VCarveOperation vcarve) {
            loadVcarve(rs, vcarve);
        }

        // This chain stops at the first match, so an op matched here as a laser contour never has
        // its drill_peck_depth read.
        if (op instanceof LaserContourOperation lc) {
            loadLaserContour(conn, opId, rs, lc);
        } else if (op instanceof LaserEngraveOperation le) {
            loadLaserEngrave(rs, le);
        } else if (op instanceof DrillOperation drill) {
            ResultRow.optDouble(rs, "drill_peck_depth", drill::setPeckDepth);
        }
        // loadSurface makes its own type checks and does nothing for other subtypes.
        loadSurface(rs, op);
    }

    /** Surface-operation columns. */
    private static void loadSurface(ResultSet rs, BaseOperation op) throws SQLException {
        if (op instanceof SurfaceRoughingOperation rough) {
            // Roughing reads surface_sample_step as its slice step, the same column that finishing
            // reads as its sample step; only finishing reads the scan direction, steep angle and
            // scallop columns.
            ResultRow.optDouble(rs, "surface_sample_step", rough::setSliceStep);
            ResultRow.optDouble(rs, "surface_translate_z", rough::setTranslateZ);
            ResultRow.optDouble(rs, "surface_finish_allowance", rough::setFinishAllowance);
        } else if (op instanceof SurfaceFinishOperation finish) {
            ResultRow.optBool(rs, "surface_scan_along_x", finish::setScanAlongX);
            ResultRow.optDouble(rs, "surface_sample_step", finish::setSampleStep);
            ResultRow.optDouble(rs, "surface_translate_z", finish::setTranslateZ);
            ResultRow.optDouble(rs, "surface_steep_angle", finish::setSteepAngleThreshold);
            ResultRow.optDouble(rs, "surface_scallop", finish::setScallopHeight);
        }
    }

    /** Cross-type operation columns shared by every subtype. */
    private static void loadScalars(ResultSet rs, BaseOperation op) throws SQLException {
        ResultRow.optDouble(rs, "start_depth", op::setStartDepth);
        ResultRow.optDouble(rs, "end_depth", op::setEndDepth);
        ResultRow.optDouble(rs, "h_feed_rate", op::setHFeedRate);
        ResultRow.optDouble(rs, "v_feed_rate", op::setVFeedRate);
        ResultRow.optDouble(rs, "depth_of_cut", op::setDepthOfCut);
        ResultRow.optDouble(rs, "stepover", op::setStepover);
        ResultRow.optInt(rs, "rpm", op::setRpm);
        // valueOf throws IllegalArgumentException when the stored name is not a CutDirection;
        // nothing here catches it, so the whole load aborts, and coolant below behaves the same
        // way.
        ResultRow.optString(rs, "direction", s -> op.setDirection(CutDirection.valueOf(s)));
        // Only applied when the columns yield a strategy.
        EntryStrategy es =
                SqlCodecs.readEntryStrategy(
                        rs, "op_entry_strategy", "op_entry_strategy_ramp_angle");
        if (es != null) {
            op.setOpEntryStrategy(es);
        }
        ResultRow.optDouble(rs, "finish_pass", op::setFinishPass);
        ResultRow.optBool(rs, "spring_pass", op::setSpringPass);
        ResultRow.optBool(rs, "clear_shoulders", op::setClearShoulders);
        ResultRow.optString(rs, "coolant", s -> op.setCoolant(Coolant.valueOf(s)));
    }

    private void loadContour(Connection conn, UUID opId, ResultSet rs, ContourOperation contour) throws SQLException {
        ResultRow.optString(rs, "contour_side", s -> contour.setSide(ContourSide.valueOf(s)));
        ResultRow.optDouble(rs, "contour_offset", contour::setOffset);
        applyTabs(conn, opId, rs, contour::setTabs);
    }

    private static void loadClearing(ResultSet rs, BaseClearingOperation clearing) throws SQLException {
        ResultRow.optString(rs, "clearing_strategy", type -> {
            // A null result from loadClearingStrategy leaves the op's current strategy unchanged.
            ClearingStrategy strategy = SqlCodecs.loadClearingStrategy(type);
            if (strategy != null) {
                clearing.setClearingStrategy(strategy);
            }
        });
        ResultRow.optDouble(rs, "clearing_angle", clearing::setClearingAngle);

        loadClearingOrder(rs, clearing);

        ResultRow.optDouble(rs, "micro_retract", clearing::setMicroRetract);
    }

    /** Reads the {@code ClearingOrder}, falling back to the {@code inside_out}
     * boolean when the {@code clearing_order} column is null. */
    private static void loadClearingOrder(ResultSet rs, BaseClearingOperation clearing) throws SQLException {
        // inside_out is read only when clearing_order is null; an unknown clearing_order name is
        // swallowed and does not fall back to inside_out, unlike the uncaught valueOf calls
        // elsewhere in this class.
        String coStr = rs.getString("clearing_order");
        if (coStr != null) {
            try {
                clearing.setClearingOrder(ClearingOrder.valueOf(coStr));
            } catch (IllegalArgumentException ignored) {
                // unknown enum name — keep current value
            }
        } else {
            ResultRow.optBool(rs, "inside_out", clearing::setInsideOut);
        }
    }

    private static void loadChamfer(ResultSet rs, ChamferOperation chamfer) throws SQLException {
        ResultRow.optDouble(rs, "chamfer_depth", chamfer::setChamferDepth);
        ResultRow.optString(rs, "chamfer_side", s -> chamfer.setSide(ChamferSide.valueOf(s)));
    }

    private static void loadVcarve(ResultSet rs, VCarveOperation vcarve) throws SQLException {
        ResultRow.optString(rs, "tolerance_mode",
                s -> vcarve.setToleranceMode(MedialAxisOptimizer.ToleranceMode.valueOf(s)));
        ResultRow.optDouble(rs, "z_tolerance", vcarve::setZTolerance);
        ResultRow.optDouble(rs, "max_z_raise", vcarve::setMaxZRaise);
        ResultRow.optDouble(rs, "significance_threshold", vcarve::setSignificanceThreshold);
        ResultRow.optBool(rs, "flat_bottom", vcarve::setFlatBottom);
    }

    // Laser op subtypes ---

    private void loadLaserContour(Connection conn, UUID opId, ResultSet rs, LaserContourOperation lc)
            throws SQLException {
        // Power and pass count are read as ints, while z step and depth per pass are read as
        // doubles; engrave reads the same first three columns but has no depth per pass, side,
        // offset or tabs.
        ResultRow.optInt(rs, "laser_power", lc::setPower);
        ResultRow.optInt(rs, "laser_num_passes", lc::setNumPasses);
        ResultRow.optDouble(rs, "laser_z_step", lc::setZStep);
        ResultRow.optDouble(rs, "laser_cut_depth_per_pass", lc::setCutDepthPerPass);
        // Laser contour shares the mill-contour's
        // contour_side / contour_offset / tab_* columns.
        ResultRow.optString(rs, "contour_side", s -> lc.setSide(ContourSide.valueOf(s)));
        ResultRow.optDouble(rs, "contour_offset", lc::setOffset);
        applyTabs(conn, opId, rs, lc::setTabs);
    }

    private static void loadLaserEngrave(ResultSet rs, LaserEngraveOperation le) throws SQLException {
        ResultRow.optInt(rs, "laser_power", le::setPower);
        ResultRow.optInt(rs, "laser_num_passes", le::setNumPasses);
        ResultRow.optDouble(rs, "laser_z_step", le::setZStep);
    }

    /** Applies the tab configuration to {@code setter} when the {@code tab_mode}
     * column is populated. Shared by {@link ContourOperation} and
     * {@link LaserContourOperation}. */
    private void applyTabs(Connection conn, UUID opId, ResultSet rs,
                           Consumer<Tabs> setter) throws SQLException {
        String tabMode = rs.getString("tab_mode");
        // A null tab_mode skips the setter entirely, leaving the op's tabs as constructed.
        if (tabMode == null) return;
        // An unrecognised mode name throws here and is not caught.
        TabMode mode = TabMode.valueOf(tabMode);
        if (mode == TabMode.OFF) {
            setter.accept(Tabs.off());
        } else {
            // Count, width and height are read with getInt and getDouble, so SQL NULL in any of
            // them arrives as 0.
            setter.accept(loadTabs(conn, opId, mode,
                    rs.getInt("tab_auto_count"), rs.getDouble("tab_width"), rs.getDouble("tab_height")));
        }
    }

    private Tabs loadTabs(Connection conn, UUID opId, TabMode mode, int count, double width,
                          double height) throws SQLException {
        // In MANUAL mode with no stored positions, this falls back to automatic tabs with the
        // count clamped to at least 1, e.g. a stored count of 0 gives one auto tab. Every other
        // non-OFF mode passes the count through unchanged, including 0.
        if (mode == TabMode.MANUAL) {
            List<Point3D> positions = loadManualTabPositions(conn, opId);
            if (!positions.isEmpty()) {
                return Tabs.manual(positions, width, height);
            }
            return Tabs.auto(Math.max(count, 1), width, height);
        }
        return Tabs.auto(count, width, height);
    }

    private List<Point3D> loadManualTabPositions(Connection conn, UUID opId) throws SQLException {
        List<Point3D> positions = new ArrayList<>();
        // Positions come back in sort_order as full x, y, z points; an operation without tab rows
        // yields an empty list, which triggers the auto fallback above.
        try (PreparedStatement ps = conn.prepareStatement("SELECT x, y, z FROM operation_tab WHERE operation_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, opId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    positions.add(new Point3D(rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z")));
                }
            }
        }
        return positions;
    }
}
