/*
 * Reads and writes project files as SQLite databases through one ProjectStore, whose registry of
 * type tags is shared by the entity mapper and the operation loader and saver. Loading opens the
 * file and reads, in order, the UUID interner, the machine, the setup row that creates the
 * Project, the tools and presets, the parts and the operations. The interner and the machine come
 * first because later steps take them as arguments. Saving writes the same sections into a
 * temporary database inside one transaction, commits, and only then moves that file over the
 * target.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.chamfer.ChamferOperation;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.HelicalContourOperation;
import ca.lanrazo.cam.operation.drill.DrillOperation;
import ca.lanrazo.cam.operation.engrave.EngraveOperation;
import ca.lanrazo.cam.operation.laser.LaserContourOperation;
import ca.lanrazo.cam.operation.laser.LaserEngraveOperation;
import ca.lanrazo.cam.operation.laser.LaserFillOperation;
import ca.lanrazo.cam.operation.laser.LaserHalftoneOperation;
import ca.lanrazo.cam.operation.laser.LaserRasterOperation;
import ca.lanrazo.cam.operation.laser.LaserStipplingOperation;
import ca.lanrazo.cam.operation.pocket.FacingOperation;
import ca.lanrazo.cam.operation.pocket.PocketOperation;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.vcarve.VCarveOperation;
import ca.lanrazo.cam.persistence.PolymorphicRegistry;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.persistence.library.LibraryStore;
import ca.lanrazo.cam.persistence.orm.EntityMapper;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.AbstractPathEntry;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.BurrEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.TaperedBallEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Reads and writes {@code .mcam} project files: SQLite databases with the schema in
 * {@code schema/project.sql}. The setup row and the tools are written here; the machine,
 * parts and paths, and operations go through their mappers. A save writes a fresh database
 * beside the target and moves it into place, so an interrupted save leaves the old file intact.
 */
public final class ProjectStore {

    /**
     * Classpath resource holding the whole schema as semicolon-separated statements; createSchema
     * runs it against each fresh save database.
     */
    static final String SCHEMA_RESOURCE = "schema/project.sql";

    /**
     * Table names are concatenated into SQL by sortOrders and setSortOrder, so they must stay
     * plain identifiers.
     */
    private static final String TOOL_TABLE = "tool";
    private static final String PRESET_TABLE = "tool_preset";

    /**
     * Field initializers run in declaration order, so the registry already exists when the
     * EntityMapper below receives it.
     */
    private final PolymorphicRegistry registry = createRegistry();
    private final EntityMapper entities = new EntityMapper(registry);

    /**
     * The discriminators every stored operation type (and tool type) is tagged with. Groups are
     * not registered: they are stored with the fixed type {@code group}.
     */
    private static PolymorphicRegistry createRegistry() {
        // The tag strings are the values stored in files, so renaming one means rows saved under
        // the old tag no longer map to their class through this registry.
        PolymorphicRegistry r = new PolymorphicRegistry();
        r.register(Operation.class, "contour", ContourOperation.class);
        r.register(Operation.class, "helical_contour", HelicalContourOperation.class);
        r.register(Operation.class, "pocket", PocketOperation.class);
        r.register(Operation.class, "facing", FacingOperation.class);
        r.register(Operation.class, "chamfer", ChamferOperation.class);
        r.register(Operation.class, "drill", DrillOperation.class);
        r.register(Operation.class, "engrave", EngraveOperation.class);
        r.register(Operation.class, "vcarve", VCarveOperation.class);
        r.register(Operation.class, "laser_contour", LaserContourOperation.class);
        r.register(Operation.class, "laser_engrave", LaserEngraveOperation.class);
        r.register(Operation.class, "laser_fill", LaserFillOperation.class);
        r.register(Operation.class, "laser_halftone", LaserHalftoneOperation.class);
        r.register(Operation.class, "laser_raster", LaserRasterOperation.class);
        r.register(Operation.class, "laser_stippling", LaserStipplingOperation.class);
        r.register(Operation.class, "surface_roughing", SurfaceRoughingOperation.class);
        r.register(Operation.class, "surface_finish", SurfaceFinishOperation.class);
        r.register(Tool.class, "FlatEndmill", FlatEndmill.class);
        r.register(Tool.class, "BallEndmill", BallEndmill.class);
        r.register(Tool.class, "BurrEndmill", BurrEndmill.class);
        r.register(Tool.class, "VBit", VBit.class);
        r.register(Tool.class, "TaperedBallEndmill", TaperedBallEndmill.class);
        r.register(Tool.class, "LaserTool", LaserTool.class);
        return r;
    }

