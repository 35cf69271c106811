/*
 * Fills the type-specific parameters of the operation INSERT that OperationSaver prepares, with
 * one static method per column block. Each method checks the runtime type of the operation. On a
 * match it binds that operation's values; otherwise it writes NULL into the same indices. This way
 * every parameter is bound whichever operation type is being saved. The indices are positional and
 * must stay aligned with the column list in OperationSaver's INSERT. Some blocks also write to
 * slots outside their range, such as 40 and 47. Enum values are stored by name().
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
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
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.vcarve.VCarveOperation;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisOptimizer;
import ca.lanrazo.cam.persistence.SqlCodecs;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/** Per-operation-type column binder for the {@code OperationSaver}. Set
 *  unused-type columns to NULL; column indices are positional. */
final class OperationTypeBinder {

    private OperationTypeBinder() {}

    // ── setter methods ─────────────────────────────────────

    /**
     * Columns 24-29: contour block (side, offset, tabs).
     */
    static void bindContour(PreparedStatement ps, BaseOperation base) throws SQLException {
        // Contour and laser-contour operations share columns 24-29. The locals start as null, so
        // every other type falls through to NULL side, offset and tab columns.
        ContourSide side = null;
        Double offset = null;
        Tabs tabs = null;
        if (base instanceof ContourOperation contour) {
            side = contour.getSide();
            offset = contour.getOffset();
            tabs = contour.getTabs();
        } else if (base instanceof LaserContourOperation lc) {
            side = lc.getSide();
            offset = lc.getOffset();
            tabs = lc.getTabs();
        }
        ps.setString(24, side != null ? side.name() : null);
        SqlCodecs.setNullableDouble(ps, 25, offset);
        // Tabs in OFF mode are stored exactly like having no tabs: all four columns are NULL. For
        // example, a ContourOperation with tabs turned OFF writes NULL into 26-29, and the OFF
        // mode itself is not recorded.
        if (tabs != null && tabs.getMode() != TabMode.OFF) {
            ps.setString(26, tabs.getMode().name());
            ps.setInt(27, tabs.getCount());
            ps.setDouble(28, tabs.getWidth());
            ps.setDouble(29, tabs.getHeight());
        } else {
            ps.setNull(26, Types.VARCHAR);
            ps.setNull(27, Types.INTEGER);
            ps.setNull(28, Types.REAL);
            ps.setNull(29, Types.REAL);
        }
    }

    static void bindClearing(PreparedStatement ps, BaseOperation base) throws SQLException {
        if (base instanceof BaseClearingOperation clearing) {
            ClearingStrategy cs = clearing.getClearingStrategy();
            ps.setString(30, cs != null ? SqlCodecs.clearingStrategyType(cs) : null);
            SqlCodecs.setNullableDouble(ps, 31, clearing.getClearingAngle());
            SqlCodecs.setNullableBool(ps, 32, clearing.getInsideOut());
            SqlCodecs.setNullableDouble(ps, 33, clearing.getMicroRetract());
            ClearingOrder co = clearing.getClearingOrder();
            // clearing_order sits in column 40, after the vcarve block, rather than inside 30-33.
            // Any index change must keep both branches in step.
            ps.setString(40, co != null ? co.name() : null);
        } else {
            ps.setNull(30, Types.VARCHAR);
            SqlCodecs.setNullableDouble(ps, 31, null);
            ps.setNull(32, Types.INTEGER);
            SqlCodecs.setNullableDouble(ps, 33, null);
            ps.setNull(40, Types.VARCHAR);
        }
    }

    static void bindChamfer(PreparedStatement ps, BaseOperation base) throws SQLException {
        if (base instanceof ChamferOperation chamfer) {
            SqlCodecs.setNullableDouble(ps, 34, chamfer.getChamferDepth());
            ChamferSide chSide = chamfer.getSide();
            ps.setString(35, chSide != null ? chSide.name() : null);
        } else {
            SqlCodecs.setNullableDouble(ps, 34, null);
            ps.setNull(35, Types.VARCHAR);
        }
    }

