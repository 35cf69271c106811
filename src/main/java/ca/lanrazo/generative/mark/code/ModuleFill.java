package ca.lanrazo.generative.mark.code;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Turns a {@link ModuleGrid} into plottable areas. It snapshots the grid, groups its dark modules into
 * edge-connected areas, traces each area into an exact rectilinear polygon keeping only the turning
 * corners, and scales those to the requested mark.
 *
 * <p>An area is never allowed to fully enclose a light cell: a dark module that would seal off a light
 * pocket is left out and starts an area of its own, so every traced area is a single boundary loop
 * without holes.
 */
public final class ModuleFill {

    private final int rows;
    private final int cols;
    private final boolean[][] dark;

    private ModuleFill(final ModuleGrid grid) {
        rows = grid.rows();
        cols = grid.cols();
        // A snapshot: the fill works on plain arrays rather than re-querying the grid.
        dark = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                dark[r][c] = grid.dark(r, c);
            }
        }
    }

    /**
     * Render {@code grid} as plottable areas, scaled so module {@code (0, 0)}'s top-left lands on
     * {@code (x, y)} and each module spans {@code module} units; rows run downward (decreasing y).
     * An empty grid yields an empty list.
     */
    public static List<Polygon> render(final double x, final double y, final double module, final ModuleGrid grid) {
        return new ModuleFill(grid).areas(x, y, module);
    }

    private List<Polygon> areas(final double x, final double y, final double module) {
        final boolean[][] assigned = new boolean[rows][cols];
        final List<Polygon> out = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (dark[r][c] && !assigned[r][c]) {
                    // Each unassigned dark module seeds a new area, so modules rejected by one
                    // area's hole check still end up in a later area.
                    out.add(trace(grow(assigned, r, c), x, y, module));
                }
            }
        }
        return out;
    }

    /** Grow one connected dark area from its seed, never closing off a light region. */
    private boolean[][] grow(final boolean[][] assigned, final int seedR, final int seedC) {
        final boolean[][] group = new boolean[rows][cols];
        group[seedR][seedC] = true;
        assigned[seedR][seedC] = true;
        // One module joins per pass and the whole grid is rescanned, so growth order is row-major
        // and cost is roughly cubic in the cell count.
        while (absorbNext(assigned, group)) {
            // absorb modules until no further dark one can join without enclosing a light region
        }
        return group;
    }

    /** Absorb one unassigned dark module adjacent to the area, if it doesn't seal a hole. */
    private boolean absorbNext(final boolean[][] assigned, final boolean[][] group) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (dark[r][c] && !assigned[r][c] && touches(group, r, c)) {
                    group[r][c] = true;  // tentatively
                    // Checking after every single addition keeps the invariant that the area never
                    // surrounds a non-area cell, so each trace is one loop.
                    if (!enclosesLight(group)) {
                        assigned[r][c] = true;
                        return true;
                    }
                    group[r][c] = false;  // it would seal a light region off — leave it for another area
                }
            }
        }
        return false;
    }

    /** Whether any cardinal neighbour of {@code (r, c)} belongs to the area (out of bounds is not). */
    private boolean touches(final boolean[][] group, final int r, final int c) {
        return member(group, r - 1, c) || member(group, r + 1, c)
                || member(group, r, c - 1) || member(group, r, c + 1);
    }

    private boolean member(final boolean[][] group, final int r, final int c) {
        return r >= 0 && r < rows && c >= 0 && c < cols && group[r][c];
    }

    /**
     * Whether any cell outside the area is fully enclosed by it — not reachable from outside the grid
     * without crossing the area. Floods the exterior over non-area cells in a border-padded grid, then
     * flags any interior non-area cell still unreached.
     */
    private boolean enclosesLight(final boolean[][] group) {
        final int paddedRows = rows + 2;
        final int paddedCols = cols + 2;
        // One cell of padding on every side guarantees the flood can reach around the whole border
        // from corner 0,0.
        final boolean[][] outside = new boolean[paddedRows][paddedCols];
        final Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {0, 0});
        while (!stack.isEmpty()) {
            final int[] cell = stack.pop();
            final int pr = cell[0];
            final int pc = cell[1];
            // A cell is exterior when it is in range, not yet flood-filled, and not in the area.
            if (pr < 0 || pr >= paddedRows || pc < 0 || pc >= paddedCols
                    || outside[pr][pc] || member(group, pr - 1, pc - 1)) {
                continue;
            }
            outside[pr][pc] = true;
            stack.push(new int[] {pr + 1, pc});
            stack.push(new int[] {pr - 1, pc});
            stack.push(new int[] {pr, pc + 1});
            stack.push(new int[] {pr, pc - 1});
        }
        // Enclosed if any interior non-area cell was never flood-filled (it sits in a sealed pocket).
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells of other areas or light cells count alike, so the area may not wrap around
                // anything at all.
                if (!group[r][c] && !outside[r + 1][c + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Trace one area's boundary into a polygon: mark its boundary edges on the lattice, walk the loop,
     * and keep only the corners where the heading turns. Coordinates are scaled and placed at
     * {@code (x, y)} with rows running downward.
     */
    private Polygon trace(final boolean[][] group, final double x, final double y, final double module) {
        // Lattice points are packed as y*(cols+1)+x, one slot per grid corner; e.g. with 3
        // columns, point (2,1) is 6.
        final int[] next = new int[(rows + 1) * (cols + 1)];
        Arrays.fill(next, -1);
        final int anyStart = markBoundaryEdges(group, next);

        // Walk the closed boundary back to its start.
        final List<Integer> loop = new ArrayList<>();
        int cur = anyStart;
        do {
            loop.add(cur);
            // Because the area has no holes and is edge-connected, following next from any
            // boundary point returns to it.
            cur = next[cur];
        } while (cur != anyStart);

        return new Polygon(corners(loop, x, y, module));
    }

    /** Mark every cell's boundary edges into {@code next}, returning one start point to walk from. */
    private int markBoundaryEdges(final boolean[][] group, final int[] next) {
        int anyStart = -1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (group[r][c]) {
                    final int start = cellBoundaryEdges(group, next, r, c);
                    if (start >= 0) {
                        anyStart = start;
                    }
                }
            }
        }
        return anyStart;
    }

    /** The boundary edges of one cell that face outside the area, oriented clockwise in grid space; a start point, or -1. */
    private int cellBoundaryEdges(final boolean[][] group, final int[] next, final int r, final int c) {
        int start = -1;
        // Each exposed side is stored as a directed edge so the outer boundary runs clockwise in
        // grid space with Y down.
        if (!member(group, r - 1, c)) {
            start = edge(next, c, r, c + 1, r);                       // top    →
        }
        if (!member(group, r, c + 1)) {
            start = edge(next, c + 1, r, c + 1, r + 1);               // right  ↓
        }
        if (!member(group, r + 1, c)) {
            start = edge(next, c + 1, r + 1, c, r + 1);               // bottom ←
        }
        if (!member(group, r, c - 1)) {
            start = edge(next, c, r + 1, c, r);                       // left   ↑
        }
        return start;
    }

    /** The corners of a traced boundary loop that turn, scaled and placed at {@code (x, y)}. */
    private List<Point> corners(final List<Integer> loop, final double x, final double y, final double module) {
        final List<Point> verts = new ArrayList<>();
        final int count = loop.size();
        for (int i = 0; i < count; i++) {
            final int prev = loop.get((i - 1 + count) % count);
            final int here = loop.get(i);
            final int after = loop.get((i + 1) % count);
            // Zero cross product means prev, here and after are collinear, so straight runs
            // collapse to their two end corners.
            final long cross = (long) (gridX(here) - gridX(prev)) * (gridY(after) - gridY(here))
                    - (long) (gridY(here) - gridY(prev)) * (gridX(after) - gridX(here));
            if (cross != 0) {
                // Grid Y increases downward, so it is subtracted to place rows below y in Y-up
                // output.
                verts.add(new Point(x + gridX(here) * module, y - gridY(here) * module));
            }
        }
        return verts;
    }

    /** Record a directed boundary edge, returning its start point as a walk seed. */
    private int edge(final int[] next, final int gx0, final int gy0, final int gx1, final int gy1) {
        final int from = gy0 * (cols + 1) + gx0;
        // Each lattice point starts at most one boundary edge only when no two area cells meet
        // diagonally at it; a later edge overwrites an earlier one at a shared point.
        next[from] = gy1 * (cols + 1) + gx1;
        return from;
    }

    private int gridX(final int packed) {
        return packed % (cols + 1);
    }

    private int gridY(final int packed) {
        return packed / (cols + 1);
    }
}