    /**
     * Returns the same instance this store uses for loading and saving, not a copy.
     */
    public PolymorphicRegistry getRegistry() {
        return registry;
    }

    // --- load ------------------------------------------------------------

    public Project load(File file) throws SQLException {
        // isFile is false for directories as well as missing paths, so both are refused before any
        // connection is opened.
        if (!file.isFile()) {
            // Opening a missing path would silently create an empty database.
            throw new SQLException("Project file not found: " + file);
        }
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            // Read before anything else because every mapper below is built with this interner.
            UuidInterner uuids = UuidInterner.read(conn);
            Machine machine = new MachineMapper(uuids).load(conn);
            // The machine must be loaded first because the Project constructor takes it.
            Project project = loadSetup(conn, machine);
            loadTools(conn, project, uuids);
            new PartMapper(uuids).loadAll(conn, project);
            new OperationLoader(uuids, registry).loadAll(conn, project);
            return project;
        }
    }

    private static Project loadSetup(Connection conn, Machine machine) throws SQLException {
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM project WHERE id = 1")) {
            // Only the row with id 1 is read; saveSetup always writes that id.
            if (!rs.next()) {
                throw new SQLException("Not a project file: the project row is missing");
            }
            // getDouble returns 0 for SQL NULL, so a setup saved without stock reads back as a
            // stock of (0, 0, 0).
            Project project = new Project(rs.getString("name"), rs.getString("material"), machine,
                    new Point3D(rs.getDouble("stock_x"), rs.getDouble("stock_y"), rs.getDouble("stock_z")));
            project.setStockColor(rs.getString("stock_color"));
            project.setNotes(rs.getString("notes"));
            // When the column is NULL the setter is not called, so the value set by the Project
            // constructor stays.
            ResultRow.optDouble(rs, "safe_z", project::setSafeZ);
            ResultRow.optDouble(rs, "clearance", project::setClearance);
            EntryStrategy es = SqlCodecs.readEntryStrategy(rs, "entry_strategy", "entry_strategy_ramp_angle");
            // A NULL entry strategy leaves the project's own default in place instead of clearing
            // it.
            if (es != null) project.setEntryStrategy(es);
            project.setExecutionStrategy(SqlCodecs.loadExecutionStrategy(rs.getString("execution_strategy")));
            // Starting from defaults means any NULL optimization column keeps its default value.
            OptimizationConfig oc = OptimizationConfig.defaults();
            ResultRow.optBool(rs, "opt_redundant_move_enabled", oc::setRedundantMoveEnabled);
            ResultRow.optBool(rs, "opt_cross_operation_ordering", oc::setCrossOperationOrderingEnabled);
            ResultRow.optBool(rs, "opt_collinear_merge_enabled", oc::setCollinearMergeEnabled);
            ResultRow.optDouble(rs, "opt_collinear_tolerance", oc::setCollinearTolerance);
            ResultRow.optBool(rs, "opt_arc_fit_enabled", oc::setArcFitEnabled);
            ResultRow.optDouble(rs, "opt_arc_fit_xy_tolerance", oc::setArcFitXYTolerance);
            ResultRow.optDouble(rs, "opt_arc_fit_z_tolerance", oc::setArcFitZTolerance);
            ResultRow.optDouble(rs, "opt_arc_fit_min_arc_length", oc::setArcFitMinArcLength);
            ResultRow.optDouble(rs, "opt_arc_fit_min_arc_angle", oc::setArcFitMinArcAngle);
            ResultRow.optBool(rs, "opt_feed_rate_optimization_enabled", oc::setFeedRateOptimizationEnabled);
            ResultRow.optDouble(rs, "opt_voxel_resolution", oc::setVoxelResolution);
            ResultRow.optBool(rs, "opt_auto_voxel_resolution", oc::setAutoVoxelResolution);
            project.setOptimizationConfig(oc);
            return project;
        }
    }

    /** Tools (with their origin ids) in their saved order, then presets; both via the registries. */
    private void loadTools(Connection conn, Project project, UuidInterner uuids) throws SQLException {
        List<Tool> tools = new ArrayList<>(entities.readAll(conn, TOOL_TABLE, Tool.class));
        Map<String, Integer> order = sortOrders(conn, TOOL_TABLE);
        // Tools missing from the order map sort as position 0; List.sort is stable, so tied tools
        // keep the order readAll returned them in.
        tools.sort(Comparator.comparing(t -> order.getOrDefault(t.getId().toString(), 0)));
        for (Tool tool : tools) {
            // Origins are read in sort_order, the index saveTools wrote, so a tool gets back its
            // origin list in its saved order.
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT origin_id FROM tool_origin WHERE tool_id = ? ORDER BY sort_order")) {
                uuids.setUuid(ps, 1, tool.getId());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) tool.addOriginId(uuids.readUuid(rs, "origin_id"));
                }
            }
            project.tools().add(tool);
        }
        // Presets follow the same pattern as tools: read all, then reorder by their stored
        // sort_order.
        List<BaseToolPreset> presets = new ArrayList<>(entities.readAll(conn, PRESET_TABLE, BaseToolPreset.class));
        Map<String, Integer> presetOrder = sortOrders(conn, PRESET_TABLE);
        presets.sort(Comparator.comparing(p -> presetOrder.getOrDefault(p.getId().toString(), 0)));
        for (BaseToolPreset preset : presets) {
            // Each preset's entry strategy is read separately by LibraryStore from the preset
            // table and applied to the preset.
            LibraryStore.readEntryStrategy(conn, PRESET_TABLE, preset);
            project.presets().add(preset);
        }
    }

    /**
     * Maps each row's id, read as text, to its sort_order; the keys match because loadTools looks
     * them up with getId().toString() and setSortOrder stores the id as that same string.
     */
    private static Map<String, Integer> sortOrders(Connection conn, String table) throws SQLException {
        Map<String, Integer> order = new HashMap<>();
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT id, sort_order FROM " + table)) {
            while (rs.next()) order.put(rs.getString("id"), rs.getInt("sort_order"));
        }
        return order;
    }

    // --- save ------------------------------------------------------------

    public void save(Project project, File file) throws SQLException {
        // Made absolute so getParent() returns the directory even for a bare file name.
        Path target = file.toPath().toAbsolutePath();
        Path tmp = null;
        try {
            Files.createDirectories(target.getParent());
            // The temporary file sits in the target's directory, so the final move stays on one
            // file system and ATOMIC_MOVE can be honoured.
            tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tmp)) {
                // All writes go into a single transaction that is committed only after every
                // section has been written.
                conn.setAutoCommit(false);
                // The temp file starts empty, so SQLite treats it as a new database and the whole
                // schema is created here.
                createSchema(conn);
                // Built from the whole project before any row is written, then stored, so every
                // mapper below shares the same interner.
                UuidInterner uuids = UuidInterner.forSave(project);
                uuids.write(conn);
                saveSetup(conn, project);
                Machine machine = project.getMachine();
                // With no machine, no machine row is written.
                if (machine != null) {
                    new MachineMapper(uuids).save(conn, machine);
                }
                saveTools(conn, project, uuids);
                new PartMapper(uuids).saveAll(conn, project);
                // Operations are written last, after the tools and parts.
                new OperationSaver(uuids, registry, new LaserOperationMapper(uuids),
                        new OperationGroupMapper(uuids)).saveAll(conn, project);
                // Commit happens before the connection closes and before the move, so the file
                // moved into place is complete.
                conn.commit();
            }
            // Runs only after the connection is closed; a failure at any earlier step leaves the
            // existing target untouched.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // I/O failures are rethrown as SQLException so callers deal with one exception type; a
            // SQLException passes straight through.
            throw new SQLException("Cannot write project file " + target + ": " + e.getMessage(), e);
        } finally {
            // After a successful move the temp path no longer exists and this delete does nothing;
            // after a failure it removes the partial database.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // Best effort: a leftover temp file does not affect the saved project.
                }
            }
        }
    }

    private static void createSchema(Connection conn) throws SQLException, IOException {
        String sql;
        try (InputStream in = ProjectStore.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) throw new SQLException("Missing schema resource " + SCHEMA_RESOURCE);
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only whole lines starting with -- are dropped; a comment after SQL on the same line
        // stays in the text.
        String cleaned = sql.lines().filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
        try (Statement stmt = conn.createStatement()) {
            // Splitting on every semicolon requires that the schema use semicolons only to end
            // statements.
            for (String statement : cleaned.split(";")) {
                if (!statement.isBlank()) stmt.execute(statement.trim());
            }
        }
    }

    private static void saveSetup(Connection conn, Project project) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT OR REPLACE INTO project
                  (id, name, material, stock_x, stock_y, stock_z, stock_color, notes, safe_z, clearance,
                   entry_strategy, entry_strategy_ramp_angle, execution_strategy,
                   opt_redundant_move_enabled, opt_cross_operation_ordering, opt_collinear_merge_enabled,
                   opt_collinear_tolerance, opt_arc_fit_enabled, opt_arc_fit_xy_tolerance,
                   opt_arc_fit_z_tolerance, opt_arc_fit_min_arc_length, opt_arc_fit_min_arc_angle,
                   opt_feed_rate_optimization_enabled, opt_voxel_resolution, opt_auto_voxel_resolution)
                VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            // Parameter indexes follow the column list after id, which is fixed at 1: name is 1
            // and opt_auto_voxel_resolution is 24.
            ps.setString(1, project.getName());
            ps.setString(2, project.getMaterial());
            Point3D stock = project.getStock();
            // A null stock writes NULL into all three stock columns.
            SqlCodecs.setNullableDouble(ps, 3, stock != null ? stock.x() : null);
            SqlCodecs.setNullableDouble(ps, 4, stock != null ? stock.y() : null);
            SqlCodecs.setNullableDouble(ps, 5, stock != null ? stock.z() : null);
            ps.setString(6, project.getStockColor());
            ps.setString(7, project.getNotes());
            // Safe Z and clearance are always written as plain doubles, never NULL.
            ps.setDouble(8, project.getSafeZ());
            ps.setDouble(9, project.getClearance());
            EntryStrategy es = project.getEntryStrategy();
            ps.setString(10, es != null ? SqlCodecs.entryStrategyType(es) : null);
            // Only path-based entry strategies carry a ramp angle; any other strategy stores NULL
            // there, with type REAL.
            if (es instanceof AbstractPathEntry pathEntry) {
                ps.setDouble(11, pathEntry.getRampAngle());
            } else {
                ps.setNull(11, Types.REAL);
            }
            ps.setString(12, SqlCodecs.executionStrategyType(project.getExecutionStrategy()));
            OptimizationConfig oc = project.getOptimizationConfig();
            // Booleans go in as integers, which ResultRow.optBool reads back, treating any
            // non-zero value as true.
            SqlCodecs.setNullableBool(ps, 13, oc.isRedundantMoveEnabled());
            SqlCodecs.setNullableBool(ps, 14, oc.isCrossOperationOrderingEnabled());
            SqlCodecs.setNullableBool(ps, 15, oc.isCollinearMergeEnabled());
            ps.setDouble(16, oc.getCollinearTolerance());
            SqlCodecs.setNullableBool(ps, 17, oc.isArcFitEnabled());
            ps.setDouble(18, oc.getArcFitXYTolerance());
            ps.setDouble(19, oc.getArcFitZTolerance());
            ps.setDouble(20, oc.getArcFitMinArcLength());
            ps.setDouble(21, oc.getArcFitMinArcAngle());
            SqlCodecs.setNullableBool(ps, 22, oc.isFeedRateOptimizationEnabled());
            ps.setDouble(23, oc.getVoxelResolution());
            SqlCodecs.setNullableBool(ps, 24, oc.isAutoVoxelResolution());
            ps.executeUpdate();
        }
    }

    private void saveTools(Connection conn, Project project, UuidInterner uuids) throws SQLException {
        int toolOrder = 0;
        // toolOrder counts 0, 1, 2 in list order, so loadTools can restore this exact order.
        for (Tool tool : project.tools().all()) {
            entities.write(conn, TOOL_TABLE, tool, Tool.class);
            // Must follow entities.write because it updates the row that call has just written.
            setSortOrder(conn, TOOL_TABLE, tool.getId(), toolOrder++);
            List<UUID> origins = tool.getOriginIds();
            // Each origin is stored with its list index i as sort_order, so three origins get 0, 1
            // and 2.
            for (int i = 0; i < origins.size(); i++) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT OR REPLACE INTO tool_origin (tool_id, origin_id, sort_order) VALUES (?, ?, ?)")) {
                    uuids.setUuid(ps, 1, tool.getId());
                    uuids.setUuid(ps, 2, origins.get(i));
                    ps.setInt(3, i);
                    ps.executeUpdate();
                }
            }
        }
        int presetOrder = 0;
        for (ToolPreset preset : project.presets().all()) {
            // Presets are written without a class argument, unlike tools above.
            entities.write(conn, PRESET_TABLE, preset);
            setSortOrder(conn, PRESET_TABLE, preset.getId(), presetOrder++);
            // Written after the preset row exists, mirroring the read in loadTools.
            LibraryStore.saveEntryStrategy(conn, PRESET_TABLE, preset);
        }
    }

    private static void setSortOrder(Connection conn, String table, UUID id, int order) throws SQLException {
        // The id is bound as its string form, the same form sortOrders reads back as the map key.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET sort_order = ? WHERE id = ?")) {
            ps.setInt(1, order);
            ps.setString(2, id.toString());
            ps.executeUpdate();
        }
    }
}
