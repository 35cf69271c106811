package ca.lanrazo.step.iso10303;

import ca.lanrazo.mesh.BSplineSurface;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.Triangulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Tessellates a parsed P21 file into a single {@link Mesh} for preview.
 *
 * <p>Triangulates the planar polygon faces honouring inner {@code FACE_BOUND} holes. An
 * extruded solid (two anti-parallel cap faces; the other planar faces perpendicular to them) is
 * meshed analytically — caps triangulated, side wall quads split into two triangles and wrapped
 * along each linearized cap boundary. Solids with neither spline faces nor such a cap pair are
 * silently omitted from the preview.
 */
public final class StepMesh {

    /**
     * Cosine thresholds on unit normals: a dot below -0.999 counts as anti-parallel, and an
     * absolute dot up to 0.001 counts as perpendicular.
     */
    private static final double PARALLEL = 0.999;
    private static final double PERPENDICULAR = 0.001;

    private StepMesh() {
    }

    private record Caps(FaceContour a, FaceContour b) {
    }

    /**
     * Tessellate every tractable solid in the file into one mesh; the chord tolerance controls
     * how finely curved contours and surfaces are sampled.
     *
     * <p><b>Hybrid dispatch.</b> The tessellation strategy is chosen per {@code MANIFOLD_SOLID_BREP}:
     * <ul>
     *   <li>If the shell contains <em>any</em> {@code B_SPLINE_SURFACE_WITH_KNOTS}, the solid is
     *       meshed <em>face-by-face</em>: each {@code PLANE} face is triangulated and each spline
     *       face is sampled via {@link BSplineSurface#tessellate(int, int)}.</li>
     *   <li>Otherwise a {@linkplain #caps planar cap pair} is triangulated and its side wall
     *       wrapped, with no per-face surface dispatch.</li>
     * </ul>
     */
    public static Mesh tessellate(StepFile file, double chord) {
        PlaneFaceReader reader = new PlaneFaceReader(file);
        SplineSurfaceReader splines = new SplineSurfaceReader(file);
        List<Tri3> tris = new ArrayList<>();
        for (StepEntity solid : file.byType("MANIFOLD_SOLID_BREP")) {
            // A single spline face sends the whole solid down the per-face path, so its planar
            // faces are never treated as extrusion caps.
            if (hasFreeformFace(file, reader, solid)) {
                meshByFace(file, reader, splines, solid, chord, tris);
                continue;
            }
            // A null result means the solid has no spline face and no cap pair, so it adds nothing
            // to the mesh.
            Caps caps = caps(reader, solid);
            if (caps != null) {
                meshExtrusion(caps, chord, tris);
            }
        }
        // An empty triangle list is returned as is when no solid was tractable.
        return new Mesh("step", tris);
    }

