package ca.lanrazo.generative.render;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.mark.font.FilledAreas;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.tab.HoldingTabs;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.svg.SvgWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Emits one part's cut and engrave geometry into an SVG writer.
 *
 * <p>Every path carries a class string naming its layer and role, its source
 * block (<code>blk-&lt;token&gt;</code>) and glyph (<code>gly-&lt;n&gt;</code>)
 * where known, the owning scope when scoped, and <code>part-&lt;name&gt;</code>.
 * Cut contours also carry holding-tab and relief markers, each both in flipped
 * sheet coordinates and in the part's own coordinates.
 */
public final class PartSvg {

    private PartSvg() {}

    public static boolean hasEngrave(final Part part) {
        return !part.filled().isEmpty()
                || !part.engrave().isEmpty()
                || !part.engraveStrokes().isEmpty();
    }

    public static boolean hasCut(final Part part) {
        // A part with no outline to cut still counts when it has interior features.
        return part.cutOutline() || !part.features().isEmpty();
    }

    /**
     * The class string for a part group: the part class plus its owning
     * scope class when scoped.
     */
    public static String partClass(final String scope, final String partName) {
        final StringBuilder sb = new StringBuilder("part");
        // A null or empty scope leaves out the scope class, giving "part part-<name>".
        if (scope != null && !scope.isEmpty()) {
            sb.append(' ').append(scope);
        }
        return sb.append(" part-").append(partName).toString();
    }

    /**
     * Wrap a part's cut contours in a {@code cut} group. Emits nothing for a
     * part with nothing to cut, so no empty cut group is left behind.
     */
    public static void emitCutGroup(final SvgWriter writer, final Part part, final String idBase,
                                    final String scope, final double height,
                                    final double cutterRadius, final List<HoldingTabs.Tab> outerTabs,
                                    final List<List<HoldingTabs.Tab>> featureTabs) {
        if (!hasCut(part)) {
            return;
        }
        writer.beginGroup(null, "cut");
        emitCut(writer, part, idBase, scope, height, cutterRadius, outerTabs,
                featureTabs);
        writer.endGroup();
    }

    /**
     * Wrap a part's engrave geometry in an {@code engrave} group, naming fill
     * blocks by {@code fillLabels} (blocks without a label keep their token).
     * Emits nothing for a part with nothing to engrave.
     */
    public static void emitEngraveGroup(final SvgWriter writer, final Part part,
                                        final String idBase, final String scope,
                                        final double height,
                                        final Map<String, String> fillLabels) {
        if (!hasEngrave(part)) {
            return;
        }
        writer.beginGroup(null, "engrave");
        emitEngrave(writer, part, idBase, scope, height, fillLabels);
        writer.endGroup();
    }

    public static void emitCut(final SvgWriter writer, final Part part, final String idBase,
                               final String scope, final double height) {
        // No cutter radius and no tabs: the auto-tab and relief markers below need a positive
        // radius, so this overload emits neither.
        emitCut(writer, part, idBase, scope, height, 0.0, List.of(), List.of());
    }

    public static void emitCut(final SvgWriter writer, final Part part, final String idBase,
                               final String scope, final double height,
                               final double cutterRadius, final List<HoldingTabs.Tab> outerTabEdges,
                               final List<List<HoldingTabs.Tab>> featureTabEdges) {
        // The outline is emitted only when the part asks for it; features are cut either way.
        if (part.cutOutline()) {
            writer.addPath(Geometry.flipY(Geometry.toFittedPath(part.outline()), height),
                    true, idBase + "-outline",
                    contourTag("contour_outside", "", scope, part.name(), part.outline(),
                            height, cutterRadius, outerTabEdges, false));
        }
        int i = 0;
        for (final Polygon feature : part.features()) {
            // Missing tab lists count as no tabs, but featureBlocks and featureAutoTabs are
            // indexed without a check and must be as long as features.
            final List<HoldingTabs.Tab> slugEdges = i < featureTabEdges.size() ? featureTabEdges.get(i) : List.of();
            writer.addPath(Geometry.flipY(Geometry.toFittedPath(feature), height),
                    true, idBase + "-cut-" + i,
                    contourTag("contour_inside", part.featureBlocks().get(i), scope,
                            part.name(), feature, height, cutterRadius, slugEdges,
                            part.featureAutoTabs().get(i).booleanValue()));
            i++;
        }
    }

