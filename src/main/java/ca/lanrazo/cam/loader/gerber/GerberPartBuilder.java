package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Turns interpreted Gerber drawings into {@link Part}s: outline segment runs
 * into an outline part, or per-net copper polygons into a copper part.
 */
final class GerberPartBuilder {

    private GerberPartBuilder() {}

    /**
     * Copper {@link Part} from per-net dark polygons and clear polygons (named by net).
     * Each net's dark polygons are unioned to merge overlapping flashes/strokes, then
     * the unified clear mask is subtracted.  Multi-sub-region results are emitted as
     * separate paths.  Pass {@code layerTag = null} for "copper".
     */
    static Part copperPart(Path filePath,
                            Map<String, List<Polygon>> darkByNet,
                            List<Polygon> clearPolys,
                            @Nullable String layerTag) {
        // null rather than an empty set signals that no subtraction is needed.
        PolygonSet clears = clearPolys.isEmpty() ? null : GerberGeometry.unionAll(clearPolys);
        String layer = (layerTag != null) ? layerTag : "copper";
        List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
        // All nets share the same clear mask, so clear polarity cuts every net equally.
        for (Map.Entry<String, List<Polygon>> e : darkByNet.entrySet())
            emitNetRegions(e.getKey(), e.getValue(), clears, layer, paths);
        // TreeSet orders paths by their own ordering, so output order does not follow net
        // insertion order.
        return new BasePart(GerberGeometry.baseName(filePath), new TreeSet<>(paths));
    }

    /**
     * Union {@code polys}, subtract {@code clears}, and emit each outer boundary
     * of the result as a separate {@link ca.lanrazo.cam.geometry.Path} tagged
     * with {@code net}.
     */
    private static void emitNetRegions(String net, List<Polygon> polys,
                                        @Nullable PolygonSet clears,
                                        String layer,
                                        List<ca.lanrazo.cam.geometry.Path> paths) {
        PolygonSet copper = GerberGeometry.unionAll(polys);
        if (clears != null && !copper.isEmpty())
            copper = copper.difference(clears, FillRule.NON_ZERO);
        if (copper == null || copper.isEmpty()) return;
        List<Polygon> regions = copper.outerBoundaries();
        for (int i = 0; i < regions.size(); i++) {
            String label = net.isEmpty() ? layer : layer + "-" + net;
            // LinkedHashMap preserves insertion order for stable output.
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("role", "copper");
            attrs.put("layer", layer);
            if (!net.isEmpty()) attrs.put("net", net);
            ca.lanrazo.cam.geometry.Path path = PolygonConverter.toPath(
                    regions.get(i).ensureCCW(), "copper-" + label + "-" + i, attrs);
            // toPath may return null; such regions are silently left out.
            if (path != null) paths.add(path);
        }
    }

    /** {@link Part} from one or more board-outline runs. */
    static Part outlinePart(Path filePath, List<List<PathSegment>> outlineRuns) {
        List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
        for (int r = 0; r < outlineRuns.size(); r++) {
            List<PathSegment> segs = outlineRuns.get(r);
            if (segs.isEmpty()) continue;
            // A run counts as closed when its ends are within 0.01 units of each other.
            boolean closed = segs.get(0).start().distance(segs.get(segs.size() - 1).end()) < 0.01;
            // LinkedHashMap preserves insertion order for stable output.
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("role", "outline");
            attrs.put("layer", "outline");
            paths.add(new BasePath("outline-" + r, segs, closed, attrs));
        }
        return new BasePart(GerberGeometry.baseName(filePath), new TreeSet<>(paths));
    }
}
