package ca.lanrazo.step.iso10303;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one planar advanced face into a {@link FaceContour}: an outer loop plus inner loops,
 * with circular edges kept as arcs, all projected into a right-handed plane frame.
 */
final class PlaneFaceReader {
    private final StepFile file;

    PlaneFaceReader(StepFile file) {
        this.file = file;
    }

    /**
     * Plane frame read from an AXIS2_PLACEMENT_3D; axis and xdir are normalized on read, origin is
     * not.
     */
    private record Placement(Vec3 origin, Vec3 axis, Vec3 xdir) {}

    /** The faces of one brep, resolved through its shells (face order preserved). */
    List<StepEntity> facesOf(StepEntity mbb) {
        // Argument 1 of MANIFOLD_SOLID_BREP is the outer shell; a shell without a CLOSED_SHELL
        // record throws here.
        var shell = ref(mbb.record("MANIFOLD_SOLID_BREP").arguments().get(1));
        var closedShell = shell.record("CLOSED_SHELL");
        var faces = new ArrayList<StepEntity>();
        for (var face : items(closedShell.arguments().get(1))) {
            faces.add(ref(face));
        }
        return faces;
    }

    /** The face as a planar contour, or null when it is not a plane face. */
    FaceContour readIfPlanar(StepEntity advancedFace) {
        var record = advancedFace.record("ADVANCED_FACE");
        var surfaceValue = ref(record.arguments().get(2));
        if (!surfaceValue.hasType("PLANE")) {
            return null;
        }
        // PLANE argument 1 is its AXIS2_PLACEMENT_3D.
        var placement = readPlacement(ref(surfaceValue.record("PLANE").arguments().get(1)));
        // Face normal: axis2 direction, flipped when the face senses its plane opposite.
        var sameSense = flag(record.arguments().get(3));
        var normal = sameSense ? placement.axis() : placement.axis().scale(-1);
        var xdir = placement.xdir();
        // With normal n and x along xdir, y = n × x keeps loops seen from the normal side
        // counter-clockwise; if xdir is not perpendicular to the normal, the frame is not
        // orthonormal.
        var ydir = normal.cross(xdir); // right-handed plane frame whose normal is n

        var loops = new ArrayList<Polygon>();
        for (var bound : items(record.arguments().get(1))) {
            // Each bound is taken by its first record only; argument 1 of that record is the loop,
            // and the bound's own orientation flag is not read.
            var bounds = ref(bound).records().get(0);
            loops.add(readLoop(ref(bounds.arguments().get(1)), placement.origin(), xdir, ydir));
        }
        // A face with no bounds makes loops empty and loops.get(outer) throws.
        int outer = largestByArea(loops);
        // Winding is forced rather than trusted from the file: outer CCW, holes CW.
        var outerBoundary = loops.get(outer).ensureCCW();
        var holes = new ArrayList<Polygon>();
        for (int i = 0; i < loops.size(); i++) {
            if (i != outer) {
                holes.add(loops.get(i).ensureCW());
            }
        }
        return new FaceContour(placement.origin(), normal, xdir, outerBoundary, holes);
    }