    public static void emitEngrave(final SvgWriter writer, final Part part, final String idBase,
                                   final String scope, final double height) {
        emitEngrave(writer, part, idBase, scope, height, Map.of());
    }

    public static void emitEngrave(final SvgWriter writer, final Part part, final String idBase,
                                   final String scope, final double height,
                                   final Map<String, String> fillLabels) {
        emitFilled(writer, part, idBase, scope, height, fillLabels);
        int e = 0;
        for (final Polygon mark : part.engrave()) {
            writer.addPath(Geometry.flipY(Geometry.toFittedPath(mark), height),
                    true, idBase + "-engrave-" + e++, tag("engrave", "contour", "", -1, scope, part.name()));
        }
        emitScore(writer, part, idBase, scope, height);
    }

    /** Emit filled marks, one path per filled area for each block and glyph. */
    private static void emitFilled(final SvgWriter writer, final Part part, final String idBase,
                                   final String scope, final double height,
                                   final Map<String, String> fillLabels) {
        int f = 0;
        final Map<String, Map<Integer, List<Polygon>>> byBlockGlyph = bucketFilled(
                part.filled(), part.filledBlocks(), part.filledGlyphs());
        for (final Map.Entry<String, Map<Integer, List<Polygon>>> block : byBlockGlyph.entrySet()) {
            // Blocks without a label keep their token.
            final String label = fillLabels.getOrDefault(block.getKey(), block.getKey());
            for (final Map.Entry<Integer, List<Polygon>> glyph : block.getValue().entrySet()) {
                // Each grouped area becomes one path with several subpaths, so holes stay within
                // their area in one fill.
                for (final List<Polygon> area : FilledAreas.group(glyph.getValue())) {
                    final List<PathFitter.FittedPath> subpaths = new ArrayList<>(area.size());
                    for (final Polygon ring : area) {
                        subpaths.add(Geometry.flipY(Geometry.toFittedPath(ring), height));
                    }
                    // The counter f runs across all blocks and glyphs, keeping fill ids unique
                    // within a part.
                    writer.addPath(subpaths, true, idBase + "-fill-" + f++,
                            tag("engrave", "filled", label, glyph.getKey(), scope, part.name()));
                }
            }
        }
    }

    /** Emit open score strokes, tagged with their block and glyph. */
    private static void emitScore(final SvgWriter writer, final Part part, final String idBase,
                                  final String scope, final double height) {
        final List<PathFitter.FittedPath> strokes = part.engraveStrokes();
        final List<String> strokeBlocks = part.engraveStrokeBlocks();
        final List<Integer> strokeGlyphs = part.engraveStrokeGlyphs();
        // Stroke blocks and glyphs are parallel lists read by the same index and must be as long
        // as the strokes.
        for (int s = 0; s < strokes.size(); s++) {
            // Score strokes are open paths, unlike every other emitted path.
            writer.addPath(Geometry.flipY(strokes.get(s), height),
                    false, idBase + "-score-" + s,
                    tag("engrave", "score", strokeBlocks.get(s), strokeGlyphs.get(s), scope, part.name()));
        }
    }

    /** Group the parallel filled lists by block, then by glyph, keeping their order. */
    private static Map<String, Map<Integer, List<Polygon>>> bucketFilled(
            final List<Polygon> filled, final List<String> blocks, final List<Integer> glyphs) {
        final Map<String, Map<Integer, List<Polygon>>> buckets = new LinkedHashMap<>();
        for (int i = 0; i < filled.size(); i++) {
            // LinkedHashMap at both levels keeps first-seen order of blocks and glyphs, so output
            // order and fill ids follow the input order.
            buckets.computeIfAbsent(blocks.get(i), k -> new LinkedHashMap<>())
                    .computeIfAbsent(glyphs.get(i), k -> new ArrayList<>()).add(filled.get(i));
        }
        return buckets;
    }

