/*
 * Writes each part of a project into SQL tables and rebuilds the parts from those tables. On save,
 * each wrapper chain is peeled away: part modifiers down to the base part, and dogbone modifiers
 * down to the raw path. Each layer becomes a row numbered innermost-first, stored beside rows for
 * the raw geometry, attributes, corner markers and group tree. On load the tables are read back by
 * sort_order, the raw objects are rebuilt first, and the stored layers are wrapped around them in
 * ascending order so the nesting matches what was saved. Every UUID is bound and read through the
 * shared interner, and an unknown part modifier type stops the save or load with an exception.
 */
package ca.lanrazo.cam.persistence.project;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.FlipPart;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Pivot;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.TransformPart;
import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.CutSide;
import ca.lanrazo.cam.geometry.dogbone.DogboneStyle;
import ca.lanrazo.cam.persistence.UuidInterner;
import ca.lanrazo.cam.project.Project;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the {@code part} aggregate: parts, their {@link PartModifier} wrapper
 * chains, and the path layer (a part's source paths, each path's dogbone
 * modifier chain), plus part-level path groups.
 *
 * <p>Parts are re-created on load as a fresh {@link BasePart} root (source
 * paths) with the persisted modifier wrappers re-applied, paths as
 * {@link BasePath} roots with their dogbone modifiers re-applied.
 */
final class PartMapper {

    /**
     * Used only to warn when a path_group row has a null id during load.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PartMapper.class);

    /**
     * Binds and reads every UUID parameter and column for both save and load methods, so ids are
     * written and parsed through one place.
     */
    private final UuidInterner uuids;

    PartMapper(UuidInterner uuids) {
        this.uuids = uuids;
    }

    // --- save ------------------------------------------------------------

    void saveAll(Connection conn, Project project) throws SQLException {
        // Parts are numbered 0, 1, 2, ... in the project's list order; loadAll sorts on this
        // column, with id breaking ties, so parts come back in the same order.
        int partOrder = 0;
        for (Part part : project.getParts()) {
            savePart(conn, part, partOrder++);
        }
    }

