/*
 * Triangulates simple polygons by ear clipping, and handles holes by splicing each into the outer
 * ring through a narrow slit. triangulate returns index triples into its input list.
 * triangulateWithHoles first merges the holes through mergeHoles, spliceHole and visibleVertex,
 * then maps the indices back to points. The ear test needs a left turn, so the outer ring is
 * expected counter-clockwise, and holes are made clockwise before splicing.
 */
package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Triangulator {

    // Width of the slit that bridges a hole into the outer ring
    private static final double SLIT = 1e-7;

    private Triangulator() {}

    public static List<int[]> triangulate(List<Point> pts) {
        List<int[]> tris = new ArrayList<>();
        int n = pts.size();
        // Fewer than three points give an empty list.
        if (n < 3) return tris;

        List<Integer> ring = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ring.add(i);

        int guard = n * n;
        // Each pass removes one vertex, so at most n - 3 ears are clipped before the last
        // triangle.
        while (ring.size() > 3 && guard-- > 0) {
            int ear = findEar(ring, pts);
            // With no ear found, clipping stops, and a ring still above three vertices gets no
            // closing triangle.
            if (ear < 0) break;
            int m = ring.size();
            // The triangle is predecessor, ear, successor, which keeps the ring's orientation.
            tris.add(new int[]{
                ring.get((ear + m - 1) % m),
                ring.get(ear),
                ring.get((ear + 1) % m)
            });
            ring.remove(ear);
        }
        if (ring.size() == 3) {
            tris.add(new int[]{ring.get(0), ring.get(1), ring.get(2)});
        }
        return tris;
    }

    public static List<Point[]> triangulateWithHoles(List<Point> outer, List<List<Point>> holes) {
        List<Point> ring = mergeHoles(outer, holes);
        List<Point[]> out = new ArrayList<>();
        for (int[] tri : triangulate(ring)) {
            // Indices refer to the merged ring, including the offset slit points.
            out.add(new Point[]{ring.get(tri[0]), ring.get(tri[1]), ring.get(tri[2])});
        }
        return out;
    }

    // Holes are spliced in order of decreasing rightmost x, each oriented clockwise
    private static List<Point> mergeHoles(List<Point> outer, List<List<Point>> holes) {
        List<Point> ring = new ArrayList<>(outer);
        List<List<Point>> ordered = new ArrayList<>(holes);
        // Descending maxX, so a hole reaching x = 5 is spliced before one reaching x = 3.
        ordered.sort((h1, h2) -> Double.compare(maxX(h2), maxX(h1)));
        for (List<Point> hole : ordered) {
            if (hole.size() < 3) continue;
            // A positive shoelace area means counter-clockwise order, so such holes are reversed.
            ring = spliceHole(ring, signedArea(hole) > 0 ? reversed(hole) : hole);
        }
        return ring;
    }

    private static List<Point> spliceHole(List<Point> ring, List<Point> hole) {
        // The strict > in rightmost keeps the first vertex on an x tie.
        int mi = rightmost(hole);
        Point m = hole.get(mi);
        int vb = visibleVertex(ring, m);
        // Without a visible ring vertex, this hole is not merged and the ring comes back
        // unchanged.
        if (vb < 0) return ring;

        Point v = ring.get(vb);
        double dx = m.x() - v.x(), dy = m.y() - v.y();
        double norm = Math.hypot(dx, dy);
        // The offset is perpendicular to m - v with length SLIT; for m - v = (3, 4) it is (0.8,
        // -0.6) * SLIT, and coincident points get no offset.
        double ox = norm == 0 ? 0.0 : (dy / norm) * SLIT;
        double oy = norm == 0 ? 0.0 : (-dx / norm) * SLIT;

        // The output runs ring up to v, then the hole once around starting at m, then offset
        // copies of m and v, then the rest of the ring, giving two bridge edges SLIT apart.
        List<Point> out = new ArrayList<>(ring.size() + hole.size() + 2);
        for (int i = 0; i <= vb; i++) out.add(ring.get(i));
        for (int k = 0; k < hole.size(); k++) {
            out.add(hole.get((mi + k) % hole.size()));
        }
        out.add(new Point(m.x() + ox, m.y() + oy));
        out.add(new Point(v.x() + ox, v.y() + oy));
        for (int i = vb + 1; i < ring.size(); i++) out.add(ring.get(i));
        return out;
    }

    // Finds a ring vertex visible from m by casting a ray towards +x
    private static int visibleVertex(List<Point> ring, Point m) {
        int edge = rayEdge(ring, m);
        if (edge < 0) return -1;
        int n = ring.size();
        Point a = ring.get(edge), b = ring.get((edge + 1) % n);
        // Picks the hit edge's endpoint with the larger x, taking a on a tie.
        int p = a.x() >= b.x() ? edge : (edge + 1) % n;
        Point inter = new Point(intersectX(a, b, m.y()), m.y());

        Point pp = ring.get(p);
        int best = p;
        double bestAngle = angleFromX(m, pp);
        for (int i = 0; i < n; i++) {
            // Only reflex vertices inside triangle m, hit point, pp can block the view; the one
            // with the smallest angle to the ray wins, and the nearer one wins a tie.
            if (i == p || !isReflex(ring, i)) continue;
            Point r = ring.get(i);
            if (!inTriangle(r, m, inter, pp)) continue;
            double ang = angleFromX(m, r);
            if (ang < bestAngle - 1e-12
                    || (Math.abs(ang - bestAngle) <= 1e-12
                        && dist2(m, r) < dist2(m, ring.get(best)))) {
                bestAngle = ang;
                best = i;
            }
        }
        return best;
    }

    private static int rayEdge(List<Point> ring, Point m) {
        int n = ring.size();
        int edge = -1;
        double bestX = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            Point a = ring.get(i), b = ring.get((i + 1) % n);
            // A vertex exactly at m.y counts as below, so a crossing at a vertex is counted once
            // and horizontal edges are skipped, which keeps intersectX from dividing by zero.
            if ((a.y() > m.y()) == (b.y() > m.y())) continue;
            double ix = intersectX(a, b, m.y());
            if (ix > m.x() && ix < bestX) {
                bestX = ix;
                edge = i;
            }
        }
        return edge;
    }

    private static double intersectX(Point a, Point b, double y) {
        // Callers pass only edges with a.y != b.y.
        return a.x() + ((y - a.y()) / (b.y() - a.y())) * (b.x() - a.x());
    }

    private static boolean isReflex(List<Point> ring, int i) {
        int n = ring.size();
        // A negative cross is a right turn, which is reflex in a counter-clockwise ring.
        return cross(ring.get((i - 1 + n) % n), ring.get(i), ring.get((i + 1) % n)) < 0;
    }

    private static double angleFromX(Point m, Point r) {
        // Taking |dy| makes the angle the same above and below the ray, within [0, pi].
        return Math.atan2(Math.abs(r.y() - m.y()), r.x() - m.x());
    }

    private static int rightmost(List<Point> poly) {
        int mi = 0;
        for (int i = 1; i < poly.size(); i++) {
            if (poly.get(i).x() > poly.get(mi).x()) mi = i;
        }
        return mi;
    }

    private static double signedArea(List<Point> poly) {
        double sum = 0;
        int n = poly.size();
        for (int i = 0; i < n; i++) {
            Point a = poly.get(i), b = poly.get((i + 1) % n);
            // Shoelace term: the unit square (0,0),(1,0),(1,1),(0,1) sums to 2, so its area is 1.
            sum += a.x() * b.y() - b.x() * a.y();
        }
        return sum / 2;
    }

    private static List<Point> reversed(List<Point> poly) {
        List<Point> out = new ArrayList<>(poly);
        Collections.reverse(out);
        return out;
    }

    private static double maxX(List<Point> poly) {
        // An empty list gives negative infinity, which sorts last.
        double m = Double.NEGATIVE_INFINITY;
        for (Point p : poly) m = Math.max(m, p.x());
        return m;
    }

    private static double dist2(Point a, Point b) {
        double dx = a.x() - b.x(), dy = a.y() - b.y();
        return dx * dx + dy * dy;
    }

    private static int findEar(List<Integer> ring, List<Point> pts) {
        int m = ring.size();
        for (int i = 0; i < m; i++) {
            Point a = pts.get(ring.get((i + m - 1) % m));
            Point b = pts.get(ring.get(i));
            Point c = pts.get(ring.get((i + 1) % m));
            // The vertex must turn left and enclose no other ring vertex.
            if (cross(a, b, c) > 0 && noneInside(ring, pts, i, a, b, c)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean noneInside(List<Integer> ring, List<Point> pts,
                                      int tip, Point a, Point b, Point c) {
        int m = ring.size();
        for (int j = 0; j < m; j++) {
            // The ear's own three positions are skipped, and 1138 also skips any vertex at the
            // same coordinates.
            if (j == (tip + m - 1) % m || j == tip || j == (tip + 1) % m) continue;
            Point p = pts.get(ring.get(j));
            if (same(p, a) || same(p, b) || same(p, c)) continue;
            if (inTriangle(p, a, b, c)) return false;
        }
        return true;
    }

    private static double cross(Point a, Point b, Point c) {
        return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
    }

    private static boolean inTriangle(Point p, Point a, Point b, Point c) {
        double d1 = cross(a, b, p), d2 = cross(b, c, p), d3 = cross(c, a, p);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        // True unless the signs differ, so points on an edge count as inside and either winding
        // works.
        return !(neg && pos);
    }

    private static boolean same(Point p, Point q) {
        // Exact comparison, with no tolerance.
        return p.x() == q.x() && p.y() == q.y();
    }
}
