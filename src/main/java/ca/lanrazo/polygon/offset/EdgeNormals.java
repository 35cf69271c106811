package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/// Precomputed edge normals at each vertex (start and end of each edge).
/// For arc edges, normals are computed at both endpoints.
final class EdgeNormals {

    /// X component of the outward normal at each edge's start vertex.
    final double[] startNx;
    /// Y component of the outward normal at each edge's start vertex.
    final double[] startNy;
    /// X component of the outward normal at each edge's end vertex.
    final double[] endNx;
    /// Y component of the outward normal at each edge's end vertex.
    final double[] endNy;
    /// Arc info for each edge (null for straight edges).
    final EdgeArc[] activeArcs;

    private EdgeNormals(int n) {
        this.startNx = new double[n];
        this.startNy = new double[n];
        this.endNx = new double[n];
        this.endNy = new double[n];
        this.activeArcs = new EdgeArc[n];
    }

    /// Compute per-edge outward normals for offset expansion.
    ///
    /// @param polygon  the polygon whose edges to compute normals for
    /// @param vertices cached vertex list (from `polygon.vertices()`)
    /// @return edge normals arrays
    static EdgeNormals compute(Polygon polygon, List<Point> vertices) {
        // Arrays are indexed by edge, and edge i runs from vertex i to vertex (i + 1) % n,
        // wrapping at the end.
        int n = vertices.size();
        var en = new EdgeNormals(n);
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            Point p1 = vertices.get(i);
            Point p2 = vertices.get(next);

            EdgeArc ea = polygon.edgeArc(i);
            // A degenerate arc falls back to its chord's straight normal, and activeArcs[i] then
            // stays null, the same as for a straight edge.
            if (ea == null || !setArcNormal(en, ea, p1, p2, i)) {
                // Straight edge — outward normal = (dy, -dx) for CCW polygon
                double dx = p2.x() - p1.x();
                double dy = p2.y() - p1.y();
                double len = Math.sqrt(dx * dx + dy * dy);
                double nx = 0, ny = 0;
                // A zero-length edge gets a zero normal instead of dividing by zero.
                if (len > 0) {
                    double invLen = 1.0 / len;
                    // With counter-clockwise winding, (dy, -dx) points right of the travel
                    // direction, which is outward. For example, edge (0,0)→(1,0) gives the normal
                    // (0,-1).
                    nx = dy * invLen;
                    ny = -dx * invLen;
                }
                // Same normal at both ends
                en.startNx[i] = nx;
                en.startNy[i] = ny;
                en.endNx[i] = nx;
                en.endNy[i] = ny;
            }
        }
        return en;
    }

    /// Handler for an arc edge normal computation.
    /// Returns true if the arc was handled, false to fall through to straight-edge logic.
    private static boolean setArcNormal(EdgeNormals en, EdgeArc ea,
                                        Point p1, Point p2, int i) {
        Point c = ea.center();
        double r1 = c.distanceTo(p1);
        double r2 = c.distanceTo(p2);

        // Degenerate: radius too small to compute — fall through to line
        if (r1 <= 1e-09 || r2 <= 1e-09) {
            return false;
        }

        en.activeArcs[i] = ea;
        // Counter-clockwise arcs bulge away from the center, so the radial direction points
        // outward. Clockwise arcs are flipped, so the normal points toward the center.
        double sign = ea.clockwise() ? -1.0 : 1.0;
        // Each endpoint is divided by its own radius, so the normals are unit length even when r1
        // and r2 differ slightly.
        en.startNx[i] = sign * (p1.x() - c.x()) / r1;
        en.startNy[i] = sign * (p1.y() - c.y()) / r1;
        en.endNx[i] = sign * (p2.x() - c.x()) / r2;
        en.endNy[i] = sign * (p2.y() - c.y()) / r2;
        return true;
    }
}
