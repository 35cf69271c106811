package ca.lanrazo.cam.loader.excellon;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.PartLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Loads an Excellon drill file into a {@link Part} whose paths represent the
 * drill operations: each hole is a full circle path of the matching tool
 * diameter and each routed slot an open path of line segments. The tool table
 * from the {@code T<n>C<dia>} definitions supplies the diameters.
 *
 * <p>Supported: {@code M48} ... {@code %}/{@code M95} header, {@code METRIC}/{@code INCH}
 * with {@code LZ}/{@code TZ} and digit-format fields, {@code M71}/{@code M72}, tool
 * definitions and selections, routed slots ({@code G85} and {@code M15}/{@code M16}/{@code M17}),
 * {@code G00} travel moves, comments and {@code M30}/{@code M00} program end. Decimal
 * coordinates are used as-is; integers are padded according to the zero-suppression
 * mode and digit format.
 */
public class ExcellonLoader implements PartLoader {
    private static final double INCH_TO_MM = 25.4;
    /** Coordinate sanity cap; catches corrupt values. */
    private static final double MAX_COORDINATE_MM = 100_000;

    /** Tool definition, e.g. {@code T01C0.8000F200S24BZ}. Group 1 is the tool number, group 2 the diameter. */
    private static final Pattern TOOL_DEF =
            Pattern.compile("^T(\\d+)(?:.*?C(\\d*\\.?\\d+))(?:.*)?$");
    /** Tool selection, e.g. {@code T01} or {@code T1}; group 1 is the tool number. */
    private static final Pattern TOOL_SELECT =
            Pattern.compile("^T(\\d+)\\s*$");
    /** X/Y coordinates within a line; optional signs and decimal point are handled by parseExcellonNumber. */
    private static final Pattern COORD =
            Pattern.compile("X([+-]?\\d*\\.?\\d+)|Y([+-]?\\d*\\.?\\d+)");

    /**
     * Keys are "T" plus the tool number with leading zeros dropped, so "T01" and "T1" name the
     * same tool.
     */
    private final Map<String, Double> toolDiameters = new LinkedHashMap<>();
    private boolean metric = true;
    private boolean leadingZeroSuppression = true;
    private int intDigits = 3;
    private int decDigits = 3;
    private boolean inHeader = false;

    /**
     * Parsing state is kept in fields and reset at the start of each load(), so every file
     * starts from the default units, an empty tool table and the origin.
     */
    private String currentTool = null;
    private double lastX = 0;
    private double lastY = 0;
    private boolean penDown = false;
    private final List<Point3D> currentSlot = new ArrayList<>();

    @Override
    public Part load(Path filePath) throws IOException {
        List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
        int holeIndex = 0;
        toolDiameters.clear();
        metric = true;
        leadingZeroSuppression = true;
        intDigits = 3;
        decDigits = 3;
        inHeader = false;
        currentTool = null;
        lastX = 0;
        lastY = 0;
        penDown = false;
        currentSlot.clear();

        try {
            for (String raw : Files.readAllLines(filePath, StandardCharsets.UTF_8)) {
                String line = ExcellonFormat.stripComment(raw).trim();
                if (line.isEmpty()) continue;
                // Parsing stops at the first M30 or M00 line; anything after it is never read.
                if (line.equals("M30") || line.equals("M00")) break; // end of program
                holeIndex = handleLine(line, paths, holeIndex);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid numeric value in Excellon file '"
                    + filePath.getFileName() + "': " + e.getMessage(), e);
        }

        String name = ExcellonFormat.baseName(filePath);
        // Paths are ordered by the TreeSet's natural ordering, which also drops any path that
        // compares equal to one already added.
        TreeSet<ca.lanrazo.cam.geometry.Path> sorted = new TreeSet<>(paths);
        return new BasePart(name, sorted);
    }

    /**
     * Each line is tried as a header marker, then units/format, then a tool line, and only if none
     * consumes it as motion; a line such as "M71" therefore never reaches coordinate parsing.
     */
    private int handleLine(String line, List<ca.lanrazo.cam.geometry.Path> paths, int holeIndex) {
        return !handleHeaderMarker(line)
                && !parseUnitsAndFormat(line)
                && !handleToolLine(line)
                ? handleMotion(line, paths, holeIndex)
                : holeIndex;
    }

    /**
     * Handles {@code M48}/{@code %}/{@code M95} header control markers. Returns
     * {@code true} when the line was consumed.
     */
    private boolean handleHeaderMarker(String line) {
        if (line.equals("M48")) {
            inHeader = true;
            return true;
        }
        if (line.equals("%") || line.equals("M95")) {
            inHeader = false; // header end
            return true;
        }
        return false;
    }

