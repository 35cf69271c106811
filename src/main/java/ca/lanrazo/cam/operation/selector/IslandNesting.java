/*
 * Turns a set of matched paths into fill regions by containment parity. Closed paths become loops
 * and open paths are set aside. For each loop, the code finds every other loop that encloses it;
 * the size of that set is the loop's depth. Even-depth loops become edges, in loop index order.
 * Each odd-depth loop is attached as an island to its deepest container. Open paths follow as
 * regions with no islands.
 */
package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Nesting tree for parity-filled regions: loops at even containment depth become edges, odd-depth loops become islands of their innermost container, open paths stand alone. */
public final class IslandNesting {
    private IslandNesting() {}

    /**
     * One region to fill: the boundary and the loops cut out of it. For an open path the island
     * list is empty.
     */
    public record FillRegion(Path edge, List<Path> islands) {}

    public static List<FillRegion> nest(List<Path> matched) {
        List<Path> loops = new ArrayList<>();
        List<Path> nonLoops = new ArrayList<>();
        for (Path p : matched) {
            (p.isClosed() ? loops : nonLoops).add(p);
        }
        // containers.get(i) lists the indexes of all loops enclosing loop i, so its size is the
        // nesting depth of loop i.
        List<List<Integer>> containers = computeContainers(loops);
        Map<Integer, List<Path>> islandsByEdge = assignIslands(loops, containers);

        List<FillRegion> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<Path>> e : islandsByEdge.entrySet()) {
            groups.add(new FillRegion(loops.get(e.getKey()), e.getValue()));
        }
        for (Path p : nonLoops) {
            groups.add(new FillRegion(p, List.of()));
        }
        return groups;
    }

    private static List<List<Integer>> computeContainers(List<Path> loops) {
        int m = loops.size();
        List<Polygon> polys = new ArrayList<>(m);
        for (Path p : loops) {
            polys.add(PolygonConverter.toPolygon(p));
        }
        List<List<Integer>> containers = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            List<Integer> enclosing = new ArrayList<>();
            for (int j = 0; j < m; j++) {
                // Pairwise test over all m×m ordered pairs, so the cost grows quadratically with
                // the loop count; a loop is never counted as enclosing itself.
                if (i != j && encloses(polys.get(j), polys.get(i))) {
                    enclosing.add(j);
                }
            }
            containers.add(enclosing);
        }
        return containers;
    }

    private static Map<Integer, List<Path>> assignIslands(List<Path> loops, List<List<Integer>> containers) {
        int m = loops.size();
        Map<Integer, List<Path>> islandsByEdge = new LinkedHashMap<>();
        for (int i = 0; i < m; i++) {
            // Example: an outer square (depth 0) is an edge, a hole inside it (depth 1) is an
            // island, and a boss inside that hole (depth 2) starts a new edge of its own.
            if (containers.get(i).size() % 2 == 0) {
                islandsByEdge.put(i, new ArrayList<>());
            }
        }

        for (int i = 0; i < m; i++) {
            if (containers.get(i).size() % 2 == 1) {
                assignHole(i, loops, containers, islandsByEdge);
            }
        }
        return islandsByEdge;
    }

    private static void assignHole(int i, List<Path> loops, List<List<Integer>> containers,
                                   Map<Integer, List<Path>> islandsByEdge) {
        int innermost = innermostContainer(i, containers);
        if (innermost < 0) {
            return; // no enclosing loop
        }
        List<Path> islands = islandsByEdge.get(innermost);
        // Only even-depth loops have a list. If the deepest container has odd depth, this loop
        // ends up in no region at all.
        if (islands != null) {
            islands.add(loops.get(i));
        }
    }

    /**
     * Chooses the container that itself has the most enclosers, that is, the deepest one. On a
     * tie, the first container in the list wins because the comparison is strict.
     */
    private static int innermostContainer(int i, List<List<Integer>> containers) {
        int innermost = -1;
        int bestDepth = -1;
        for (int c : containers.get(i)) {
            int depth = containers.get(c).size();
            if (depth > bestDepth) {
                bestDepth = depth;
                innermost = c;
            }
        }
        return innermost;
    }

    /**
     * Majority vote over the vertices of inner: vertices reported INSIDE outer are counted against
     * those reported OUTSIDE, and any other result is ignored. Example: 3 inside and 1 outside
     * encloses, 2 and 2 does not. A null polygon never encloses and is never enclosed.
     */
    private static boolean encloses(@Nullable Polygon outer, @Nullable Polygon inner) {
        if (outer == null || inner == null) {
            return false;
        }
        int inside = 0;
        int outside = 0;
        for (Point v : inner.vertices()) {
            switch (outer.contains(v)) {
                case INSIDE  -> inside++;
                case OUTSIDE -> outside++;
                default -> { /* other results are not counted */ }
            }
        }
        return inside > outside;
    }
}
