package ca.lanrazo.tenon.api.cam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pre-flight checks on a CAM configuration: catch settings that won't cut as intended before the operator
 * exports. Pure — the tools and stock thickness are inputs.
 *
 * <p>A shallow fill or score is the normal case and is not warned about. The depths flagged are a fill pass that
 * reaches the bottom of the material (it cuts the area out where it meant to decorate), and a score that reaches
 * the bottom (it cuts the part apart where it meant to mark one face).
 */
public final class CamPreflight {

    public static final String FILL_CUTS_THROUGH = "fill_cuts_through";
    public static final String SCORE_CUTS_THROUGH = "score_cuts_through";
    /** A v-carve fill selected while the fill tool is not a V-bit. A v-carve varies its depth along the shape's
     *  spine, which needs a tapered bit. */
    public static final String VCARVE_NEEDS_VBIT = "vcarve_needs_vbit";

    private CamPreflight() {}

    /**
     * The warnings for {@code cam} on stock of {@code thicknessMm}, in stable order, with the engrave and fill
     * tools looked up by preset id in {@code tools}. Empty when nothing is wrong.
     */
    public static List<CamWarning> check(CamSettings cam, List<CamTool> tools, double thicknessMm) {
        // Fill tool is looked up by the effective preset, so with no fill tool set the engrave
        // tool's preset is checked for the v-carve rule.
        return check(cam, byPresetId(tools, cam.engraveTool()), byPresetId(tools, cam.effectiveFillTool()), thicknessMm);
    }

    /**
     * Returns null for a null preset id or one not in the list; the first match wins when ids
     * repeat.
     */
    private static CamTool byPresetId(List<CamTool> tools, String presetId) {
        if (presetId == null) return null;
        return tools.stream().filter(t -> presetId.equals(t.presetId())).findFirst().orElse(null);
    }

    /**
     * As {@link #check(CamSettings, List, double)}, with the engrave tool resolved to {@code engraveTool} and the
     * fill tool to {@code fillTool} — either may be {@code null} when its preset is missing. The v-carve check
     * reads the fill tool.
     */
    public static List<CamWarning> check(CamSettings cam, CamTool engraveTool, CamTool fillTool, double thicknessMm) {
        List<CamWarning> warnings = new ArrayList<>();
        // Depth and v-carve checks apply only to a router engrave; a laser engrave doesn't cut into the stock.
        boolean routerEngrave = !"laser".equals(cam.engraveMachine());
        // Zero or negative thickness means the stock depth is unknown, so no depth comparison is
        // made rather than flagging every depth.
        if (routerEngrave && thicknessMm > 0) {
            addDepthWarnings(warnings, cam, thicknessMm);
        }
        // A missing fill tool gives no v-carve warning, because there is no bit to judge.
        if (routerEngrave && cam.vcarveFill() && fillTool != null && !fillTool.isVBit()) {
            warnings.add(new CamWarning(VCARVE_NEEDS_VBIT,
                    "V-carve fill is selected but " + fillTool.name() + " is not a V-bit"
                    + " — a v-carve varies its depth along the shape's spine, which needs a tapered bit."
                    + " Choose a V-bit or switch the fill to Pocket."));
        }
        // Immutable copy, so callers cannot alter the returned warnings.
        return List.copyOf(warnings);
    }

    /**
     * Uses >=, so a depth equal to the stock thickness already counts as cutting through; for
     * example, a 3 mm fill on 3 mm stock is flagged.
     */
    private static void addDepthWarnings(List<CamWarning> warnings, CamSettings cam, double thicknessMm) {
        // A fill pass this deep cuts the filled area out of the part.
        if (cam.fillDepthMm() >= thicknessMm) {
            warnings.add(new CamWarning(FILL_CUTS_THROUGH,
                    "Fill depth " + trim(cam.fillDepthMm()) + " mm reaches through " + trim(thicknessMm) + " mm stock"
                    + " — the filled areas would be cut out rather than engraved."));
        }
        // A score engrave this deep cuts the part in two where it meant to mark one face.
        if (cam.engraveDepthMm() >= thicknessMm) {
            warnings.add(new CamWarning(SCORE_CUTS_THROUGH,
                    "Score depth " + trim(cam.engraveDepthMm()) + " mm reaches through " + trim(thicknessMm) + " mm stock"
                    + " — the scored lines would cut the part apart."));
        }
    }

    /**
     * The fill tool's cutting width at the fill depth; {@code 0} when there is no fill tool.
     */
    public static double fillReachMm(CamSettings cam, CamTool fillTool) {
        // For a V-bit, the width grows with fill depth; for a flat bit, it is the diameter at any
        // depth.
        return fillTool == null ? 0 : fillTool.widthAtDepthMm(cam.fillDepthMm());
    }

    /** A measurement as the operator meant it — {@code 0.1}, not {@code 0.100} — without a locale's decimal comma. */
    private static String trim(double mm) {
        // Trims trailing zeros, then any dangling point, so 0.100 gives "0.1" and 3.000 gives "3".
        // Values are rounded to three decimals first.
        return String.format(Locale.ROOT, "%.3f", mm).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
