/*
 * Greedily joins LINE segments into paths whose endpoints meet within CONNECTION_TOLERANCE. Each
 * chain starts from the first unused line and keeps appending or prepending any remaining line
 * that touches either chain end, reversing the line when needed. When nothing more attaches, the
 * chain is added to the caller's list. Each input line ends up in exactly one path.
 */
package ca.lanrazo.cam.loader.dxf;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles {@code LINE} segments into chains based on endpoint adjacency.
 *
 * <p>Each chain becomes a {@link BasePath}, closed when its last end meets
 * its first start.
 */
final class DxfLineChainer {

    /**
     * Euclidean XY distance below which two endpoints count as the same point.
     */
    private static final double CONNECTION_TOLERANCE = 0.1;

    private DxfLineChainer() {}

    static void assemble(List<LineSegment> allLines, List<Path> paths) {
        if (allLines.isEmpty()) {
            return;
        }

        List<LineSegment> remaining = new ArrayList<>(allLines);

        while (!remaining.isEmpty()) {
            List<PathSegment> chain = new ArrayList<>();
            chain.add(remaining.remove(0));

            // Each successful call removes one line from remaining, so this loop always
            // terminates.
            while (tryExtendChain(chain, remaining)) {
                // chain extended; loop again to search for further neighbors
            }

            paths.add(new BasePath(null, chain, isClosed(chain)));
        }
    }

    /**
     * Tries, in order: append at the end, append reversed, prepend at the start, then prepend
     * reversed. The first matching line in list order wins, so the chains formed depend on input
     * order.
     */
    private static boolean tryExtendChain(List<PathSegment> chain, List<LineSegment> remaining) {
        PathSegment chainStart = chain.get(0);
        PathSegment chainEnd = chain.get(chain.size() - 1);

        for (int i = 0; i < remaining.size(); i++) {
            LineSegment line = remaining.get(i);

            if (pointsMatch(chainEnd.end(), line.start())) {
                chain.add(line);
            } else if (pointsMatch(chainEnd.end(), line.end())) {
                chain.add(reverse(line));
            } else if (pointsMatch(line.end(), chainStart.start())) {
                chain.add(0, line);
            } else if (pointsMatch(line.start(), chainStart.start())) {
                chain.add(0, reverse(line));
            } else {
                continue;
            }

            // Removing by index is safe here because the method returns immediately after.
            remaining.remove(i);
            return true;
        }

        return false;
    }

    /**
     * A single line is never reported as closed, even when its own endpoints coincide.
     */
    private static boolean isClosed(List<PathSegment> chain) {
        if (chain.size() <= 1) {
            return false;
        }
        return pointsMatch(chain.get(chain.size() - 1).end(), chain.get(0).start());
    }

    /**
     * Z is ignored, so endpoints at different heights still match.
     */
    private static boolean pointsMatch(Point3D a, Point3D b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        return Math.sqrt(dx * dx + dy * dy) < CONNECTION_TOLERANCE;
    }

    private static LineSegment reverse(LineSegment line) {
        return new LineSegment(line.end(), line.start());
    }
}
