package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.persistence.PolymorphicRegistry;
import ca.lanrazo.cam.persistence.SqlCodecs;
import ca.lanrazo.cam.persistence.orm.EntityMapper;
import ca.lanrazo.cam.toolpath.entry.AbstractPathEntry;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The machine, material, tool and tool-preset library: one SQLite database file (ids stored as
 * UUID strings). Machines and materials go through their mappers, tools and presets through the
 * reflective {@link EntityMapper} (tools tagged by their class name in a "type" column).
 *
 * <p>Shipped defaults come from the versioned scripts under {@code defaults/library/}
 * ({@link LibraryDefaults}); they insert only missing rows and list each entity in
 * {@code library_default}. A user save marks the entity in {@code library_modified};
 * {@link #resetToDefault} restores the shipped version of one entity and clears the mark.
 */
public final class LibraryStore implements AutoCloseable {

    static final String SCHEMA_RESOURCE = "schema/library.sql";

    private static final String TOOL_TABLE = "tool";
    private static final String PRESET_TABLE = "tool_preset";

    private final Connection conn;
    private final EntityMapper entities;
    private final LibraryMachineMapper machines;
    private final LibraryMaterialMapper materials;

    /** Opens (creating when absent, along with its directory) the library at {@code dbFile}. */
    public LibraryStore(File dbFile) throws SQLException {
        // Opening runs the schema script as well, so even a new empty file comes out with all
        // tables.
        this(open(dbFile));
    }

    private static Connection open(File dbFile) throws SQLException {
        // Resolved to an absolute path so that a bare name like "library.db" still has a parent
        // directory to check.
        File parent = dbFile.getAbsoluteFile().getParentFile();
        // An existing directory passes; mkdirs is tried only when it is missing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new SQLException("Cannot create library directory " + parent);
        }
        // The SQLite driver creates the database file when it does not exist.
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
    }

    private LibraryStore(Connection conn) throws SQLException {
        this.conn = conn;
        this.entities = new EntityMapper(toolRegistry());
        this.machines = new LibraryMachineMapper(conn);
        this.materials = new LibraryMaterialMapper(conn);
        // Runs on every open, including existing libraries, so the schema script must be safe to
        // run again on a populated database.
        createSchema(conn);
    }

    /** The tool classes the library stores, each under its simple class name. */
    static PolymorphicRegistry toolRegistry() {
        // These names are the stored type tags. A tool class not registered here cannot be saved,
        // and saveTool throws IllegalArgumentException for it.
        PolymorphicRegistry registry = new PolymorphicRegistry();
        registry.register(Tool.class, "FlatEndmill", FlatEndmill.class);
        registry.register(Tool.class, "BallEndmill", BallEndmill.class);
        registry.register(Tool.class, "BurrEndmill", BurrEndmill.class);
        registry.register(Tool.class, "VBit", VBit.class);
        registry.register(Tool.class, "TaperedBallEndmill", TaperedBallEndmill.class);
        registry.register(Tool.class, "LaserTool", LaserTool.class);
        return registry;
    }

    private static void createSchema(Connection conn) throws SQLException {
        String sql = LibrarySql.loadResource(SCHEMA_RESOURCE);
        // A missing schema is reported as SQLException so that the constructor fails instead of
        // leaving a library without tables.
        if (sql == null) throw new SQLException("Missing schema resource " + SCHEMA_RESOURCE);
        new LibraryDefaults(conn).executeScript(sql);
    }

    /** Runs the shipped default scripts newer than the version this library has. */
    public void applyDefaults() throws SQLException {
        new LibraryDefaults(conn).applyDefaults();
    }

    @Override
    public void close() throws SQLException {
        conn.close();
    }

    // ---- materials ----

    public List<Material> loadAllMaterials() throws SQLException {
        return materials.loadAll();
    }

    public @Nullable Material loadMaterial(UUID id) throws SQLException {
        return materials.load(id);
    }

    public void saveMaterial(Material material) throws SQLException {
        materials.save(material);
        markModified("material", material.id());
    }

    public void deleteMaterial(UUID id) throws SQLException {
        // Only the modified mark is cleared; any library_default listing for this id stays.
        materials.delete(id);
        clearModified("material", id);
    }

    // ---- tools ----

    /** All tools, in tool order (name, then id). Presets are read separately. */
    public List<Tool> loadAllTools() throws SQLException {
        // Copied into an ArrayList so it can be sorted in place. sort(null) uses Tool's natural
        // order and needs Tool to be Comparable.
        List<Tool> tools = new ArrayList<>(entities.readAll(conn, TOOL_TABLE, Tool.class));
        tools.sort(null);
        return tools;
    }

    public @Nullable Tool loadTool(UUID id) throws SQLException {
        return entities.readById(conn, TOOL_TABLE, Tool.class, id.toString());
    }

    /**
     * Stores the tool's own fields (not its presets).
     *
     * @throws IllegalArgumentException for a tool class the library cannot store
     */
    public void saveTool(Tool tool) throws SQLException {
        entities.write(conn, TOOL_TABLE, tool, Tool.class);
        // The mark goes in only after the row is written, so a failed write leaves no modified
        // mark.
        markModified("tool", tool.getId());
    }

    /** Deletes the tool together with its presets. */
    public void deleteTool(UUID id) throws SQLException {
        // Each preset is removed through deletePreset so its modified mark is cleared too, then
        // the tool row is removed.
        for (BaseToolPreset preset : loadPresetsForTool(id)) {
            deletePreset(preset.getId());
        }
        deleteRow(TOOL_TABLE, id);
        clearModified("tool", id);
    }

    // ---- presets ----

    public @Nullable BaseToolPreset loadPreset(UUID id) throws SQLException {
        BaseToolPreset preset = entities.readById(conn, PRESET_TABLE, BaseToolPreset.class, id.toString());
        // The entity mapper does not read the entry-strategy columns, so a second query fills them
        // in.
        if (preset != null) readEntryStrategy(conn, PRESET_TABLE, preset);
        return preset;
    }

    public List<BaseToolPreset> loadPresetsForTool(UUID toolId) throws SQLException {
        List<BaseToolPreset> presets = entities.readAll(conn, PRESET_TABLE, BaseToolPreset.class,
                "tool_id = ?", new Object[]{toolId.toString()});
        // One extra query per preset.
        for (BaseToolPreset preset : presets) readEntryStrategy(conn, PRESET_TABLE, preset);
        return presets;
    }

    /**
     * @throws IllegalArgumentException when the preset names no tool of this library
     */
    public void savePreset(ToolPreset preset) throws SQLException {
        UUID toolId = preset.getToolId();
        // Checked before anything is written. A null tool id and an id missing from the tool table
        // are both rejected.
        if (toolId == null || loadTool(toolId) == null) {
            throw new IllegalArgumentException("tool_id does not name a library tool: " + toolId);
        }
        entities.write(conn, PRESET_TABLE, preset);
        // Must follow the write, because the UPDATE matches no row until the preset row exists.
        saveEntryStrategy(conn, PRESET_TABLE, preset);
        markModified("preset", preset.getId());
    }

    public void deletePreset(UUID id) throws SQLException {
        deleteRow(PRESET_TABLE, id);
        clearModified("preset", id);
    }

    /** Writes a preset's entry strategy into the two columns the entity mapper leaves alone. */
    public static void saveEntryStrategy(Connection conn, String table, ToolPreset preset) throws SQLException {
        // Presets that are not a BaseToolPreset get NULL, which clears any strategy stored before.
        EntryStrategy es = preset instanceof BaseToolPreset b ? b.getEntryStrategy() : null;
        // The table name is concatenated because SQL parameters cannot stand for identifiers. Only
        // the id is bound.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table
                + " SET entry_strategy = ?, entry_strategy_ramp_angle = ? WHERE id = ?")) {
            ps.setString(1, es != null ? SqlCodecs.entryStrategyType(es) : null);
            // Only path entries carry a ramp angle; every other strategy stores a REAL NULL.
            if (es instanceof AbstractPathEntry pathEntry) {
                ps.setDouble(2, pathEntry.getRampAngle());
            } else {
                ps.setNull(2, Types.REAL);
            }
            ps.setString(3, preset.getId().toString());
            // With no row for this id the update changes nothing and reports no error.
            ps.executeUpdate();
        }
    }

    /** Reads back what {@link #saveEntryStrategy} wrote; NULL leaves the preset without one. */
    public static void readEntryStrategy(Connection conn, String table, BaseToolPreset preset) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT entry_strategy, entry_strategy_ramp_angle FROM "
                + table + " WHERE id = ?")) {
            ps.setString(1, preset.getId().toString());
            try (ResultSet rs = ps.executeQuery()) {
                // With no row the preset is left as it is.
                if (rs.next()) {
                    EntryStrategy es = SqlCodecs.readEntryStrategy(rs, "entry_strategy", "entry_strategy_ramp_angle");
                    // A NULL column leaves any strategy the preset already holds; it does not
                    // clear it.
                    if (es != null) preset.setEntryStrategy(es);
                }
            }
        }
    }

    // ---- machines ----

    public List<BaseMachine> loadAllMachines() throws SQLException {
        return machines.loadAll();
    }

    public @Nullable BaseMachine loadMachine(UUID id) throws SQLException {
        return machines.load(id);
    }

    public void saveMachine(BaseMachine machine) throws SQLException {
        machines.save(machine);
        markModified("machine", machine.getId());
    }

    public void deleteMachine(UUID id) throws SQLException {
        machines.delete(id);
        clearModified("machine", id);
    }

    // ---- shipped defaults ----

    /** Whether {@code (entityType, id)} is one of the shipped defaults ("machine", "material", "tool", "preset"). */
    public boolean isDefault(String entityType, UUID id) throws SQLException {
        return exists("library_default", entityType, id);
    }

    /** Whether the entity has been saved by the user since it was created or last reset. */
    public boolean isUserModified(String entityType, UUID id) throws SQLException {
        return exists("library_modified", entityType, id);
    }

    /**
     * Restores the shipped version of one default entity, read from the embedded default
     * scripts run into a scratch in-memory library, and clears its modified mark.
     *
     * @throws IllegalArgumentException when the entity is not a shipped default
     */
    public void resetToDefault(String entityType, UUID id) throws SQLException {
        // A separate in-memory database built by the same constructor and schema.
        // Try-with-resources discards it when the reset ends.
        try (LibraryStore shipped = new LibraryStore(DriverManager.getConnection("jdbc:sqlite::memory:"))) {
            // Fills the scratch library with exactly the shipped defaults.
            new LibraryDefaults(shipped.conn).reapplyEmbedded();
            switch (entityType) {
                case "machine" -> {
                    BaseMachine m = shipped.loadMachine(id);
                    if (m == null) throw notDefault(entityType, id);
                    // Goes straight to the mapper rather than saveMachine, which would mark the
                    // entity modified again.
                    machines.save(m);
                }
                case "material" -> {
                    Material m = shipped.loadMaterial(id);
                    if (m == null) throw notDefault(entityType, id);
                    materials.save(m);
                }
                case "tool" -> {
                    Tool t = shipped.loadTool(id);
                    if (t == null) throw notDefault(entityType, id);
                    // Only the tool row is restored; its presets are left untouched.
                    entities.write(conn, TOOL_TABLE, t, Tool.class);
                }
                case "preset" -> {
                    BaseToolPreset p = shipped.loadPreset(id);
                    if (p == null) throw notDefault(entityType, id);
                    // Bypasses savePreset, so there is neither a tool-existence check nor a new
                    // modified mark.
                    entities.write(conn, PRESET_TABLE, p);
                    // Written after the preset row, because the UPDATE needs that row to exist.
                    saveEntryStrategy(conn, PRESET_TABLE, p);
                }
                // An unknown type fails only after the scratch library has been built, and the
                // modified mark stays as it was.
                default -> throw new IllegalArgumentException("Unknown library entity type: " + entityType);
            }
        }
        // Reached only when the restore succeeded, after the scratch library is closed.
        clearModified(entityType, id);
    }

    private static IllegalArgumentException notDefault(String entityType, UUID id) {
        return new IllegalArgumentException(entityType + " " + id + " is not a shipped default");
    }

    private boolean exists(String table, String entityType, UUID id) throws SQLException {
        // Only the two internal mark tables are passed in, since the table name is concatenated.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM " + table + " WHERE entity_type = ? AND id = ?")) {
            ps.setString(1, entityType);
            ps.setString(2, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private void markModified(String entityType, UUID id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO library_modified (entity_type, id) VALUES (?, ?)")) {
            ps.setString(1, entityType);
            ps.setString(2, id.toString());
            ps.executeUpdate();
        }
    }

    private void clearModified(String entityType, UUID id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM library_modified WHERE entity_type = ? AND id = ?")) {
            ps.setString(1, entityType);
            ps.setString(2, id.toString());
            ps.executeUpdate();
        }
    }

    private void deleteRow(String table, UUID id) throws SQLException {
        // Deleting an id that is not present does nothing, so delete methods never report a
        // missing entity.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        }
    }
}
