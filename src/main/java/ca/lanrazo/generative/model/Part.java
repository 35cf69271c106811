package ca.lanrazo.generative.model;

import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named 2D part: an outline, the features drawn on it, pockets to engrave,
 * filled areas, windows to cut, engrave strokes, a grain direction, and a
 * known thickness.
 */
public record Part(String name, Polygon outline, List<Polygon> features, List<String> featureBlocks,
        List<Boolean> featureAutoTabs,
        List<Polygon> engrave, List<Polygon> filled, List<String> filledBlocks, List<Integer> filledGlyphs,
        List<Polygon> windows, List<PathFitter.FittedPath> engraveStrokes, List<String> engraveStrokeBlocks,
        List<Integer> engraveStrokeGlyphs, Grain grain, double thickness, List<Integer> noTabEdges, boolean cutOutline) {

    /** Invariant: block/glyph tokens are parallel to their geometry lists;
     * a mismatch is a caller defect and would mis-pair tokens with geometry. */
    public Part {
        // Each list is copied before the size check so the check sees exactly what the record
        // holds.
        features = List.copyOf(features);
        featureBlocks = List.copyOf(featureBlocks);
        featureAutoTabs = List.copyOf(featureAutoTabs);
        engrave = List.copyOf(engrave);
        filled = List.copyOf(filled);
        filledBlocks = List.copyOf(filledBlocks);
        filledGlyphs = List.copyOf(filledGlyphs);
        windows = List.copyOf(windows);
        engraveStrokes = List.copyOf(engraveStrokes);
        engraveStrokeBlocks = List.copyOf(engraveStrokeBlocks);
        engraveStrokeGlyphs = List.copyOf(engraveStrokeGlyphs);
        noTabEdges = List.copyOf(noTabEdges);
        // Every token list must match its geometry list index for index: block and glyph i belong
        // to geometry i.
        if (featureBlocks.size() != features.size()
                || featureAutoTabs.size() != features.size()
                || filledBlocks.size() != filled.size()
                || engraveStrokeBlocks.size() != engraveStrokes.size()
                || filledGlyphs.size() != filled.size()
                || engraveStrokeGlyphs.size() != engraveStrokes.size()) {
            throw new IllegalArgumentException(
                    "block/glyph tokens must be parallel to their geometry");
        }
    }

    /**
     * Convenience constructor: features get empty blocks and no auto-tabs, filled areas and
     * engrave strokes get no glyph index, no edge is tab-free, and the outline is cut.
     */
    public Part(String name, Polygon outline, List<Polygon> features, List<Polygon> engrave,
            List<Polygon> filled, List<String> filledBlocks, List<Polygon> windows,
            List<PathFitter.FittedPath> engraveStrokes, List<String> engraveStrokeBlocks,
            Grain grain, double thickness) {
        // Filler lists are sized from the geometry lists so the parallel-size check in the
        // canonical constructor passes.
        this(name, outline, features, noBlocks(features.size()), noAuto(features.size()), engrave, filled, filledBlocks,
        noGlyphs(filled.size()), windows, engraveStrokes, engraveStrokeBlocks,
        noGlyphs(engraveStrokes.size()), grain, thickness, List.of(), true);
    }

    private static List<Integer> noGlyphs(int n) {
        List<Integer> out = new ArrayList<>(n);
        // -1 means no glyph index, matching the default used by withFilled and withEngraveStroke.
        for (int i = 0; i < n; i++) out.add(-1);
        return out;
    }

    private static List<String> noBlocks(int n) {
        List<String> out = new ArrayList<>(n);
        // An empty string is the "no block" token, as used by the shorter withFeature overloads.
        for (int i = 0; i < n; i++) out.add("");
        return out;
    }

    private static List<Boolean> noAuto(int n) {
        List<Boolean> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(false);
        return out;
    }

    /** A part outline with nothing drawn on it yet — contours, pockets, and cuts are added. */
    public static Part of(String name, Polygon outline, Grain grain, double thickness) {
        // Every list starts empty, so the parallel-size invariant holds trivially.
        return new Part(name, outline, List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), grain, thickness);
    }

    /** Which outline edges must NOT receive tabs, by edge index. */
    public Part withNoTabEdges(Collection<Integer> edges) {
        // noTabEdges is replaced wholesale, not added to; passing an empty collection clears it.
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, engrave, filled, filledBlocks, filledGlyphs, windows,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, List.copyOf(edges), cutOutline);
    }

    /** This part with its outline not cut; everything else is kept. */
    public Part engraveOnly() {
        // Only cutOutline changes; features, engravings and tab exclusions stay.
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, engrave, filled, filledBlocks,
                filledGlyphs, windows, engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness,
                noTabEdges, false);
    }

    public Part withName(String newName) {
        return new Part(newName, outline, features, featureBlocks, featureAutoTabs, engrave, filled, filledBlocks, filledGlyphs, windows,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, noTabEdges, cutOutline);
    }

    /** Interior cutouts / drillable regions. */
    public Part withFeature(Polygon feature) {
        return withFeature(feature, "");
    }

    public Part withFeature(Polygon feature, String block) {
        return withFeature(feature, block, false);
    }

    public Part withFeature(Polygon feature, String block, boolean autoTab) {
        // Geometry and its tokens are appended together so index i stays paired across the three
        // lists.
        List<Polygon> next = new ArrayList<>(features);
        next.add(feature);
        List<String> nextBlocks = new ArrayList<>(featureBlocks);
        nextBlocks.add(block);
        List<Boolean> nextAuto = new ArrayList<>(featureAutoTabs);
        nextAuto.add(autoTab);
        return new Part(name, outline, next, nextBlocks, nextAuto, engrave, filled, filledBlocks, filledGlyphs, windows,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, noTabEdges, cutOutline);
    }

    /** A pocket to engrave — a closed region to hollow. */
    public Part withEngrave(Polygon mark) {
        List<Polygon> next = new ArrayList<>(engrave);
        next.add(mark);
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, next, filled, filledBlocks, filledGlyphs, windows,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, noTabEdges, cutOutline);
    }

    /** A filled region, with an optional block token and glyph index (-1 for none). */
    public Part withFilled(Polygon area) {
        return withFilled(area, "");
    }

    public Part withFilled(Polygon area, String block) {
        return withFilled(area, block, -1);
    }

    public Part withFilled(Polygon area, String block, int glyph) {
        // Area, block and glyph grow in lockstep to keep the parallel-size invariant.
        List<Polygon> next = new ArrayList<>(filled);
        next.add(area);
        List<String> nextBlocks = new ArrayList<>(filledBlocks);
        nextBlocks.add(block);
        List<Integer> nextGlyphs = new ArrayList<>(filledGlyphs);
        nextGlyphs.add(glyph);
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, engrave, next, nextBlocks, nextGlyphs, windows,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, noTabEdges, cutOutline);
    }

    /** A window — an opening cut through the part. */
    public Part withWindow(Polygon opening) {
        List<Polygon> next = new ArrayList<>(windows);
        next.add(opening);
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, engrave, filled, filledBlocks, filledGlyphs, next,
                engraveStrokes, engraveStrokeBlocks, engraveStrokeGlyphs, grain, thickness, noTabEdges, cutOutline);
    }

    /** An open engrave path with fitted curve output. */
    public Part withEngraveStroke(PathFitter.FittedPath stroke) {
        return withEngraveStroke(stroke, "");
    }

    public Part withEngraveStroke(PathFitter.FittedPath stroke, String block) {
        return withEngraveStroke(stroke, block, -1);
    }

    public Part withEngraveStroke(PathFitter.FittedPath stroke, String block, int glyph) {
        // Stroke, block and glyph are appended together for the same parallel-list invariant.
        List<PathFitter.FittedPath> next = new ArrayList<>(engraveStrokes);
        next.add(stroke);
        List<String> nextBlocks = new ArrayList<>(engraveStrokeBlocks);
        nextBlocks.add(block);
        List<Integer> nextGlyphs = new ArrayList<>(engraveStrokeGlyphs);
        nextGlyphs.add(glyph);
        return new Part(name, outline, features, featureBlocks, featureAutoTabs, engrave, filled, filledBlocks, filledGlyphs, windows,
                next, nextBlocks, nextGlyphs, grain, thickness, noTabEdges, cutOutline);
    }
}