    /**
     * Handles a {@code T<n>C<dia>} tool definition or a {@code T<n>} tool
     * selection. Returns {@code true} when the line was consumed.
     */
    private boolean handleToolLine(String line) {
        Matcher def = TOOL_DEF.matcher(line);
        if (def.matches()) {
            double dia = Double.parseDouble(def.group(2));
            toolDiameters.put("T" + Integer.parseInt(def.group(1)), toMm(dia));
            return true;
        }
        Matcher sel = TOOL_SELECT.matcher(line);
        if (sel.matches()) {
            // Selecting a tool that was never defined is allowed; holes and slots for it are
            // dropped later.
            currentTool = "T" + Integer.parseInt(sel.group(1));
            return true;
        }
        return false;
    }

    /**
     * Handles routed-slot (G85), pen up/down, and plain coordinate operations.
     * Dispatches to {@link #handleCoordinate} for the default drill hit.
     */
    private int handleMotion(String line, List<ca.lanrazo.cam.geometry.Path> paths, int holeIndex) {
        if (line.equalsIgnoreCase("M15")) {
            penDown = true;
            currentSlot.clear();
            // The slot's first point is the position reached before M15, so a slot needs at least
            // one coordinate line after M15 to gain a second point.
            currentSlot.add(new Point3D(lastX, lastY, 0)); // slot starts at current position
            return holeIndex;
        }
        if (line.equalsIgnoreCase("M16") || line.equalsIgnoreCase("M17")) {
            penDown = false;
            // With no tool selected, an unknown tool or fewer than two distinct points, makeSlot
            // returns null and the slot is dropped without consuming a hole index.
            ca.lanrazo.cam.geometry.Path slot = makeSlot(currentSlot, currentTool, holeIndex);
            currentSlot.clear();
            return addPath(paths, slot, holeIndex);
        }
        // Routed slot: "G85" separates the start coordinates from the end coordinates
        int g85 = line.toUpperCase().indexOf("G85");
        if (g85 >= 0) {
            parseCoordinate(line.substring(0, g85));
            double sx = lastX;
            double sy = lastY;
            parseCoordinate(line.substring(g85 + 3));
            List<Point3D> pts = List.of(
                    new Point3D(sx, sy, 0),
                    new Point3D(lastX, lastY, 0));
            return addPath(paths, makeSlot(pts, currentTool, holeIndex), holeIndex);
        }
        if (line.toUpperCase().startsWith("G00")) {
            parseCoordinate(line); // G00 rapid move: coordinates are travel, not drill hits
            return holeIndex;
        }
        return handleCoordinate(line, paths, holeIndex);
    }

    /**
     * Handles a line carrying X/Y coordinates that is not a routing command:
     * extends the routed slot in progress while the pen is down, or records a
     * drill hit at the new position.
     */
    private int handleCoordinate(String line, List<ca.lanrazo.cam.geometry.Path> paths, int holeIndex) {
        // Coordinates inside the M48 header are ignored and do not move the current position.
        if (inHeader || (line.indexOf('X') < 0 && line.indexOf('Y') < 0)) {
            return holeIndex;
        }
        if (!parseCoordinate(line)) return holeIndex;
        if (penDown) {
            // While the pen is down, each coordinate extends the open slot
            currentSlot.add(new Point3D(lastX, lastY, 0));
            return holeIndex;
        }
        // Each recorded hole or slot takes the next index, which keeps path names unique even for
        // repeated positions and diameters.
        return addPath(paths, makeHole(currentTool, lastX, lastY, holeIndex), holeIndex);
    }

    /** Appends {@code path} when present and returns the next hole index. */
    private static int addPath(List<ca.lanrazo.cam.geometry.Path> paths,
            @Nullable ca.lanrazo.cam.geometry.Path path, int holeIndex) {
        if (path == null) return holeIndex;
        paths.add(path);
        return holeIndex + 1;
    }

    /** Parses unit mode (M71/M72) and METRIC/INCH format specs. */
    private boolean parseUnitsAndFormat(String line) {
        String upper = line.toUpperCase();
        if (upper.equals("M71")) { metric = true; return true; }
        if (upper.equals("M72")) { metric = false; return true; }
        if (upper.startsWith("METRIC") || upper.startsWith("INCH")) {
            metric = upper.startsWith("METRIC");
            // Default inch format when the spec carries no explicit "0.0"-style field
            if (!metric) { intDigits = 2; decDigits = 4; }
            for (String part : upper.split(",")) {
                part = part.trim();
                if (part.equals("LZ")) leadingZeroSuppression = false;      // leading zeros kept
                else if (part.equals("TZ")) leadingZeroSuppression = true; // trailing zeros kept, leading suppressed
                else if (part.matches("0*\\.0*")) { // e.g. "000.000" or "0.00"
                    int dot = part.indexOf('.');
                    intDigits = dot;
                    decDigits = part.length() - dot - 1;
                }
            }
            return true;
        }
        return false;
    }