    /** Do any of this solid's faces sit on a freeform B-spline surface? */
    private static boolean hasFreeformFace(StepFile file, PlaneFaceReader reader, StepEntity solid) {
        for (StepEntity face : reader.facesOf(solid)) {
            if (surfaceOf(file, face).hasType("B_SPLINE_SURFACE_WITH_KNOTS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mesh each face of a mixed solid by its underlying surface: triangulate planar faces in their
     * bounds plane and sample B-spline faces over {@code [0,1]²} with a chord-derived grid. Spline
     * faces whose {@code ADVANCED_FACE} orientation is not {@code .T.} have their winding flipped.
     */
    private static void meshByFace(StepFile file, PlaneFaceReader reader, SplineSurfaceReader splines,
                                   StepEntity solid, double chord, List<Tri3> tris) {
        for (StepEntity face : reader.facesOf(solid)) {
            StepEntity surface = surfaceOf(file, face);
            if (surface.hasType("PLANE")) {
                meshPlanarFace(reader, face, chord, tris);
            } else if (surface.hasType("B_SPLINE_SURFACE_WITH_KNOTS")) {
                meshSplineFace(splines.read(surface), sameSense(face), chord, tris);
            } else {
                // The first record's keyword names the surface; a complex surface entity is
                // reported by its first record only.
                throw new StepParseException("per-face meshing supports PLANE and B_SPLINE_SURFACE_WITH_KNOTS only, got "
                        + surface.records().get(0).keyword());
            }
        }
    }

    /** Ear-clip a planar face's outer bound with its inner bounds as holes, lifted to world space. */
    private static void meshPlanarFace(PlaneFaceReader reader, StepEntity face, double chord,
                                       List<Tri3> tris) {
        FaceContour fc = reader.readIfPlanar(face);
        // The outer bound is forced CCW and the holes CW, which is the winding the triangulator is
        // given for the outer ring and its holes.
        Polygon outer = fc.outer().linearized(chord).ensureCCW();
        List<List<Point>> holePts = new ArrayList<>();
        for (Polygon hole : fc.holes()) {
            holePts.add(hole.linearized(chord).ensureCW().vertices());
        }
        for (Point[] tri : Triangulator.triangulateWithHoles(outer.vertices(), holePts)) {
            tris.add(new Tri3(planeWorld(fc, tri[0]), planeWorld(fc, tri[1]), planeWorld(fc, tri[2])));
        }
    }

    /** Sample a B-spline surface over {@code [0,1]²}, flipping winding per {@code same_sense}. */
    private static void meshSplineFace(BSplineSurface surface, boolean sameSense, double chord,
                                       List<Tri3> tris) {
        // The span in each direction is the longer of the two opposite boundary chords between
        // corners, so a tapered patch is sampled finely enough along its wider edge.
        double uSpan = Math.max(dist(surface.evaluate(0,0), surface.evaluate(1,0)),
                dist(surface.evaluate(0,1), surface.evaluate(1,1)));
        double vSpan = Math.max(dist(surface.evaluate(0,0), surface.evaluate(0,1)),
                dist(surface.evaluate(1,0), surface.evaluate(1,1)));
        // Worked example: a span of 10.0 with chord 3.0 gives ceil(3.33) = 4 intervals. The floor
        // of 1 keeps a degenerate patch with zero span at one cell.
        int nu = Math.max(1, (int) Math.ceil(uSpan / chord));
        int nv = Math.max(1, (int) Math.ceil(vSpan / chord));
        for (Tri3 t : surface.tessellate(nu, nv)) {
            // Swapping b and c reverses the winding, so the normal points against the surface
            // direction.
            tris.add(sameSense ? t : new Tri3(t.a(), t.c(), t.b()));
        }
    }

    private static double dist(Vec3 a, Vec3 b) {
        return b.subtract(a).length();
    }

    /** The face's underlying surface: arg 2 of {@code ADVANCED_FACE}. */
    private static StepEntity surfaceOf(StepFile file, StepEntity face) {
        // Index 2 assumes ADVANCED_FACE(name, bounds, face_geometry, same_sense); face.record
        // selects that record inside a complex entity.
        StepValue v = face.record("ADVANCED_FACE").arguments().get(2);
        if (v instanceof StepValue.Ref r) {
            return file.entity(r.id());
        }
        throw new StepParseException("ADVANCED_FACE surface is not a reference");
    }

    /** Is this face's {@code same_sense} flag (arg 3 of {@code ADVANCED_FACE}) {@code .T.}? */
    private static boolean sameSense(StepEntity face) {
        StepValue v = face.record("ADVANCED_FACE").arguments().get(3);
        // Anything other than the enumeration .T., including .F., $ or a wrong type, is read as
        // reversed.
        return v instanceof StepValue.Enumeration e && "T".equals(e.name());
    }

    /** Lift a face-local plane point back to world space through the face's authored axes. */
    private static Vec3 planeWorld(FaceContour fc, Point p) {
        double u = p.x();
        double v = p.y();
        // Assumes xAxis and yAxis are the face plane's in-plane axes, so (u, v) maps linearly onto
        // the plane with no scaling.
        double wx = fc.origin().x() + fc.xAxis().x() * u + fc.yAxis().x() * v;
        double wy = fc.origin().y() + fc.xAxis().y() * u + fc.yAxis().y() * v;
        double wz = fc.origin().z() + fc.xAxis().z() * u + fc.yAxis().z() * v;
        return new Vec3(wx, wy, wz);
    }

    /**
     * The pair of planar faces whose normals are anti-parallel and to which every other planar
     * face is perpendicular — the axial caps — preferring the pair whose smaller outer area is
     * largest, or {@code null} if no such pair exists.
     */
    private static Caps caps(PlaneFaceReader reader, StepEntity solid) {
        List<FaceContour> planar = new ArrayList<>();
        for (StepEntity face : reader.facesOf(solid)) {
            FaceContour fc = reader.readIfPlanar(face);
            if (fc != null) {
                planar.add(fc);
            }
        }
        Caps best = null;
        // Starting at -1 lets a pair whose smaller area is 0 still be chosen; on equal scores the
        // first pair found wins.
        double bestScore = -1.0;
        for (int i = 0; i < planar.size(); i++) {
            for (int j = i + 1; j < planar.size(); j++) {
                // The pair must have both opposed normals and every other planar face
                // perpendicular to it. Non-planar faces never took part in this test.
                if (normalDot(planar.get(i), planar.get(j)) < -PARALLEL && perpendicularToOthers(planar, i, j)) {
                    double score = Math.min(planar.get(i).outer().absArea(), planar.get(j).outer().absArea());
                    if (score > bestScore) {
                        bestScore = score;
                        best = new Caps(planar.get(i), planar.get(j));
                    }
                }
            }
        }
        return best;
    }

    /** True iff every planar face except {@code i}, {@code j} is perpendicular to the axial pair. */
    private static boolean perpendicularToOthers(List<FaceContour> planar, int i, int j) {
        FaceContour axis = planar.get(i);
        for (int k = 0; k < planar.size(); k++) {
            // Testing against one cap's normal is enough because the other cap is already
            // anti-parallel to it.
            if (k != i && k != j && Math.abs(normalDot(planar.get(k), axis)) > PERPENDICULAR) {
                return false;
            }
        }
        return true;
    }

    private static void meshExtrusion(Caps caps, double chord, List<Tri3> tris) {
        FaceContour cap = caps.a();
        // The offset is signed, so sign tells whether the far cap lies along cap a's normal or
        // against it. Thickness is used as a positive distance.
        double offset = axialOffset(caps.b(), cap);
        double thickness = Math.abs(offset);
        double sign = offset >= 0 ? 1.0 : -1.0;
        Polygon outer = cap.outer().linearized(chord).ensureCCW();
        List<Polygon> holes = new ArrayList<>();
        for (Polygon hole : cap.holes()) {
            holes.add(hole.linearized(chord).ensureCW());
        }
        List<List<Point>> holePts = new ArrayList<>();
        for (Polygon hole : holes) {
            holePts.add(hole.vertices());
        }
        for (Point[] tri : Triangulator.triangulateWithHoles(outer.vertices(), holePts)) {
            // The near and far caps get opposite windings so that both face outward from the
            // solid.
            addCap(tris, cap, sign, tri, 0.0, sign < 0);
            // The far cap reuses the near cap's triangulation shifted by the thickness, which
            // assumes cap b is an exact translate of cap a.
            addCap(tris, cap, sign, tri, thickness, sign >= 0);
        }
        // Hole rings are CW and the outer ring CCW, so the same quad winding makes hole walls face
        // into the hole, which is outward from the material.
        wall(tris, cap, sign, outer.vertices(), thickness);
        for (Polygon hole : holes) {
            wall(tris, cap, sign, hole.vertices(), thickness);
        }
    }

    private static void addCap(List<Tri3> tris, FaceContour cap, double sign, Point[] tri,
                               double d, boolean near) {
        Vec3 a = world(cap, sign, tri[0], d);
        Vec3 b = world(cap, sign, tri[1], d);
        Vec3 c = world(cap, sign, tri[2], d);
        tris.add(near ? new Tri3(a, b, c) : new Tri3(a, c, b));
    }

    /** Side-wall quads, split into two triangles, along a cap ring grown by {@code thickness}. */
    private static void wall(List<Tri3> tris, FaceContour cap, double sign,
                             List<Point> ring, double thickness) {
        int n = ring.size();
        for (int i = 0; i < n; i++) {
            Point p = ring.get(i);
            // The modulo closes the ring by joining the last vertex back to the first.
            Point q = ring.get((i + 1) % n);
            Vec3 p0 = world(cap, sign, p, 0);
            Vec3 q0 = world(cap, sign, q, 0);
            Vec3 q1 = world(cap, sign, q, thickness);
            Vec3 p1 = world(cap, sign, p, thickness);
            // Each quad p0,q0,q1,p1 is split along the diagonal p0-q1.
            tris.add(sign < 0 ? new Tri3(p0, q1, q0) : new Tri3(p0, q0, q1));
            tris.add(sign < 0 ? new Tri3(p0, p1, q1) : new Tri3(p0, q1, p1));
        }
    }

    /** Signed axial distance from {@code cap}.origin to {@code f}.origin along {@code cap}.normal. */
    private static double axialOffset(FaceContour f, FaceContour cap) {
        double dx = f.origin().x() - cap.origin().x();
        double dy = f.origin().y() - cap.origin().y();
        double dz = f.origin().z() - cap.origin().z();
        return dx * cap.normal().x() + dy * cap.normal().y() + dz * cap.normal().z();
    }

    private static double normalDot(FaceContour x, FaceContour y) {
        return x.normal().x() * y.normal().x()
                + x.normal().y() * y.normal().y()
                + x.normal().z() * y.normal().z();
    }

    private static Vec3 world(FaceContour cap, double sign, Point p, double d) {
        double u = p.x();
        double v = p.y();
        // The sign flips the normal offset so that a positive d always moves toward the opposite
        // cap.
        double e = sign * d;
        double wx = cap.origin().x() + cap.xAxis().x() * u + cap.yAxis().x() * v + cap.normal().x() * e;
        double wy = cap.origin().y() + cap.xAxis().y() * u + cap.yAxis().y() * v + cap.normal().y() * e;
        double wz = cap.origin().z() + cap.xAxis().z() * u + cap.yAxis().z() * v + cap.normal().z() * e;
        return new Vec3(wx, wy, wz);
    }
}