    /** The loop of greatest absolute area is the outer boundary; the rest are holes. */
    private static int largestByArea(List<Polygon> loops) {
        // Starting at -1 lets a zero-area loop still win when it is the only one; ties keep the
        // earliest index.
        int best = 0;
        double bestArea = -1;
        for (int i = 0; i < loops.size(); i++) {
            double area = loops.get(i).absArea();
            if (area > bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    /**
     * Each oriented edge contributes its traversal start vertex and one arc (null for a straight
     * edge), so vertices and arcs stay index-aligned.
     */
    private Polygon readLoop(StepEntity edgeLoop, Vec3 origin, Vec3 xdir, Vec3 ydir) {
        var vertices = new ArrayList<Point>();
        var arcs = new ArrayList<EdgeArc>();
        for (var value : items(edgeLoop.record("EDGE_LOOP").arguments().get(1))) {
            var orientedEdge = ref(value).record("ORIENTED_EDGE");
            appendEdge(vertices, arcs, orientedEdge, origin, xdir, ydir);
        }
        return new Polygon(vertices, arcs);
    }

    private void appendEdge(
            List<Point> vertices,
            List<EdgeArc> arcs,
            StepRecord orientedEdge,
            Vec3 origin,
            Vec3 xdir,
            Vec3 ydir) {
        // ORIENTED_EDGE argument 3 is the edge element and 4 the orientation; anything but .T.
        // reads as reversed.
        boolean orientationForward = flag(orientedEdge.arguments().get(4));
        var edgeCurve = ref(orientedEdge.arguments().get(3)).record("EDGE_CURVE");
        var startVertex = vertexPoint(ref(edgeCurve.arguments().get(1)));
        var endVertex = vertexPoint(ref(edgeCurve.arguments().get(2)));
        var curve = ref(edgeCurve.arguments().get(3));
        var curveSameSense = flag(edgeCurve.arguments().get(4));
        // A full circle is one edge whose start and end vertex coincide:
        // split it into two half-circle edges so the polygon is not degenerate.
        if (curve.hasType("CIRCLE") && samePoint(startVertex, endVertex)) {
            appendFullCircle(vertices, arcs, curve, startVertex, curveSameSense, orientationForward, origin, xdir, ydir);
            return;
        }
        // Traversal direction is the edge direction composed with the orientation flag.
        var traversalStart = orientationForward ? startVertex : endVertex;
        vertices.add(project(traversalStart, origin, xdir, ydir));
        arcs.add(edgeArc(curve, startVertex, endVertex, curveSameSense, orientationForward, origin, xdir, ydir));
    }

    private void appendFullCircle(
            List<Point> vertices,
            List<EdgeArc> arcs,
            StepEntity circle,
            Vec3 vertex,
            boolean curveSameSense,
            boolean orientationForward,
            Vec3 origin,
            Vec3 xdir,
            Vec3 ydir) {
        var record = circle.record("CIRCLE");
        var placement = readPlacement(ref(record.arguments().get(1)));
        double radius = num(record.arguments().get(2));
        var cx = placement.xdir();
        // Circle y axis is axis × xdir, the circle's own right-handed frame, independent of the
        // face frame.
        var cy = placement.axis().cross(cx);
        double a0 = angleAbout(vertex, placement.origin(), cx, cy);
        // The loop turns along the curve sense when both flags agree and against it otherwise, as
        // a full ±2π turn.
        double nativeSweep = curveSameSense == orientationForward ? 2 * Math.PI : -2 * Math.PI;
        // Two half arcs: vertex -> quarter -> half point, then half point -> three quarters -> vertex.
        var p0 = project(vertex, origin, xdir, ydir);
        // The quarter points q and r are only there so the three-point arcs can tell which side
        // each half bulges.
        var p1 = project(circlePoint(placement.origin(), cx, cy, radius, a0 + nativeSweep / 2), origin, xdir, ydir);
        var q = project(circlePoint(placement.origin(), cx, cy, radius, a0 + nativeSweep / 4), origin, xdir, ydir);
        var r = project(circlePoint(placement.origin(), cx, cy, radius, a0 + 3 * nativeSweep / 4), origin, xdir, ydir);
        var firstHalf = Arc.fromThreePoints(p0, q, p1);
        var secondHalf = Arc.fromThreePoints(p1, r, p0);
        vertices.add(p0);
        // Each half is stored as centre plus a clockwise flag (negative sweep); the arc's end is
        // the next vertex.
        arcs.add(new EdgeArc(firstHalf.center(), firstHalf.sweepAngle() < 0));
        vertices.add(p1);
        arcs.add(new EdgeArc(secondHalf.center(), secondHalf.sweepAngle() < 0));
    }

    private EdgeArc edgeArc(
            StepEntity curve, Vec3 vertexA, Vec3 vertexB, boolean curveSameSense, boolean orientationForward, Vec3 origin, Vec3 xdir, Vec3 ydir) {
        if (!curve.hasType("CIRCLE")) {
            return null; // not a circle: the vertices alone bound the edge
        }
        var record = curve.record("CIRCLE");
        var placement = readPlacement(ref(record.arguments().get(1)));
        double radius = num(record.arguments().get(2));
        var cx = placement.xdir();
        var cy = placement.axis().cross(cx);
        // Both angles lie in (-π, π] from atan2; nativeSweep turns them into a signed sweep along
        // the curve sense.
        double startAngle = angleAbout(vertexA, placement.origin(), cx, cy);
        double endAngle = angleAbout(vertexB, placement.origin(), cx, cy);
        // Equal start and end angles yield a full ±2π sweep, so the midpoint lands opposite the
        // start.
        double nativeSweep = nativeSweep(startAngle, endAngle, curveSameSense);
        // A point mid-sweep fixes which way the arc turns between its endpoints.
        double midAngle = startAngle + nativeSweep / 2;
        var midWorld = placement.origin()
                .add(cx.scale(radius * Math.cos(midAngle)))
                .add(cy.scale(radius * Math.sin(midAngle)));
        // Traversal order swaps the roles of the endpoints, not of the mid point.
        var traversalStart = orientationForward ? vertexA : vertexB;
        var traversalEnd = orientationForward ? vertexB : vertexA;
        var arc = Arc.fromThreePoints(
                project(traversalStart, origin, xdir, ydir),
                project(midWorld, origin, xdir, ydir),
                project(traversalEnd, origin, xdir, ydir));
        return new EdgeArc(arc.center(), arc.sweepAngle() < 0);
    }

    private Placement readPlacement(StepEntity axis2) {
        var arguments = axis2.record("AXIS2_PLACEMENT_3D").arguments();
        var origin = vecOf(ref(arguments.get(1)));
        var axis = vecOf(ref(arguments.get(2))).normalized();
        var xdir = vecOf(ref(arguments.get(3))).normalized();
        return new Placement(origin, axis, xdir);
    }

    private Vec3 vertexPoint(StepEntity vertex) {
        return vecOf(ref(vertex.record("VERTEX_POINT").arguments().get(1)));
    }

    private Vec3 vecOf(StepEntity pointOrVector) {
        // Uses single(), so a complex point or direction entity throws; exactly three coordinates
        // are expected.
        var coords = items(pointOrVector.single().arguments().get(1));
        return new Vec3(num(coords.get(0)), num(coords.get(1)), num(coords.get(2)));
    }

    /**
     * Drops the component along the normal; points off the plane are flattened onto it.
     */
    private static Point project(Vec3 world, Vec3 origin, Vec3 xdir, Vec3 ydir) {
        var offset = world.subtract(origin);
        return new Point(offset.dot(xdir), offset.dot(ydir));
    }

    /** Angle of a circle point about its centre, in the circle's own x/y frame. */
    private static double angleAbout(Vec3 world, Vec3 center, Vec3 xdir, Vec3 ydir) {
        var offset = world.subtract(center);
        return Math.atan2(offset.dot(ydir), offset.dot(xdir));
    }

    private static Vec3 circlePoint(Vec3 center, Vec3 xdir, Vec3 ydir, double radius, double angle) {
        return center.add(xdir.scale(radius * Math.cos(angle)))
                .add(ydir.scale(radius * Math.sin(angle)));
    }

    private static boolean samePoint(Vec3 a, Vec3 b) {
        // Absolute tolerance in model units, used to spot a closed single-edge circle.
        return a.subtract(b).length() < 1e-9;
    }

    /**
     * The signed sweep from a0 to a1: in (0, 2π] along the curve sense, otherwise in [-2π, 0).
     */
    private static double nativeSweep(double a0, double a1, boolean curveSameSense) {
        if (curveSameSense) {
            double sweep = norm2pi(a1 - a0);
            // A zero sweep means the edge returns to its start, so it becomes a full turn, never
            // an empty arc.
            return sweep == 0 ? 2 * Math.PI : sweep;
        }
        double sweep = norm2pi(a0 - a1);
        return sweep == 0 ? -2 * Math.PI : -sweep;
    }

    private static double norm2pi(double angle) {
        // Java % keeps the sign of the dividend, so negative results are shifted up: -π/2 gives
        // 3π/2.
        double m = angle % (2 * Math.PI);
        return m < 0 ? m + 2 * Math.PI : m;
    }

    private StepEntity ref(StepValue value) {
        if (!(value instanceof StepValue.Ref r)) {
            throw new StepParseException("expected an entity reference");
        }
        return file.entity(r.id());
    }

    private static List<StepValue> items(StepValue value) {
        if (!(value instanceof StepValue.ValueList l)) {
            throw new StepParseException("expected a list");
        }
        return l.items();
    }

    private static boolean flag(StepValue value) {
        // Missing, unset or non-enumeration values all read as false.
        return value instanceof StepValue.Enumeration e && "T".equals(e.name());
    }

    private static double num(StepValue value) {
        return switch (value) {
            case StepValue.Real r -> r.value();
            case StepValue.IntValue i -> i.value();
            default -> throw new StepParseException("expected a number");
        };
    }
}