    /** A class string: layer, role, block (when set), scope (when scoped), part. */
    private static String tag(final String layer, final String role, final String block,
                              final String scope, final String partName) {
        return tag(layer, role, block, -1, scope, partName);
    }

    /** As above, plus a {@code gly-<n>} segment when {@code glyph} is not negative. */
    private static String tag(final String layer, final String role, final String block,
                              final int glyph, final String scope, final String partName) {
        final StringBuilder sb = new StringBuilder(layer).append(' ').append(role);
        if (block != null && !block.isEmpty()) {
            sb.append(" blk-").append(block);
        }
        // A negative glyph, as passed for plain engrave contours, leaves out the gly segment.
        if (glyph >= 0) {
            sb.append(" gly-").append(glyph);
        }
        if (scope != null && !scope.isEmpty()) {
            sb.append(' ').append(scope);
        }
        return sb.append(" part-").append(partName).toString();
    }

    /** As {@link #tag}, plus the contour's holding tabs and relief markers. */
    private static String contourTag(final String role, final String block, final String scope,
                                     final String partName, final Polygon contour,
                                     final double height, final double cutterRadius,
                                     final List<HoldingTabs.Tab> tabEdges,
                                     final boolean autoHoldingTabs) {
        final StringBuilder sb = new StringBuilder(tag("cut", role, block, scope, partName));
        // The auto-tab marker needs both the flag and a positive radius; the radius-free overload
        // never sets it.
        if (autoHoldingTabs && cutterRadius > 0.0) {
            sb.append(" holdtabs-auto");
        }
        if (!tabEdges.isEmpty()) {
            sb.append(" holdtabs");
            for (final HoldingTabs.Tab tab : tabEdges) {
                // tab@ uses the flipped sheet Y, tabcam@ the part's own Y.
                final Point centre = HoldingTabs.centre(contour, tab);
                // Each tab prints edge and t twice, once with Y flipped by height and once as is;
                // with height 1200 a centre at y=100 gives 1100 for tab@ and 100 for tabcam@.
                sb.append(String.format(Locale.ROOT, " tab@%d:%.3f=%.3f,%.3f tabcam@%d:%.3f=%.3f,%.3f",
                        tab.edge(), Double.valueOf(tab.t()),
                        Double.valueOf(centre.x()), Double.valueOf(height - centre.y()),
                        tab.edge(), Double.valueOf(tab.t()),
                        Double.valueOf(centre.x()), Double.valueOf(centre.y())));
            }
        }
        // Relief treats only inside contours as holes; the outline is checked as an outer contour.
        appendRelief(sb, "contour_inside".equals(role), contour, height, cutterRadius);
        return sb.toString();
    }

    private static void appendRelief(final StringBuilder sb, final boolean hole,
                                     final Polygon contour, final double height,
                                     final double cutterRadius) {
        final Relief.Style style = Relief.style(contour, hole, cutterRadius);
        // A null style means no relief marker at all for this contour.
        if (style == null) {
            return;
        }
        sb.append(style == Relief.Style.LONG_WALL ? " relief-longwall" : " relief-corner");
        for (final Relief.Corner corner : Relief.corners(contour, hole, cutterRadius)) {
            final Point point = corner.point();
            final String token = corner.style() == Relief.Style.LONG_WALL ? "longwall" : "corner";
            // Each corner is written in flipped sheet Y and in the part's own Y, in the same way
            // as tabs.
            sb.append(String.format(Locale.ROOT, " relief@%.3f,%.3f:%s reliefcam@%.3f,%.3f:%s",
                    Double.valueOf(point.x()), Double.valueOf(height - point.y()), token,
                    Double.valueOf(point.x()), Double.valueOf(point.y()), token));
        }
    }
}