    /** Parses X/Y from the line into {@link #lastX}/{@link #lastY} (mm). Returns true if any were present. */
    private boolean parseCoordinate(String line) {
        boolean found = false;
        Matcher m = COORD.matcher(line);
        while (m.find()) {
            if (m.group(1) != null) { lastX = toMm(parseExcellonNumber(m.group(1))); found = true; }
            else if (m.group(2) != null) { lastY = toMm(parseExcellonNumber(m.group(2))); found = true; }
        }
        return found;
    }

    /**
     * Integer coordinates are padded to intDigits+decDigits and split after intDigits; with
     * leading zeros suppressed and 3.3 format, "1234" pads to "001234" and reads 1.234, while with
     * LZ it pads right to "123400" and reads 123.4.
     */
    private double parseExcellonNumber(String s) {
        // A coordinate with a decimal point is taken literally and ignores the digit format.
        if (s.indexOf('.') >= 0) return Double.parseDouble(s);
        boolean neg = s.startsWith("-");
        boolean pos = s.startsWith("+");
        String digits = (neg || pos) ? s.substring(1) : s;
        String padded = leadingZeroSuppression
                ? ExcellonFormat.padLeft(digits, intDigits + decDigits)
                : ExcellonFormat.padRight(digits, intDigits + decDigits);
        // The padding helpers are assumed to yield at least intDigits+decDigits characters; a
        // shorter result makes substring throw rather than give NumberFormatException.
        String intPart = padded.substring(0, intDigits);
        String decPart = padded.substring(intDigits);
        double val = Double.parseDouble(intPart + "." + decPart);
        return neg ? -val : val;
    }

    /**
     * Tool diameters and coordinates both pass through here, so each is converted under the unit
     * mode in force when its line is read, and an M72 after a tool definition does not rescale
     * that tool.
     */
    private double toMm(double value) {
        double mm = metric ? value : value * INCH_TO_MM;
        // Throwing NumberFormatException lets load() report range failures the same way as
        // unparsable numbers, as an IOException naming the file.
        if (!Double.isFinite(mm) || Math.abs(mm) > MAX_COORDINATE_MM) {
            throw new NumberFormatException("coordinate out of range: " + value);
        }
        return mm;
    }

    /**
     * Builds a full circle path for a drilled hole: two opposing arcs around
     * the given center, so start == end and the path is closed.
     */
    @Nullable
    private ca.lanrazo.cam.geometry.Path makeHole(String tool, double cx, double cy, int index) {
        if (tool == null) return null;
        Double dia = toolDiameters.get(tool);
        if (dia == null || dia <= 0) return null;
        double r = dia / 2.0;
        Point3D center = new Point3D(cx, cy, 0);
        Point3D east = new Point3D(cx + r, cy, 0);
        Point3D west = new Point3D(cx - r, cy, 0);
        // Two half arcs east to west and back make a closed circle starting and ending at the east
        // point.
        List<PathSegment> segments = List.of(
                new ArcSegment(east, west, center, false),
                new ArcSegment(west, east, center, false));
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("role", "drill");
        attrs.put("diameter", ExcellonFormat.formatDiameter(dia));
        attrs.put("tool", tool);
        return new BasePath("drill-" + ExcellonFormat.formatDiameter(dia) + "mm-" + index,
                segments, true, attrs);
    }

    /**
     * Builds an open routed-slot path as line segments through the recorded
     * points, skipping zero-length steps.
     */
    @Nullable
    private ca.lanrazo.cam.geometry.Path makeSlot(List<Point3D> pts, String tool, int index) {
        if (tool == null || pts.size() < 2) return null;
        Double dia = toolDiameters.get(tool);
        if (dia == null || dia <= 0) return null;
        List<PathSegment> segments = new ArrayList<>();
        for (int k = 0; k + 1 < pts.size(); k++) {
            // Steps shorter than 1e-9 mm are skipped; if every step is that short the slot yields
            // no path.
            if (pts.get(k).distance(pts.get(k + 1)) > 1e-9) {
                segments.add(new LineSegment(pts.get(k), pts.get(k + 1)));
            }
        }
        if (segments.isEmpty()) return null;
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("role", "slot");
        attrs.put("diameter", ExcellonFormat.formatDiameter(dia));
        attrs.put("tool", tool);
        return new BasePath("slot-" + ExcellonFormat.formatDiameter(dia) + "mm-" + index,
                segments, false, attrs);
    }
}
