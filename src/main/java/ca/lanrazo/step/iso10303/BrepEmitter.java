package ca.lanrazo.step.iso10303;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.ExtrudedSolid;
import ca.lanrazo.step.geometry.Frame;
import ca.lanrazo.step.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits one {@link ExtrudedSolid} as B-rep STEP entities: a {@code CLOSED_SHELL('', (faces...))} wrapped
 * by {@code MANIFOLD_SOLID_BREP('', shell)}.
 *
 * <p>Each ring (outer and holes) gets two vertices per point (one at {@code h = 0}, one at
 * {@code h = thickness}), a bottom edge, a top edge and a vertical edge per point, and one side face per
 * perimeter segment; the bottom and top caps close the shell. Arc segments materialize as {@code CIRCLE}
 * curves and cylindrical side faces; line segments as {@code LINE} curves and planar side faces.
 *
 * <p>Orientation: the bottom cap's outward normal is {@code -zDir} and lies on {@code h = 0}; the top
 * cap's outward normal is {@code +zDir} on {@code h = thickness}.
 */
final class BrepEmitter {
    /**
     * Every entity goes through this shared buffer and gets its id from it; a ref is valid only
     * within this buffer.
     */
    private final StepBuffer buf;
    private final Frame frame;
    private final double thickness;
    private final Vec3 axis;
    private final Vec3 xref;
    private final ExtrudedSolid solid;

    /** References built once per ring; used to assemble all the faces that touch this ring. */
    private static final class RingRefs {
        /**
         * Arrays are indexed by vertex; edge j runs from vertex j to vertex (j+1) mod n.
         */
        private final Polygon poly;
        private final String[] bottomVtx;
        private final String[] topVtx;
        private final String[] bottomEdge;
        private final String[] topEdge;
        private final String[] vertEdge;

        RingRefs(Polygon poly) {
            this.poly = poly;
            int n = poly.size();
            bottomVtx = new String[n];
            topVtx = new String[n];
            bottomEdge = new String[n];
            topEdge = new String[n];
            vertEdge = new String[n];
        }
    }

    BrepEmitter(StepBuffer buf, ExtrudedSolid solid) {
        this.buf = buf;
        this.solid = solid;
        this.frame = solid.frame();
        this.thickness = solid.thickness();
        this.axis = frame.zDir();
        this.xref = frame.xDir();
    }

    /** Emit every entity for this solid and return the {@code MANIFOLD_SOLID_BREP} ref. */
    String build() {
        // 1) vertices + edges, once per ring (outer + each hole)
        List<RingRefs> rings = new ArrayList<>();
        // The outer ring must be at index 0, because capFace makes ring 0 the FACE_OUTER_BOUND.
        rings.add(emitRing(solid.profile().outer()));
        for (Polygon hole : solid.profile().holes()) {
            rings.add(emitRing(hole));
        }

        // 2) side faces — one per perimeter segment, across every ring
        List<String> faces = new ArrayList<>();
        // All edges exist before any face is built, so faces can share edges with the caps.
        for (RingRefs r : rings) {
            for (int j = 0; j < r.poly.size(); j++) {
                faces.add(sideFace(r, j));
            }
        }

        // 3) bottom + top caps — each cap is a planar face whose FACE_OUTER_BOUND is the outer ring
        //    and whose FACE_BOUNDs are the hole rings.
        faces.add(capFace(rings, false));
        faces.add(capFace(rings, true));

        // The shell is closed only when every edge is used exactly once in each direction by the
        // side faces and caps.
        String shell = buf.add("CLOSED_SHELL('',(" + join(faces) + "))");
        return buf.add("MANIFOLD_SOLID_BREP(''," + shell + ")");
    }

    private RingRefs emitRing(Polygon poly) {
        RingRefs r = new RingRefs(poly);
        int n = poly.size();
        // Vertices are written in a first pass so the edge pass can refer to vertex k = j+1 before
        // its turn.
        for (int j = 0; j < n; j++) {
            Point p = poly.vertex(j);
            Vec3 wb = frame.toWorld(p.x(), p.y(), 0.0);
            Vec3 wt = frame.toWorld(p.x(), p.y(), thickness);
            r.bottomVtx[j] = buf.add("VERTEX_POINT(''," + buf.point(wb) + ")");
            r.topVtx[j] = buf.add("VERTEX_POINT(''," + buf.point(wt) + ")");
        }
        for (int j = 0; j < n; j++) {
            // Wraps around, so the last edge closes the ring back to vertex 0.
            int k = (j + 1) % n;
            Arc arc = poly.edgeToArc(j);
            Point pj = poly.vertex(j);
            Point pk = poly.vertex(k);
            r.bottomEdge[j] = horizontalEdge(r.bottomVtx[j], r.bottomVtx[k], pj, pk, arc, 0.0);
            r.topEdge[j] = horizontalEdge(r.topVtx[j], r.topVtx[k], pj, pk, arc, thickness);
            r.vertEdge[j] = verticalEdge(r.bottomVtx[j], r.topVtx[j], pj);
        }
        return r;
    }

