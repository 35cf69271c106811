package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fill-trimmed domain handling for {@link MedialAxisComputer}: when a fill offset is
 * given, the region is inset by {@code fillOffset} and the skeleton is computed on the
 * boundary band between the region and that inset instead of on the whole region.
 * <ul>
 *   <li>If the inset vanishes, or the band is empty, the skeleton of the full region is
 *       computed instead.</li>
 *   <li>Otherwise every outer boundary of the band, together with the holes assigned to
 *       it, is computed separately and the resulting paths are merged.</li>
 * </ul>
 */
final class FillTrimmedDomain {

    private FillTrimmedDomain() {}

    /**
     * Computes the vCarve skeleton for {@code edge}, restricted to the band of width
     * {@code fillOffset} along the region's walls when that band exists.
     *
     * @param computer the computer whose base (non-fill) {@code compute} is used
     */
    static MedialAxisComputer.MedialAxisResult compute(MedialAxisComputer computer, Path edge, List<Path> islands,
            double fillOffset) {
        // A zero or negative offset means no fill trimming, so the whole region's skeleton is
        // computed directly.
        if (fillOffset <= 0.0) return computer.compute(edge, islands);
        PolygonSet region = PolygonConverter.toPolygonSet(edge, islands);
        // The wall band is the region minus its fillOffset inset. If the inset vanishes
        // there is no band to restrict to, so the full region is used.
        PolygonSet inner = region.offset(-fillOffset, OffsetOptions.defaults());
        // An empty inset means the offset consumed the whole region; there is no band, so the
        // plain computation is used.
        if (inner.outerBoundaries().isEmpty()) return computer.compute(edge, islands);
        PolygonSet band = region.difference(inner);
        if (band.isEmpty()) return computer.compute(edge, islands);
        List<MedialAxisComputer.MedialPath> merged = new ArrayList<>();
        // Each outer boundary with its holes is computed on its own, so skeletons of separate band
        // pieces never join each other.
        for (Component component : components(band)) {
            Path faceEdge = PolygonConverter.toPath(component.outer(), "vcarve-wall");
            // A component whose outer cannot be turned into a path is skipped rather than failing
            // the whole result.
            if (faceEdge == null) continue;
            merged.addAll(computer.compute(faceEdge, toPaths(component.holes())).getPaths());
        }
        return new MedialAxisComputer.MedialAxisResult(merged);
    }

    private static List<Path> toPaths(java.util.List<Polygon> holes) {
        List<Path> paths = new ArrayList<>(holes.size());
        for (int i = 0; i < holes.size(); i++) {
            // Holes are named by index, so names stay distinct within one component; null
            // conversions are dropped.
            Path p = PolygonConverter.toPath(holes.get(i), "vcarve-wall-hole-" + i);
            if (p != null) paths.add(p);
        }
        return paths;
    }

    /** One band component: its outer boundary and the holes that belong to it. */
    private record Component(Polygon outer, List<Polygon> holes) {}

    private static List<Component> components(PolygonSet band) {
        List<Polygon> outers = band.outerBoundaries();
        List<List<Polygon>> holeLists = new ArrayList<>();
        for (int i = 0; i < outers.size(); i++) holeLists.add(new ArrayList<>());
        for (Polygon hole : band.holes()) {
            int owner = ownerOf(hole, outers);
            // A hole no outer can own is dropped and never reaches any component.
            if (owner >= 0) holeLists.get(owner).add(hole);
        }
        List<Component> components = new ArrayList<>(outers.size());
        for (int i = 0; i < outers.size(); i++) {
            components.add(new Component(outers.get(i), holeLists.get(i)));
        }
        return components;
    }

    /**
     * The outer whose bounding box contains the hole's centroid and whose area exceeds
     * the hole's, preferring the smallest such outer so nested components stay separated.
     * Returns {@code -1} if none qualifies.
     */
    private static int ownerOf(Polygon hole, List<Polygon> outers) {
        Point c = hole.centroid();
        double holeArea = hole.absArea();
        int best = -1;
        double bestArea = Double.MAX_VALUE;
        for (int i = 0; i < outers.size(); i++) {
            Polygon outer = outers.get(i);
            double area = outer.absArea();
            // Only a bounding-box test, not a point-in-polygon test. Keeping the smallest
            // qualifying outer makes a hole inside a nested component go to the innermost one, not
            // an enclosing one.
            if (area > holeArea && area < bestArea && outer.bounds().contains(c)) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }
}
