package ca.lanrazo.tenon.server.cam;

import java.util.ArrayList;
import java.util.List;

/**
 * The CAM operations of one panel, in cutting order: the engraving first (score lines, engraved
 * regions, then the fill and its outline), then the inner contours, and the outer contours last so
 * a part is cut free only once everything on it is done.
 */
final class CamOperations {

    /**
     * Each constant is a class glob: a prefix of a path's class attribute followed by *. The part
     * before * is what selects the paths.
     */
    static final String SCORE_PATHS = "engrave score*";
    static final String ENGRAVE_PATHS = "engrave contour*";
    static final String FILLED_PATHS = "engrave filled*";
    static final String INSIDE_PATHS = "cut contour_inside*";
    static final String OUTSIDE_PATHS = "cut contour_outside*";

    private CamOperations() {}

    /**
     * The operations for a panel.
     *
     * @param engrave       whether the panel carries engraving; without it no engrave operation is planned
     * @param vcarveFill    fill the filled areas by v-carving rather than pocketing
     * @param outlineFilled also score the outlines of the filled areas
     */
    static List<CamOp> forPanel(String engraveTool, String fillTool, String cutTool,
            boolean engrave, boolean vcarveFill, boolean outlineFilled) {
        List<CamOp> ops = new ArrayList<>();
        // Without engraving, only the two cuts are planned; they are planned in every case.
        if (engrave) {
            ops.add(new CamOp(CamOp.Kind.SCORE, "Score", engraveTool, SCORE_PATHS));
            ops.add(new CamOp(CamOp.Kind.ENGRAVE, "Engrave", engraveTool, ENGRAVE_PATHS));
            ops.add(vcarveFill
                    ? new CamOp(CamOp.Kind.FILL_VCARVE, "Fill (v-carve)", fillTool, FILLED_PATHS)
                    : new CamOp(CamOp.Kind.FILL_POCKET, "Fill (pocket)", fillTool, FILLED_PATHS));
            if (outlineFilled) {
                // The outline runs over the same filled paths but uses the engrave tool, not the
                // fill tool.
                ops.add(new CamOp(CamOp.Kind.FILL_OUTLINE, "Fill outline", engraveTool, FILLED_PATHS));
            }
        }
        ops.add(new CamOp(CamOp.Kind.CUT_INSIDE, "Cut inside", cutTool, INSIDE_PATHS));
        // The outside cut stays last so a part is freed only after every other operation on it is
        // done.
        ops.add(new CamOp(CamOp.Kind.CUT_OUTSIDE, "Cut outside", cutTool, OUTSIDE_PATHS));
        return ops;
    }
}