    /**
     * Write order is the part row, then its modifier rows, then one path row per source path of
     * the base part, then its group tree. INSERT OR REPLACE replaces any row that conflicts on a
     * unique key, so saving the same part again overwrites its row instead of failing.
     */
    private void savePart(Connection conn, Part part, int sortOrder) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO part (id, name, sort_order) VALUES (?, ?, ?)")) {
            uuids.setUuid(ps, 1, part.getId());
            ps.setString(2, part.getName());
            ps.setInt(3, sortOrder);
            ps.executeUpdate();
        }
        // Source paths and groups must be read from the unwrapped base, since the wrappers are
        // stored separately and loadAll rebuilds them on top of a BasePart holding exactly these
        // paths.
        Part base = savePartModifiers(conn, part);
        int pathOrder = 0;
        for (Path path : base.getSourcePaths()) {
            // savePath strips the path's dogbone wrappers and stores them as
            // path_modifier rows next to the raw path.
            savePath(conn, part.getId(), path, pathOrder++);
        }
        // Part-level grouping of those paths, read off the base part.
        savePathGroups(conn, part.getId(), base.getPathGroups(), null);
    }

    /**
     * Walks the tree depth-first: each group row is written before its children, and the recursion
     * passes the group's id as parentId so the children point at it. Sort order restarts at 0 in
     * each sibling list. For example, top-level groups A and B get 0 and 1, and A's two children
     * also get 0 and 1.
     */
    private void savePathGroups(Connection conn, UUID partId, List<PathGroup> groups,
                                @Nullable UUID parentId) throws SQLException {
        int order = 0;
        for (PathGroup group : groups) {
            savePathGroup(conn, partId, group, parentId, order++);
            savePathGroups(conn, partId, group.getChildren(), group.getId());
        }
    }

    /**
     * Persists the part's modifier wrapper chain and returns the base part
     * underneath. The chain is walked outermost-first, so the outermost
     * wrapper gets the highest {@code sort_order}; {@link #loadAll} re-applies in
     * ascending order to reproduce the same nesting. Disabled wrappers are kept
     * and re-applied disabled.
     */
    private Part savePartModifiers(Connection conn, Part part) throws SQLException {
        List<PartModifier> layers = new ArrayList<>();
        Part cur = part;
        // The loop stops at the first object that is not a PartModifier; that object is the base
        // part returned below. A part with no wrappers writes no modifier rows and is returned as
        // is.
        while (cur instanceof PartModifier pm) {
            layers.add(pm);
            cur = pm.getBase();
        }
        // Example: for Flip(Transform(base)) the walk gives layers [Flip, Transform]. At i = 0
        // Transform is saved with sort_order 0, and at i = 1 Flip is saved with sort_order 1.
        // Loading therefore wraps base in Transform first and then in Flip.
        for (int i = 0; i < layers.size(); i++) {
            savePartModifier(conn, part.getId(), layers.get(layers.size() - 1 - i), i);
        }
        return cur;
    }

    private void savePartModifier(Connection conn, UUID partId, PartModifier modifier, int sortOrder)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT OR REPLACE INTO part_modifier
                  (part_id, sort_order, type, name, enabled, translate_x, translate_y, scale, rotation,
                   pivot_kind, pivot_x, pivot_y, flip_axis, translate_z)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            uuids.setUuid(ps, 1, partId);
            ps.setInt(2, sortOrder);
            ps.setString(3, modifier.getType());
            ps.setString(4, modifier.getLabel());
            ps.setInt(5, modifier.isEnabled() ? 1 : 0);
            // All parameter columns optional; only the ones meaningful for this
            // modifier's type (and then only their pivot/axis when there) are set.
            for (int col = 6; col <= 14; col++) {
                // Columns 10 (pivot_kind) and 13 (flip_axis) are nulled as text and the rest as
                // numbers, so any column the type does not set below is stored as NULL instead of
                // left unbound.
                ps.setNull(col, col == 10 || col == 13 ? Types.VARCHAR : Types.REAL);
            }
            // A transform sets its four 2D parameters, translate_z in the last column, and its
            // pivot; flip_axis stays NULL.
            if (modifier instanceof TransformPart t) {
                ps.setDouble(6, t.getTranslateX());
                ps.setDouble(7, t.getTranslateY());
                ps.setDouble(8, t.getScale());
                ps.setDouble(9, t.getRotation());
                ps.setDouble(14, t.getTranslateZ());
                savePivot(ps, t.getPivot());
            } else if (modifier instanceof FlipPart flip) {
                // The axis is stored by its enum constant name, which readPartModifier turns back
                // into an axis with valueOf, so a stored name that matches no constant fails to
                // load.
                ps.setString(13, flip.getAxis().name());
                savePivot(ps, flip.getPivot());
            } else {
                // Fail closed: an unanticipated modifier would otherwise persist
                // with all its parameters NULL.
                throw new IllegalStateException(
                        "Unknown part modifier type: " + modifier.getClass().getName());
            }
            ps.executeUpdate();
        }
    }

    /** Binds pivot_kind (+ pivot_x/pivot_y for a custom pivot); center leaves nulls. */
    private static void savePivot(PreparedStatement ps, Pivot pivot) throws SQLException {
        // Columns 10 to 12 are pivot_kind, pivot_x and pivot_y. A custom pivot stores the text
        // CUSTOM with both coordinates, and an anchored pivot stores its anchor's constant name
        // with the coordinates left NULL. Any other pivot relies on the caller having already
        // nulled all three, and readPivot reads that NULL as center.
        if (pivot instanceof Pivot.Custom custom) {
            ps.setString(10, "CUSTOM");
            ps.setDouble(11, custom.x());
            ps.setDouble(12, custom.y());
        } else if (pivot instanceof Pivot.Anchored anchored) {
            ps.setString(10, anchored.anchor().name());
        }
        // center: pivot_kind = NULL, nothing else
    }

    private void savePathGroup(Connection conn, UUID partId, PathGroup group,
                               @Nullable UUID parentId, int sortOrder) throws SQLException {
        // The row carries the owning part and the parent (null for a top-level group), so
        // loadPathGroups can rebuild the tree from flat rows.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO path_group (id, part_id, parent_id, name, sort_order) "
                        + "VALUES (?, ?, ?, ?, ?)")) {
            uuids.setUuid(ps, 1, group.getId());
            uuids.setUuid(ps, 2, partId);
            uuids.setUuid(ps, 3, parentId);
            ps.setString(4, group.getName());
            ps.setInt(5, sortOrder);
            ps.executeUpdate();
        }
        // Members are path ids, not paths. Their list position becomes sort_order so
        // loadPathGroupMembers restores the same order, and a fresh statement is prepared for each
        // member.
        List<UUID> members = group.getPathIds();
        for (int i = 0; i < members.size(); i++) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO path_group_member (group_id, path_id, sort_order) VALUES (?, ?, ?)")) {
                uuids.setUuid(ps, 1, group.getId());
                uuids.setUuid(ps, 2, members.get(i));
                ps.setInt(3, i);
                ps.executeUpdate();
            }
        }
    }

    private void savePath(Connection conn, UUID partId, Path path, int sortOrder) throws SQLException {
        Path raw = path;
        List<AbstractDogboneModifier> chain = new ArrayList<>();
        // The path passed in may be wrapped in dogbone modifiers; unwrapping reaches the innermost
        // path, whose id, geometry and attributes are what get stored.
        while (raw instanceof AbstractDogboneModifier dm) {
            chain.add(dm);
            raw = dm.getBase();
        }
        Collections.reverse(chain); // outermost-first walk → oldest-first order
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        INSERT OR REPLACE INTO path (id, part_id, name, closed, sort_order)
                        VALUES (?, ?, ?, ?, ?)
                        """)) {
            // The path row and every child row use the raw path's id; the wrappers have no rows of
            // their own beyond path_modifier, which is keyed by that same id.
            uuids.setUuid(ps, 1, raw.getId());
            uuids.setUuid(ps, 2, partId);
            ps.setString(3, raw.getName());
            ps.setInt(4, raw.isClosed() ? 1 : 0);
            ps.setInt(5, sortOrder);
            ps.executeUpdate();
        }
        // A segment's list index becomes its sort_order, which loadPathSegments reads back in
        // order.
        List<PathSegment> segments = raw.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            savePathSegment(conn, raw.getId(), segments.get(i), i);
        }
        savePathAttributes(conn, raw.getId(), raw.getAttributes());
        // Example: D2(D1(raw)) walks as [D2, D1] and is reversed to [D1, D2]. D1 then gets
        // sort_order 0 and is the first wrapper applyPathModifier puts back around the base path.
        for (int i = 0; i < chain.size(); i++) {
            savePathModifier(conn, raw.getId(), chain.get(i), i);
        }
    }

    /**
     * Writes one path_modifier row keyed by path id and sortOrder, then one path_modifier_corner
     * row per marker keyed by the same pair plus the marker's index. applyPathModifier passes the
     * stored sort_order back to loadCornerMarkers to find these rows.
     */
    private void savePathModifier(Connection conn, UUID pathId, AbstractDogboneModifier dogbone, int sortOrder)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO path_modifier (path_id, sort_order, style, diameter, cut_side, fillet_ratio) "
                        + "VALUES (?, ?, ?, ?, ?, ?)")) {
            uuids.setUuid(ps, 1, pathId);
            ps.setInt(2, sortOrder);
            // The style is whatever DogboneStyle.of reports for this instance, stored by constant
            // name; on load DogboneStyle.valueOf and style.create rebuild a modifier of that
            // style.
            ps.setString(3, DogboneStyle.of(dogbone).name());
            ps.setDouble(4, dogbone.getDiameter());
            ps.setString(5, dogbone.getCutSide().name());
            ps.setDouble(6, dogbone.getFilletRatio());
            ps.executeUpdate();
        }
        // Markers keep their z coordinate, unlike path segments, which store only x and y.
        List<Point3D> markers = dogbone.getCornerMarkers();
        for (int i = 0; i < markers.size(); i++) {
            Point3D marker = markers.get(i);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO path_modifier_corner (path_id, modifier_order, sort_order, x, y, z) "
                            + "VALUES (?, ?, ?, ?, ?, ?)")) {
                uuids.setUuid(ps, 1, pathId);
                ps.setInt(2, sortOrder);
                ps.setInt(3, i);
                ps.setDouble(4, marker.x());
                ps.setDouble(5, marker.y());
                ps.setDouble(6, marker.z());
                ps.executeUpdate();
            }
        }
    }

    private void savePathAttributes(Connection conn, UUID pathId, Map<String, String> attributes)
            throws SQLException {
        // A null or empty map writes no rows; on load such a path gets an empty map back.
        if (attributes == null || attributes.isEmpty()) return;
        // One statement is reused for every entry, and all four parameters are rebound on each
        // pass before executeUpdate.
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        INSERT OR REPLACE INTO path_attribute (path_id, key, value, sort_order)
                        VALUES (?, ?, ?, ?)
                        """)) {
            int order = 0;
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                uuids.setUuid(ps, 1, pathId);
                ps.setString(2, e.getKey());
                ps.setString(3, e.getValue());
                // sort_order follows the map's iteration order, which loadPathAttributes restores
                // by reading rows in that order into a LinkedHashMap.
                ps.setInt(4, order++);
                ps.executeUpdate();
            }
        }
    }

    private void savePathSegment(Connection conn, UUID pathId, PathSegment segment, int sortOrder) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        INSERT OR REPLACE INTO path_segment
                        (path_id, sort_order, type, start_x, start_y, end_x, end_y, center_x, center_y)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
            uuids.setUuid(ps, 1, pathId);
            ps.setInt(2, sortOrder);
            ps.setString(3, segmentType(segment));
            // Only x and y of each endpoint are stored, so any z on a segment's points is lost,
            // and loadPathSegments rebuilds two-coordinate points.
            Point3D start = segment.start();
            ps.setDouble(4, start.x());
            ps.setDouble(5, start.y());
            Point3D end = segment.end();
            ps.setDouble(6, end.x());
            ps.setDouble(7, end.y());
            // Only arcs have a center; a line row stores NULL in both center columns.
            if (segment instanceof ArcSegment arc) {
                ps.setDouble(8, arc.getCenter().x());
                ps.setDouble(9, arc.getCenter().y());
            } else {
                ps.setNull(8, Types.REAL);
                ps.setNull(9, Types.REAL);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The type string also records arc direction: a clockwise arc is stored as arc_cw and a
     * counter-clockwise one as arc_ccw. Anything that is not an ArcSegment is stored as line.
     */
    private static String segmentType(PathSegment segment) {
        if (segment instanceof ArcSegment arc) {
            return arc.isClockwise() ? "arc_cw" : "arc_ccw";
        }
        return "line";
    }

    // --- load ------------------------------------------------------------

    void loadAll(Connection conn, Project project) throws SQLException {
        // For each part, the paths and their dogbone chains are loaded first and the BasePart is
        // built from them. Its group tree is attached next, and only then are the part wrappers
        // applied and the result added to the project.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM part ORDER BY sort_order, id");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID partId = uuids.readUuid(rs, "id");
                String name = rs.getString("name");
                SortedSet<Path> paths = loadPaths(conn, partId);
                BasePart basePart = new BasePart(partId, name, paths);
                // Groups go on the BasePart rather than the outermost wrapper, mirroring savePart,
                // which read them from the base.
                loadPathGroups(conn, partId, basePart);
                project.addPart(applyPartModifiers(conn, partId, basePart));
            }
        }
    }

    /** Re-applies the persisted part modifier wrappers (ascending {@code sort_order}). */
    private Part applyPartModifiers(Connection conn, UUID partId, Part base) throws SQLException {
        // Each row wraps the current result, so the row with the highest sort_order becomes the
        // outermost wrapper. With no rows the base part is returned unchanged.
        Part cur = base;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM part_modifier WHERE part_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, partId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    cur = readPartModifier(rs, cur);
                }
            }
        }
        return cur;
    }

    /**
     * Builds one wrapper around base from the current row and ignores the columns that belong to
     * the other type. JDBC getDouble returns 0 for SQL NULL, so a NULL numeric column reads as
     * 0.0. A NULL name falls back to Transform or Flip.
     */
    private static PartModifier readPartModifier(ResultSet rs, Part base) throws SQLException {
        String type = rs.getString("type");
        String name = rs.getString("name");
        PartModifier modifier;
        if ("transform".equals(type)) {
            TransformPart transform = new TransformPart(base,
                    name != null ? name : "Transform",
                    rs.getDouble("translate_x"),
                    rs.getDouble("translate_y"),
                    rs.getDouble("scale"),
                    rs.getDouble("rotation"),
                    readPivot(rs));
            // translate_z is set after construction because the constructor takes only the 2D
            // parameters; a NULL translate_z gives a Z offset of 0.
            transform.setTranslateZ(rs.getDouble("translate_z"));
            modifier = transform;
        } else if ("flip".equals(type)) {
            // FlipPart.Axis.valueOf throws if flip_axis is NULL or names no constant, which aborts
            // the whole load, as the unknown-type case does.
            modifier = new FlipPart(base,
                    name != null ? name : "Flip",
                    FlipPart.Axis.valueOf(rs.getString("flip_axis")),
                    readPivot(rs));
        } else {
            // Fail closed: an unknown/corrupt type must not silently become a
            // default modifier.
            throw new IllegalStateException("Unknown part modifier type: " + type);
        }
        // The enabled flag is restored after construction for both types, so a disabled wrapper is
        // rebuilt in its place in the chain but stays disabled.
        modifier.setEnabled(rs.getInt("enabled") != 0);
        return modifier;
    }

    /** Inverse of {@link #savePivot}; a NULL/absent {@code pivot_kind} is center. */
    private static Pivot readPivot(ResultSet rs) throws SQLException {
        // Both NULL and the literal CENTER mean center, although the save side only ever leaves
        // this column NULL for center. Any other text is taken as an anchor constant name, and
        // Anchor.valueOf throws on a name it does not know.
        String kind = rs.getString("pivot_kind");
        if (kind == null || "CENTER".equals(kind)) {
            return Pivot.center();
        }
        if ("CUSTOM".equals(kind)) {
            return new Pivot.Custom(rs.getDouble("pivot_x"), rs.getDouble("pivot_y"));
        }
        return new Pivot.Anchored(Pivot.Anchor.valueOf(kind));
    }

    private void loadPathGroups(Connection conn, UUID partId, BasePart part) throws SQLException {
        // Read every group node of the part first (parent_id, id map), then
        // attach children to parents and top-level groups to the part — the
        // inverse of savePathGroups' parent → children emission.
        Map<UUID, PathGroup> byId = new LinkedHashMap<>();
        // parentOf and orderedIds grow in step, so index i in both describes the same row; byId is
        // used only for lookups by id.
        List<UUID> parentOf = new ArrayList<>();   // parallel to the group list order
        List<UUID> orderedIds = new ArrayList<>();
        // Rows come sorted by parent_id and then sort_order, so siblings sharing a parent are
        // contiguous and in saved order, which keeps children in order when they are attached
        // below.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM path_group WHERE part_id = ? ORDER BY parent_id, sort_order, id")) {
            uuids.setUuid(ps, 1, partId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID gid = uuids.readUuid(rs, "id");
                    // A NULL-id group gets a fresh random UUID so it stays
                    // distinct from every other group.
                    boolean synthesizedId = gid == null;
                    if (synthesizedId) {
                        gid = UUID.randomUUID();
                        LOG.warn("path_group row for part {} had a null id; assigned {} so the "
                                + "project still opens", partId, gid);
                    }
                    PathGroup group = new PathGroup(gid, rs.getString("name"));
                    if (!synthesizedId) {
                        // A synthesized-id group's members can't be addressed by
                        // the group's (non-persisted) id, so skip member loading.
                        loadPathGroupMembers(conn, gid, group);
                    }
                    byId.put(gid, group);
                    orderedIds.add(gid);
                    // parent_id is read for every row, apart from gid, so a group with a
                    // synthesized id still keeps its link to its own parent.
                    parentOf.add(uuids.readUuid(rs, "parent_id"));
                }
            }
        }
        // Linking runs only after every row has been read, so a child may appear before its parent
        // in the result set. A parent_id that is null, or not found among this part's groups,
        // makes the group top-level.
        for (int i = 0; i < orderedIds.size(); i++) {
            PathGroup group = byId.get(orderedIds.get(i));
            UUID parentId = parentOf.get(i);
            PathGroup parent = parentId == null ? null : byId.get(parentId);
            if (parent == null) {
                part.addPathGroup(group);   // top-level
            } else {
                parent.addChild(group);
            }
        }
    }

    /**
     * Called once per group with a persisted id from the row loop above, each call issuing its own
     * query.
     */
    private void loadPathGroupMembers(Connection conn, UUID groupId, PathGroup group) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path_id FROM path_group_member WHERE group_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID pid = uuids.readUuid(rs, "path_id");
                    if (pid != null) group.addPath(pid);   // skip null member ids
                }
            }
        }
    }

    private SortedSet<Path> loadPaths(Connection conn, UUID partId) throws SQLException {
        // The returned set orders paths by Path's own ordering, not by the query's sort_order, and
        // a path that compares equal to one already added is not kept.
        SortedSet<Path> paths = new TreeSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM path WHERE part_id = ? ORDER BY sort_order, id")) {
            uuids.setUuid(ps, 1, partId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID pathId = uuids.readUuid(rs, "id");
                    String name = rs.getString("name");
                    boolean closed = rs.getInt("closed") != 0;
                    // Each path issues its own segment, attribute and modifier queries, all keyed
                    // by the path id read here.
                    List<PathSegment> segments = loadPathSegments(conn, pathId);
                    Map<String, String> attributes = loadPathAttributes(conn, pathId);
                    BasePath path = new BasePath(pathId, name, segments, closed, attributes);
                    // The set holds the outermost wrapper, so the part sees each path with the
                    // dogbones it had when saved.
                    paths.add(applyPathModifier(conn, pathId, path));
                }
            }
        }
        return paths;
    }

    /**
     * Re-applies the persisted modifier chain to the loaded base path, rebuilding
     * the wrapper nesting in ascending {@code sort_order} so it matches the live
     * chain. {@code sort_order} is carried through so each wrapper can key its own
     * per-corner dogbones.
     */
    private Path applyPathModifier(Connection conn, UUID pathId, BasePath base) throws SQLException {
        // Each row wraps the current result, so sort_order 0 sits directly on the base path and
        // the highest order is outermost. With no rows the base path itself is returned.
        Path result = base;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT sort_order, style, diameter, cut_side, fillet_ratio FROM path_modifier "
                        + "WHERE path_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, pathId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The stored order, not a loop counter, keys the corner lookup, which matches
                    // the modifier_order written by savePathModifier.
                    int order = rs.getInt("sort_order");
                    // DogboneStyle.valueOf and CutSide.valueOf throw on a NULL or unknown name,
                    // which aborts the load.
                    DogboneStyle style = DogboneStyle.valueOf(rs.getString("style"));
                    CutSide cutSide = CutSide.valueOf(rs.getString("cut_side"));
                    AbstractDogboneModifier dogbone =
                            style.create(result, rs.getDouble("diameter"), cutSide);
                    // The fillet ratio and markers are set after create, which takes only the
                    // base, diameter and cut side.
                    dogbone.setFilletRatio(rs.getDouble("fillet_ratio"));
                    dogbone.setCornerMarkers(loadCornerMarkers(conn, pathId, order));
                    result = dogbone;
                }
            }
        }
        return result;
    }

    /** Reads this dogbone's own per-corner placements (keyed by {@code modifierOrder}). */
    private List<Point3D> loadCornerMarkers(Connection conn, UUID pathId, int modifierOrder)
            throws SQLException {
        // An empty list is returned when this modifier has no corner rows.
        List<Point3D> markers = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT x, y, z FROM path_modifier_corner WHERE path_id = ? AND modifier_order = ? "
                        + "ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, pathId);
            ps.setInt(2, modifierOrder);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    markers.add(new Point3D(rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z")));
                }
            }
        }
        return markers;
    }

    private Map<String, String> loadPathAttributes(Connection conn, UUID pathId) throws SQLException {
        // Keys are read in sort_order with the key as tiebreaker, and the LinkedHashMap keeps that
        // order. A repeated key keeps the last value read.
        Map<String, String> result = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT key, value FROM path_attribute WHERE path_id = ? ORDER BY sort_order, key")) {
            uuids.setUuid(ps, 1, pathId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("key"), rs.getString("value"));
                }
            }
        }
        return result;
    }

    private List<PathSegment> loadPathSegments(Connection conn, UUID pathId) throws SQLException {
        List<PathSegment> segments = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM path_segment WHERE path_id = ? ORDER BY sort_order")) {
            uuids.setUuid(ps, 1, pathId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    // Points are built from x and y only, matching what savePathSegment stores.
                    Point3D start = new Point3D(rs.getDouble("start_x"), rs.getDouble("start_y"));
                    Point3D end = new Point3D(rs.getDouble("end_x"), rs.getDouble("end_y"));
                    PathSegment segment;
                    // Both arc types carry a center, and the clockwise flag is true only for
                    // arc_cw, so arc_ccw gives an arc with the flag false. Any other type,
                    // including NULL, becomes a line.
                    if ("arc_cw".equals(type) || "arc_ccw".equals(type)) {
                        Point3D center = new Point3D(rs.getDouble("center_x"), rs.getDouble("center_y"));
                        segment = new ArcSegment(start, end, center, "arc_cw".equals(type));
                    } else {
                        segment = new LineSegment(start, end);
                    }
                    segments.add(segment);
                }
            }
        }
        return segments;
    }
}