    private String horizontalEdge(
            String vStart, String vEnd, Point pStart, Point pEnd, Arc arc, double h) {
        String curve;
        boolean sameSense;
        if (arc == null) {
            Vec3 wa = frame.toWorld(pStart.x(), pStart.y(), h);
            Vec3 wb = frame.toWorld(pEnd.x(), pEnd.y(), h);
            // The direction is normalized in the VECTOR with magnitude 1; the edge's extent comes
            // from its vertices.
            curve = lineFrom(wa, wb.subtract(wa));
            sameSense = true;
        } else {
            Vec3 center = frame.toWorld(arc.center().x(), arc.center().y(), h);
            // The circle runs counter-clockwise about axis, so the edge follows the curve's direction
            // only when the arc sweeps positively.
            curve = buf.add("CIRCLE(''," + buf.axis2(center, axis, xref) + "," + StepBuffer.real(arc.radius()) + ")");
            // A zero sweep would count as negative sense.
            sameSense = arc.sweepAngle() > 0;
        }
        return edgeCurve(vStart, vEnd, curve, sameSense);
    }

    private String verticalEdge(String vBottom, String vTop, Point local) {
        Vec3 wb = frame.toWorld(local.x(), local.y(), 0.0);
        // Runs from bottom to top along +axis, matching the EDGE_CURVE's start and end vertices.
        return edgeCurve(vBottom, vTop, lineFrom(wb, axis), true);
    }

    private String sideFace(RingRefs r, int j) {
        int k = (j + 1) % r.poly.size();
        // Loop bottom j→k, up at k, top back k→j, down at j: counter-clockwise seen from outside
        // for a CCW ring.
        String loop =
                edgeLoop(
                        List.of(
                                orientedEdge(r.bottomEdge[j], true),
                                orientedEdge(r.vertEdge[k], true),
                                orientedEdge(r.topEdge[j], false),
                                orientedEdge(r.vertEdge[j], false)));
        String bound = buf.add("FACE_OUTER_BOUND(''," + loop + ",.T.)");
        Arc arc = r.poly.edgeToArc(j);
        String surface;
        boolean faceSense;
        if (arc == null) {
            Vec3 a = frame.toWorld(r.poly.vertex(j).x(), r.poly.vertex(j).y(), 0.0);
            Vec3 b = frame.toWorld(r.poly.vertex(k).x(), r.poly.vertex(k).y(), 0.0);
            // For a CCW outer ring, edge direction × axis points away from the material; for a CW
            // hole it points into the hole, which is again out of the solid.
            Vec3 outward = b.subtract(a).cross(axis);
            // The plane's x reference is the axis; it must not be parallel to the normal, which
            // holds for non-zero-length edges.
            surface = buf.add("PLANE(''," + buf.axis2(a, outward, axis) + ")");
            faceSense = true;
        } else {
            Vec3 center = frame.toWorld(arc.center().x(), arc.center().y(), 0.0);
            surface = buf.add("CYLINDRICAL_SURFACE(''," + buf.axis2(center, axis, xref) + "," + StepBuffer.real(arc.radius()) + ")");
            // Matches the edge sense, so the cylinder's normal flips for arcs that sweep
            // clockwise.
            faceSense = arc.sweepAngle() > 0;
        }
        return buf.add("ADVANCED_FACE('',(" + bound + ")," + surface + "," + StepBuffer.bool(faceSense) + ")");
    }

    private String capFace(List<RingRefs> rings, boolean top) {
        // The bottom cap faces -axis, so its loops are walked in reverse in ringLoop to stay
        // counter-clockwise about that normal.
        Vec3 normal = top ? axis : axis.scale(-1.0);
        // Any point on the cap lies in its plane; the first outer vertex is used.
        Point first = rings.get(0).poly.vertex(0);
        Vec3 loc = frame.toWorld(first.x(), first.y(), top ? thickness : 0.0);
        String plane = buf.add("PLANE(''," + buf.axis2(loc, normal, xref) + ")");
        List<String> bounds = new ArrayList<>();
        for (int i = 0; i < rings.size(); i++) {
            // Holes reuse the same edges; their CW winding gives the opposite orientation that
            // inner bounds need.
            String loop = ringLoop(rings.get(i), top);
            String type = (i == 0) ? "FACE_OUTER_BOUND" : "FACE_BOUND";
            bounds.add(buf.add(type + "(''," + loop + ",.T.)"));
        }
        return buf.add("ADVANCED_FACE('',(" + join(bounds) + ")," + plane + ",.T.)");
    }

    private String ringLoop(RingRefs r, boolean top) {
        String[] edges = top ? r.topEdge : r.bottomEdge;
        int n = edges.length;
        List<String> oriented = new ArrayList<>();
        if (top) {
            for (int j = 0; j < n; j++) oriented.add(orientedEdge(edges[j], true));
        } else {
            // Reversed order with sense false retraces the bottom edges backwards, so each edge is
            // used once in each direction across the side faces and the cap.
            for (int j = n - 1; j >= 0; j--) oriented.add(orientedEdge(edges[j], false));
        }
        return edgeLoop(oriented);
    }

    private String lineFrom(Vec3 start, Vec3 dir) {
        String vec = buf.add("VECTOR(''," + buf.direction(dir) + "," + StepBuffer.real(1.0) + ")");
        return buf.add("LINE(''," + buf.point(start) + "," + vec + ")");
    }

    private String edgeCurve(String vStart, String vEnd, String curve, boolean sameSense) {
        return buf.add("EDGE_CURVE(''," + vStart + "," + vEnd + "," + curve + "," + StepBuffer.bool(sameSense) + ")");
    }

    private String orientedEdge(String edge, boolean sense) {
        return buf.add("ORIENTED_EDGE('',*,*," + edge + "," + StepBuffer.bool(sense) + ")");
    }

    private String edgeLoop(List<String> orientedEdges) {
        return buf.add("EDGE_LOOP('',(" + join(orientedEdges) + "))");
    }

    private static String join(List<String> refs) {
        return String.join(",", refs);
    }
}
