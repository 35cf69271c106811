/*
 * Builds a standalone Project that burns a grid of test squares on a material, for tuning laser
 * settings. engraveGrid varies power down the rows and feed across the columns, with one
 * LaserEngraveOperation per cell. cutGrid instead varies the pass count down the rows at a fixed
 * power, using ON_LINE LaserContourOperations. Both validate their inputs, size the stock to fit
 * the grid, register the laser and a new preset, and add one part holding every square. They then
 * add operations sorted with the lowest power or fewest passes first and the fastest feed first
 * within ties, and return the cells in that run order.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserMode;
import ca.lanrazo.cam.tools.LaserTool;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

public final class MaterialTuningGrid {

    public static final double DEFAULT_CELL_SIZE = 6.0;
    public static final double DEFAULT_CELL_GAP  = 4.0;

    private MaterialTuningGrid() {}

    /**
     * One grid position and its settings; originXY is the square's bottom-left corner at z 0, and
     * engrave cells always have numPasses 1 and zStep 0.
     */
    public record GridCell(int row, int col,
                            double feedRate, int power,
                            int numPasses, double zStep,
                            Point3D originXY) {}

    public record GridResult(Project project, List<GridCell> cells, LaserMode mode) {}

    public static GridResult engraveGrid(Machine machine, LaserTool laser, String materialName,
                                          int rows, int cols,
                                          double feedMin, double feedMax,
                                          int powerMin, int powerMax,
                                          Point3D origin,
                                          double cellSize, double cellGap) {
        validateGrid(rows, cols, feedMin, feedMax, cellSize, cellGap);
        // Power must strictly rise from a non-negative minimum and must not exceed the tool's
        // maximum.
        if (powerMin < 0 || powerMax <= powerMin) {
            throw new IllegalArgumentException("Invalid power bounds: min=" + powerMin + " max=" + powerMax);
        }
        if (powerMax > laser.getMaxPower()) {
            throw new IllegalArgumentException(
                "powerMax " + powerMax + " exceeds tool maxPower " + laser.getMaxPower());
        }

        Project project = newProject(machine, laser, materialName, "Engrave tune",
            origin, rows, cols, cellSize, cellGap);
        var preset = registerPreset(project, laser, materialName, LaserMode.ENGRAVE);
        List<GridCell> cells = new ArrayList<>(rows * cols);
        // Squares are collected in a TreeSet, so the part's path order follows Path's natural
        // ordering rather than the loop order.
        SortedSet<Path> allPaths = new TreeSet<>();

        // Cells and squares are indexed by [row][col] so that each sorted cell can find its own
        // square.
        GridCell[][] gridGrid = new GridCell[rows][cols];
        Path[][] gridPaths = new Path[rows][cols];

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Feed falls across the columns from feedMax to feedMin, while power rises down
                // the rows. With 4 columns and feed 400..1000 the feeds are 1000, 800, 600, 400;
                // with 3 rows and power 100..300 the powers are 100, 200, 300.
                double feed  = interpolate(feedMax,  feedMin,  cols, c);
                int    power = (int) Math.round(interpolate(powerMin, powerMax, rows, r));
                Point3D cellOrigin = cellOrigin(origin, r, c, cellSize, cellGap);
                Path square = squarePath("cell_r" + r + "_c" + c, cellOrigin, cellSize);
                allPaths.add(square);
                gridPaths[r][c] = square;
                gridGrid[r][c] = new GridCell(r, c, feed, power, 1, 0.0, cellOrigin);
            }
        }

        project.addPart(new BasePart(materialName + " (engrave tune)", allPaths));

        List<GridCell> sorted = new ArrayList<>(rows * cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                sorted.add(gridGrid[r][c]);
            }
        }
        // Runs the lowest power first and, within one power, the fastest feed first; cells is
        // returned in this run order, not row by row.
        sorted.sort((a, b) -> {
            int byPower = Integer.compare(a.power(), b.power());
            if (byPower != 0) return byPower;
            return Double.compare(b.feedRate(), a.feedRate());
        });

        for (GridCell cell : sorted) {
            LaserEngraveOperation op = new LaserEngraveOperation(
                "Engrave r" + cell.row() + " c" + cell.col(),
                gridPaths[cell.row()][cell.col()],
                List.of());
            // Each operation is tied to the shared preset and project, which is what
            // LaserValidation.appendWiring looks up.
            op.setToolPresetId(preset.getId());
            op.setProject(project);
            op.setHFeedRate(cell.feedRate());
            op.setPower(cell.power());
            project.addOperation(op);
            cells.add(cell);
        }
        return new GridResult(project, cells, LaserMode.ENGRAVE);
    }

    public static GridResult cutGrid(Machine machine, LaserTool laser, String materialName,
                                      double materialThickness,
                                      int rows, int cols,
                                      double feedMin, double feedMax,
                                      int passesMin, int passesMax,
                                      int power,
                                      Point3D origin,
                                      double cellSize, double cellGap) {
        validateGrid(rows, cols, feedMin, feedMax, cellSize, cellGap);
        validateCutParams(laser, materialThickness, passesMin, passesMax, power);

        Project project = newProject(machine, laser, materialName, "Cut tune",
            origin, rows, cols, cellSize, cellGap);
        // Raises the stock height to at least materialThickness + 5 mm, since newProject starts it
        // at 5 mm; for example, a thickness of 3 gives max(8, 5) = 8.
        project.setStock(new Point3D(project.getStock().x(), project.getStock().y(),
            Math.max(materialThickness + 5.0, project.getStock().z())));
        var preset = registerPreset(project, laser, materialName, LaserMode.CUT);
        List<GridCell> cells = new ArrayList<>(rows * cols);
        SortedSet<Path> allPaths = new TreeSet<>();

        GridCell[][] gridGrid = new GridCell[rows][cols];
        Path[][] gridPaths = new Path[rows][cols];

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                double feed = interpolate(feedMax, feedMin, cols, c);
                int    passes = (int) Math.round(interpolate(passesMin, passesMax, rows, r));
                // zStep spreads the material thickness over the passes after the first: 3 mm with
                // 4 passes gives 1 mm steps, and a single pass uses 0.
                double zStep = passes > 1 ? materialThickness / (passes - 1) : 0.0;
                Point3D cellOrigin = cellOrigin(origin, r, c, cellSize, cellGap);
                Path square = squarePath("cell_r" + r + "_c" + c, cellOrigin, cellSize);
                allPaths.add(square);
                gridPaths[r][c] = square;
                gridGrid[r][c] = new GridCell(r, c, feed, power, passes, zStep, cellOrigin);
            }
        }

        project.addPart(new BasePart(materialName + " (cut tune)", allPaths));

        List<GridCell> sorted = new ArrayList<>(rows * cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                sorted.add(gridGrid[r][c]);
            }
        }
        // Fewest passes first, then the fastest feed.
        sorted.sort((a, b) -> {
            int byPasses = Integer.compare(a.numPasses(), b.numPasses());
            if (byPasses != 0) return byPasses;
            return Double.compare(b.feedRate(), a.feedRate());
        });

        for (GridCell cell : sorted) {
            LaserContourOperation op = new LaserContourOperation(
                "Cut r" + cell.row() + " c" + cell.col(),
                gridPaths[cell.row()][cell.col()],
                List.of());
            op.setToolPresetId(preset.getId());
            op.setProject(project);
            // ON_LINE follows the square's outline itself rather than an offset to one side.
            op.setSide(ContourSide.ON_LINE);
            op.setHFeedRate(cell.feedRate());
            op.setPower(cell.power());
            op.setNumPasses(cell.numPasses());
            op.setZStep(cell.zStep());
            project.addOperation(op);
            cells.add(cell);
        }
        return new GridResult(project, cells, LaserMode.CUT);
    }


    private static void validateCutParams(LaserTool laser, double materialThickness,
                                           int passesMin, int passesMax, int power) {
        // The pass bounds may be equal, unlike the feed and power bounds, which must strictly
        // rise; power must lie between 1 and the tool's maximum.
        if (passesMin < 1 || passesMax < passesMin) {
            throw new IllegalArgumentException(
                "Invalid pass bounds: min=" + passesMin + " max=" + passesMax);
        }
        if (materialThickness <= 0) {
            throw new IllegalArgumentException(
                "materialThickness must be positive");
        }
        if (power <= 0 || power > laser.getMaxPower()) {
            throw new IllegalArgumentException(
                "power " + power + " out of range [1, " + laser.getMaxPower() + "]");
        }
    }

    private static void validateGrid(int rows, int cols, double feedMin, double feedMax,
                                      double cellSize, double cellGap) {
        // Requiring at least two rows and columns keeps interpolate's divisor, count - 1,
        // non-zero.
        if (rows < 2 || cols < 2) {
            throw new IllegalArgumentException("Grid must be at least 2×2; got " + rows + "×" + cols);
        }
        if (feedMin <= 0 || feedMax <= feedMin) {
            throw new IllegalArgumentException(
                "Invalid feed bounds: min=" + feedMin + " max=" + feedMax);
        }
        if (cellSize <= 0 || cellGap < 0) {
            throw new IllegalArgumentException(
                "Invalid cell geometry: size=" + cellSize + " gap=" + cellGap);
        }
    }


    private static Project newProject(Machine machine, LaserTool laser,
                                       String materialName, String kind,
                                       Point3D origin, int rows, int cols,
                                       double cellSize, double cellGap) {
        // Stock size is the origin offset plus the cells and gaps plus a 10 mm margin: origin x 0
        // with 5 columns of 6 mm and 4 mm gaps gives 0 + 30 + 16 + 10 = 56 mm.
        double totalW = origin.x() + cols * cellSize + (cols - 1) * cellGap + 10.0;
        double totalH = origin.y() + rows * cellSize + (rows - 1) * cellGap + 10.0;
        Project p = new Project(materialName + " — " + kind + " grid", materialName, machine,
            new Point3D(totalW, totalH, 5.0));
        p.setSafeZ(5.0);
        p.tools().add(laser);
        return p;
    }

    private static BaseToolPreset registerPreset(Project project, LaserTool laser,
                                                   String materialName, LaserMode mode) {
        // Each call creates a preset with a random id, named after the material and the mode.
        BaseToolPreset preset = new BaseToolPreset(
            UUID.randomUUID(),
            materialName + " — tuning (" + mode + ")",
            laser, materialName);
        preset.setLaserMode(mode);
        project.presets().add(preset);
        return preset;
    }


    private static Point3D cellOrigin(Point3D gridOrigin, int row, int col,
                                       double cellSize, double cellGap) {
        // Cells step by size plus gap, with row 0 at the grid origin's y and later rows at
        // increasing y.
        double x = gridOrigin.x() + col * (cellSize + cellGap);
        double y = gridOrigin.y() + row * (cellSize + cellGap);
        return new Point3D(x, y, 0.0);
    }

    /**
     * Closed square, counter-clockwise in the XY plane from the bottom-left corner bl, at z 0.
     */
    private static Path squarePath(String name, Point3D bl, double size) {
        Point3D p1 = new Point3D(bl.x(),        bl.y(),        0.0);
        Point3D p2 = new Point3D(bl.x() + size, bl.y(),        0.0);
        Point3D p3 = new Point3D(bl.x() + size, bl.y() + size, 0.0);
        Point3D p4 = new Point3D(bl.x(),        bl.y() + size, 0.0);
        List<PathSegment> segs = List.of(
            new LineSegment(p1, p2),
            new LineSegment(p2, p3),
            new LineSegment(p3, p4),
            new LineSegment(p4, p1));
        return new BasePath(name, segs, true);
    }

    /**
     * Linear blend from a at index 0 to b at index count - 1; a count of 1 returns a, which avoids
     * dividing by zero.
     */
    private static double interpolate(double a, double b, int count, int index) {
        if (count == 1) return a;
        double t = (double) index / (count - 1);
        return a + (b - a) * t;
    }
}
