package ca.lanrazo.cam.loader.step;

import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.loader.CoordinateNormalizer;
import ca.lanrazo.cam.loader.PartLoader;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.iso10303.ContourMode;
import ca.lanrazo.step.iso10303.FaceContour;
import ca.lanrazo.step.iso10303.StepContours;
import ca.lanrazo.step.iso10303.StepFile;
import ca.lanrazo.step.iso10303.StepParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Loads a STEP file as a {@link Part} whose paths are the planar contours extracted from the part's
 * faces (see {@link ca.lanrazo.step.iso10303.StepContours}).
 *
 * <p>Coordinates are normalized to the origin unless {@code preservePosition} is set. Each Z level
 * becomes a named {@link PathGroup} ({@code "z=N"}, highest Z first); {@link #loadParts} returns one
 * part per level instead.
 */
public final class STEPPartLoader implements PartLoader {

    /** Per-path {@link ca.lanrazo.cam.geometry.Path#getAttributes() attribute} key carrying the contour role. */
    public static final String ATTR_ROLE = "step:role";
    /** Per-path attribute key carrying the face plane height, Z (Double string). */
    public static final String ATTR_LEVEL_Z = "step:levelZ";
    /** Attribute role value for a face's outer contour. */
    public static final String ROLE_OUTER = "outer";
    /** Attribute role value for a hole contour. */
    public static final String ROLE_HOLE = "hole";

    /** Faces whose Z rounds to the same multiple of this value form one level. */
    private static final double Z_TOLERANCE = 1.0e-6;

    private final ContourMode mode;

    /** Defaults to {@link ContourMode#HORIZONTAL_FLATS_BY_Z}. */
    public STEPPartLoader() {
        this(ContourMode.HORIZONTAL_FLATS_BY_Z);
    }

    public STEPPartLoader(ContourMode mode) {
        // The mode decides which faces the contour extractor returns.
        this.mode = mode;
    }

    @Override
    public Part load(Path filePath) throws IOException {
        return load(filePath, false);
    }

    @Override
    public Part load(Path filePath, boolean preservePosition) throws IOException {
        List<Level> levels = parseLevels(filePath, preservePosition);
        // A sorted set of paths, so the part's path order follows the path ordering rather than
        // level order.
        TreeSet<ca.lanrazo.cam.geometry.Path> all = new TreeSet<>();
        for (Level level : levels) {
            all.addAll(level.paths());
        }
        BasePart part = new BasePart(partName(filePath), all);
        for (Level level : levels) {
            // Groups are added in level order, highest Z first, and refer to paths only by id.
            PathGroup group = new PathGroup(levelName(level.z()));
            for (ca.lanrazo.cam.geometry.Path path : level.paths()) {
                group.addPath(path.getId());
            }
            part.addPathGroup(group);
        }
        return part;
    }

    @Override
    public List<Part> loadParts(Path filePath, boolean preservePosition) throws IOException {
        List<Level> levels = parseLevels(filePath, preservePosition);
        if (levels.isEmpty()) {
            // A single empty part keeps the result non-empty for callers that expect at least one
            // part.
            return List.of(new BasePart(partName(filePath), new TreeSet<>())); // a contour-free file is one empty part
        }
        List<Part> parts = new ArrayList<>();
        String base = partName(filePath);
        for (Level level : levels) {
            // Each level part is named from the file stem plus its level, e.g. "bracket-z=5.0".
            parts.add(new BasePart(base + "-" + levelName(level.z()), new TreeSet<>(level.paths())));
        }
        return parts;
    }

    /**
     * Parses the file and groups its contour paths by their face's Z level, highest first.
     *
     * <p>I/O failures propagate unchanged; any runtime failure while parsing or extracting is rethrown
     * as an {@link IOException}.
     */
    private List<Level> parseLevels(Path filePath, boolean preservePosition) throws IOException {
        try {
            String text = Files.readString(filePath, StandardCharsets.UTF_8);
            StepFile file = StepParser.parse(text);
            List<FaceContour> contours = StepContours.extract(file, mode);

            // Lift every contour to world coordinates, tagging its role + level, and record each
            // path's face Z so the grouping below needs no string round-trip.
            List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
            // Keyed by path id so Z survives normalization, which may rebuild paths but is relied
            // on to keep their ids.
            Map<UUID, Double> zByPath = new LinkedHashMap<>();
            for (FaceContour contour : contours) {
                appendContourPaths(contour, paths, zByPath);
            }
            // Normalizing moves only X and Y; the recorded Z values still reflect the original
            // face heights.
            if (!preservePosition) {
                paths = CoordinateNormalizer.normalizeToOrigin(paths); // [0,0] by default
            }

            return groupByLevel(paths, zByPath);
        } catch (IOException e) {
            // Rethrown before the runtime catch so read failures are not re-wrapped with a parse
            // message.
            throw e; // propagate unchanged
        } catch (RuntimeException e) {
            // Any other failure is reported as a load error for this file.
            throw new IOException("Failed to parse STEP file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        }
    }

    /** Lifts a contour's outer + holes to world coordinates (outer first, then holes) and records each path's face Z. */
    private static void appendContourPaths(FaceContour contour, List<ca.lanrazo.cam.geometry.Path> sink,
                                           Map<UUID, Double> zByPath) {
        addPath(contour.outer(), contour, ROLE_OUTER, sink, zByPath);
        for (Polygon hole : contour.holes()) {
            addPath(hole, contour, ROLE_HOLE, sink, zByPath);
        }
    }

    private static void addPath(Polygon polygon, FaceContour contour, String role,
                                List<ca.lanrazo.cam.geometry.Path> sink, Map<UUID, Double> zByPath) {
        // Every path of a contour shares this Z; the level attribute and the grouping both use it.
        double z = contour.origin().z(); // face plane height taken from its origin
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(ATTR_ROLE, role);
        attributes.put(ATTR_LEVEL_Z, Double.toString(z));
        ca.lanrazo.cam.geometry.Path path = FaceContourConverter.toWorldPath(polygon, contour, role, attributes);
        // Degenerate polygons are dropped with no Z recorded, so they never create an empty level.
        if (path != null) {
            sink.add(path);
            zByPath.put(path.getId(), z);
        }
    }

    /** Buckets paths by Z level (top first). Keys are {@code round(z / Z_TOLERANCE)} so nearby planes merge. */
    private static List<Level> groupByLevel(List<ca.lanrazo.cam.geometry.Path> paths, Map<UUID, Double> zByPath) {
        // Reverse key order puts the highest Z level first.
        TreeMap<Long, List<ca.lanrazo.cam.geometry.Path>> buckets = new TreeMap<>(Comparator.reverseOrder());
        Map<Long, Double> zOfBucket = new LinkedHashMap<>();
        for (ca.lanrazo.cam.geometry.Path path : paths) {
            // A path missing from the map falls back to Z = 0 and joins the zero level.
            double z = zByPath.getOrDefault(path.getId(), 0.0);
            // e.g. Z 5.0000004 and 4.9999996 both round to key 5000000 and merge into one level.
            long key = Math.round(z / Z_TOLERANCE);
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(path);
            // The level reports the Z of its first path, not an average of the merged planes.
            zOfBucket.putIfAbsent(key, z); // first-seen face Z for this level
        }

        List<Level> levels = new ArrayList<>();
        for (Map.Entry<Long, List<ca.lanrazo.cam.geometry.Path>> entry : buckets.entrySet()) {
            levels.add(new Level(zOfBucket.get(entry.getKey()), entry.getValue()));
        }
        return levels;
    }

    private static String levelName(double z) {
        return "z=" + z;
    }

    /** The part name from the file stem (extension dropped); never {@code null}. */
    private static String partName(Path filePath) {
        Path fileNamePath = filePath.getFileName();
        String fileName = fileNamePath != null ? fileNamePath.toString() : filePath.toString();
        // Only the last extension is dropped, e.g. "part.v2.step" gives "part.v2"; a leading-dot
        // name gives an empty string.
        return fileName.contains(".")
                ? fileName.substring(0, fileName.lastIndexOf('.'))
                : fileName;
    }

    private record Level(double z, List<ca.lanrazo.cam.geometry.Path> paths) {
    }
}