    static void bindVcarve(PreparedStatement ps, BaseOperation base) throws SQLException {
        if (base instanceof VCarveOperation vcarve) {
            MedialAxisOptimizer.ToleranceMode tm = vcarve.getToleranceMode();
            ps.setString(36, tm != null ? tm.name() : null);
            SqlCodecs.setNullableDouble(ps, 37, vcarve.getZTolerance());
            SqlCodecs.setNullableDouble(ps, 38, vcarve.getMaxZRaise());
            SqlCodecs.setNullableDouble(ps, 39, vcarve.getSignificanceThreshold());
            // flat_bottom is always 0 or 1 for a V-carve and NULL for every other type, so a NULL
            // here means the column does not apply.
            ps.setInt(47, vcarve.isFlatBottom() ? 1 : 0);
        } else {
            ps.setNull(36, Types.VARCHAR);
            SqlCodecs.setNullableDouble(ps, 37, null);
            SqlCodecs.setNullableDouble(ps, 38, null);
            SqlCodecs.setNullableDouble(ps, 39, null);
            ps.setNull(47, Types.INTEGER);
        }
    }

    static void bindLaser(PreparedStatement ps, BaseOperation base) throws SQLException {
        if (base instanceof LaserContourOperation lc) {
            SqlCodecs.setNullableInt(ps, 41, lc.getPower());
            SqlCodecs.setNullableInt(ps, 42, lc.getNumPasses());
            SqlCodecs.setNullableDouble(ps, 43, lc.getZStep());
            SqlCodecs.setNullableDouble(ps, 44, lc.getCutDepthPerPass());
        } else if (base instanceof LaserEngraveOperation le) {
            SqlCodecs.setNullableInt(ps, 41, le.getPower());
            SqlCodecs.setNullableInt(ps, 42, le.getNumPasses());
            SqlCodecs.setNullableDouble(ps, 43, le.getZStep());
            ps.setNull(44, Types.REAL);
        } else {
            ps.setNull(41, Types.INTEGER);
            ps.setNull(42, Types.INTEGER);
            ps.setNull(43, Types.REAL);
            ps.setNull(44, Types.REAL);
        }
    }

    static void bindDrill(PreparedStatement ps, BaseOperation base) throws SQLException {
        if (base instanceof DrillOperation drill) {
            SqlCodecs.setNullableDouble(ps, 45, drill.getPeckDepth());
        } else {
            ps.setNull(45, Types.REAL);
        }
    }

    static void bindSurface(PreparedStatement ps, BaseOperation base) throws SQLException {
        // scan_along_x is only written by SurfaceFinishOperation; default it
        // NULL so roughing/non-surface ops never echo a stale value.
        ps.setNull(49, Types.INTEGER);
        // Numeric surface fields split between the two op types; default to
        // NULL and overwrite per instance.
        ps.setNull(50, Types.REAL);   // sample_step / slice_step
        ps.setNull(51, Types.REAL);   // translate_z
        ps.setNull(52, Types.REAL);   // finish_allowance
        ps.setNull(53, Types.REAL);   // steep_angle_threshold
        ps.setNull(54, Types.REAL);   // scallop_height
        // Slot 50 holds the slice step for roughing and the sample step for finishing. Reading it
        // back therefore depends on the stored type discriminator.
        if (base instanceof SurfaceRoughingOperation rough) {
            SqlCodecs.setNullableDouble(ps, 50, rough.getSliceStep());
            SqlCodecs.setNullableDouble(ps, 51, rough.getTranslateZ());
            SqlCodecs.setNullableDouble(ps, 52, rough.getFinishAllowance());
        } else if (base instanceof SurfaceFinishOperation finish) {
            SqlCodecs.setNullableBool(ps, 49, finish.isScanAlongX());
            SqlCodecs.setNullableDouble(ps, 50, finish.getSampleStep());
            SqlCodecs.setNullableDouble(ps, 51, finish.getTranslateZ());
            SqlCodecs.setNullableDouble(ps, 53, finish.getSteepAngleThreshold());
            SqlCodecs.setNullableDouble(ps, 54, finish.getScallopHeight());
        }
    }

    static void bindSelector(PreparedStatement ps, Operation op) throws SQLException {
        // This method takes an Operation rather than a BaseOperation and tests the type itself.
        // Anything without a selector writes NULL; otherwise the text from encode() is stored.
        PathSelector selector = (op instanceof BaseOperation b) ? b.getSelector() : null;
        if (selector != null) {
            ps.setString(46, selector.encode());
        } else {
            ps.setNull(46, Types.VARCHAR);
        }
    }
}
