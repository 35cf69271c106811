package ca.lanrazo.generative.assembly.mesh;

import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.Triangulator;
import ca.lanrazo.polygon.offset.OpenPathOffsetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tessellates a built {@link SpatialAssembly} into a triangle mesh by extruding each part's outline.
 *
 * <p>A part is an extruded panel (its {@link Part}) carried into space by its {@link PlacedPart#frame()};
 * through holes live in {@link Part#features()} as rings. So each part tessellates as:</p>
 * <ul>
 *   <li><b>Caps</b> = the outline triangulated with the through-holes as holes, two skins: one at
 *       z = 0 and one at z = thickness.</li>
 *   <li><b>Walls</b> = each ring (outline + every through-hole) swept along z.</li>
 *   <li><b>Pockets</b> = engrave marks recessed {@link #ENGRAVE_DEPTH} into the z = 0 face.</li>
 * </ul>
 * All parts are written in world space (frame transform applied).
 */
public final class AssemblyMesh {

    /** Flattening tolerance: the outline and hole rings are walked to straight segments within this chord. */
    private static final double CHORD = 0.4;
    /** Engrave-pocket depth (mm); a shallow groove, not a through cut. */
    private static final double ENGRAVE_DEPTH = 0.6;
    /** Stroke-engrave line half-width that open strokes are buffered to before merging (mm). */
    private static final double STROKE_HALF_WIDTH = 0.3;

    private AssemblyMesh() {
        // utility
    }

    /** Every part's extruded panel in world space, as one triangle soup (unscaled mm). */
    public static List<Tri3> of(SpatialAssembly assembly) {
        // Concatenates the soups of every part in part order. No welding or deduplication is done
        // across parts.
        final List<Tri3> tris = new ArrayList<>();
        for (final PlacedPart placed : assembly.parts()) {
            tris.addAll(ofPart(placed));
        }
        return tris;
    }

    /**
     * A <b>single</b> part's extruded panel (its outline + through holes, carried by its frame)
     * as a self-contained triangle soup (unscaled mm).
     */
    public static List<Tri3> ofPart(PlacedPart placed) {
        final Part part = placed.part();
        final Frame frame = placed.frame();
        final double t = part.thickness();

        // The outline is forced to CCW so the cap and wall windings below have a known
        // orientation.
        final List<Point> outer = part.outline().linearized(CHORD).ensureCCW().vertices();
        // Hole rings keep their own orientation, so their walls wind opposite to the outline's
        // walls only if the features arrive clockwise.
        final List<List<Point>> features = rings(part.features());

        // Recessed engrave pockets: stop-depth grooves from the z = 0 face that don't reach the other face.
        final List<List<Point>> pockets = pocketRegions(part);
        // The z = 0 cap gets the pockets cut out as extra holes, and the pocket floors fill those
        // holes at ENGRAVE_DEPTH. The top cap leaves the pockets out because they don't reach that
        // face.
        final List<List<Point>> outerHoles = new ArrayList<>(features);
        outerHoles.addAll(pockets);

        final List<Tri3> tris = new ArrayList<>();
        // Both caps use the same winding flip as the pocket floors, so the z = 0 cap faces away
        // from the panel.
        cap(tris, frame, Triangulator.triangulateWithHoles(outer, outerHoles), 0, true);
        cap(tris, frame, Triangulator.triangulateWithHoles(outer, features), t, false);
        wall(tris, frame, outer, 0, t);
        for (final List<Point> hole : features) {
            wall(tris, frame, hole, 0, t);
        }
        // Each pocket is a shallow stop groove: a floor at the engrave depth plus its side walls.
        for (final List<Point> pocket : pockets) {
            // Pockets are triangulated with no holes, so a mark's inner islands, such as the
            // counter of a letter, are recessed along with the rest of the region.
            cap(tris, frame, Triangulator.triangulateWithHoles(pocket, List.of()), ENGRAVE_DEPTH, true);
            wall(tris, frame, pocket, ENGRAVE_DEPTH, 0);
        }
        return tris;
    }

    /**
     * Every recessed engrave region (closed contours + filled areas + open strokes buffered to a line), merged
     * and returned as CCW outer rings in part-local mm.
     */
    private static List<List<Point>> pocketRegions(Part part) {
        PolygonSet marks = PolygonSet.empty();
        for (final Polygon contour : part.engrave()) {
            // Unions every mark type into one set, so overlapping marks become one pocket with no
            // doubled walls.
            marks = marks.union(new PolygonSet(contour));
        }
        for (final Polygon area : part.filled()) {
            marks = marks.union(new PolygonSet(area));
        }
        for (final PathFitter.FittedPath stroke : part.engraveStrokes()) {
            // Open strokes have no area, so each one is buffered 0.3 mm either side into a 0.6 mm
            // wide line before it can be unioned.
            marks = marks.union(OpenPathOffsetter.offset(stroke.vertices(), STROKE_HALF_WIDTH));
        }
        final List<List<Point>> regions = new ArrayList<>();
        // Keeps outer boundaries only, which matches the hole-free pocket floors above.
        for (final Polygon ring : marks.outerBoundaries()) {
            regions.add(ring.linearized(CHORD).ensureCCW().vertices());
        }
        return regions;
    }

    /** Each polygon linearized to a ring of vertices, keeping its own orientation. */
    private static List<List<Point>> rings(List<Polygon> polys) {
        final List<List<Point>> out = new ArrayList<>();
        for (final Polygon poly : polys) {
            out.add(poly.linearized(CHORD).vertices());
        }
        return out;
    }

    /**
     * Cap a triangle set at part-local height {@code z}. With {@code outward} set, each triangle's winding is
     * reversed.
     */
    private static void cap(List<Tri3> tris, Frame frame, List<Point[]> face, double z, boolean outward) {
        for (final Point[] tri : face) {
            final Vec3 a = world(frame, tri[0], z);
            final Vec3 b = world(frame, tri[1], z);
            final Vec3 c = world(frame, tri[2], z);
            // Swapping b and c reverses the normal, which is used for faces that must point the
            // other way from the +w cap.
            tris.add(outward ? new Tri3(a, c, b) : new Tri3(a, b, c));
        }
    }

    /** Sweep a ring along part-local z from {@code z0} to {@code z1}, two triangles per edge. */
    private static void wall(List<Tri3> tris, Frame frame, List<Point> ring, double z0, double z1) {
        final int n = ring.size();
        for (int i = 0; i < n; i++) {
            final Point p = ring.get(i);
            // The modulo closes the ring by joining the last vertex back to the first. A ring with
            // fewer than 3 points gives degenerate triangles.
            final Point q = ring.get((i + 1) % n);
            final Vec3 pLow = world(frame, p, z0);
            final Vec3 qLow = world(frame, q, z0);
            final Vec3 pHigh = world(frame, p, z1);
            final Vec3 qHigh = world(frame, q, z1);
            // Each edge becomes a quad split along the pLow–qHigh diagonal. Its facing follows the
            // direction the ring runs.
            tris.add(new Tri3(pLow, qLow, qHigh));
            tris.add(new Tri3(pLow, qHigh, pHigh));
        }
    }

    private static Vec3 world(Frame frame, Point p, double z) {
        return frame.toWorld(p.x(), p.y(), z);
    }
}
