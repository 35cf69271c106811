package ca.lanrazo.tenon.api.cam;

/**
 * One design's CAM configuration: the engrave, cut and fill tools (as preset ids), tab holding, material, the
 * machine for engraving and cutting, the fill mode and depth, the score depth, and per-operation laser overrides.
 * The shorter constructors fill the omitted fields with their defaults.
 */
public record CamSettings(String engraveTool, String cutTool, CamTabs tabs,
                          String material, boolean scoreOutlines,
                          String engraveMachine, String cutMachine,
                          String fillMode, double fillDepthMm,
                          LaserOverride engraveLaser, LaserOverride cutLaser,
                          boolean outlineFilled,
                          /** The tool the fill cuts with — a preset id (like {@code engraveTool} /
                           *  {@code cutTool}), or {@code null} to reuse the engrave tool. */
                          String fillTool, LaserOverride fillLaser,
                          /** Score (engrave) depth in mm; &le; 0 falls back to
                           *  {@link #DEFAULT_ENGRAVE_DEPTH_MM}. */
                          double engraveDepthMm) {
    /** Fill mode: constant-depth pocket vs v-carve variable depth. */
    public static final String FILL_POCKET = "pocket";
    public static final String FILL_VCARVE = "vcarve";
    /** Default fill depth in mm — a light single pass. */
    public static final double DEFAULT_FILL_DEPTH_MM = 0.3;
    /** Default score depth in mm — light enough to mark a part without cutting through thin stock. */
    public static final double DEFAULT_ENGRAVE_DEPTH_MM = 0.3;

    public CamSettings(String engraveTool, String cutTool, CamTabs tabs) {
        // Leaves out material, machines and score outlines, then defaults the fill through the
        // seven-argument constructor.
        this(engraveTool, cutTool, tabs, null, false, null, null);
    }

    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material) {
        this(engraveTool, cutTool, tabs, material, false, null, null);
    }

    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines) {
        this(engraveTool, cutTool, tabs, material, scoreOutlines, null, null);
    }

    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines,
                       String engraveMachine, String cutMachine) {
        // Every shorter constructor ends here with a pocket fill at the default depth, so v-carve
        // must be passed explicitly.
        this(engraveTool, cutTool, tabs, material, scoreOutlines, engraveMachine, cutMachine, FILL_POCKET, DEFAULT_FILL_DEPTH_MM);
    }

    /** No per-operation laser overrides. */
    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines,
                       String engraveMachine, String cutMachine, String fillMode, double fillDepthMm) {
        this(engraveTool, cutTool, tabs, material, scoreOutlines, engraveMachine, cutMachine, fillMode, fillDepthMm,
                LaserOverride.none(), LaserOverride.none());
    }

    /** Per-operation laser overrides, no outline fill and no fill tool. */
    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines,
                       String engraveMachine, String cutMachine, String fillMode, double fillDepthMm,
                       LaserOverride engraveLaser, LaserOverride cutLaser) {
        this(engraveTool, cutTool, tabs, material, scoreOutlines, engraveMachine, cutMachine, fillMode, fillDepthMm,
                engraveLaser, cutLaser, false);
    }

    /** No fill tool — the fill reuses the engrave tool. */
    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines,
                       String engraveMachine, String cutMachine, String fillMode, double fillDepthMm,
                       LaserOverride engraveLaser, LaserOverride cutLaser, boolean outlineFilled) {
        // A null fill tool makes effectiveFillTool fall back to the engrave tool.
        this(engraveTool, cutTool, tabs, material, scoreOutlines, engraveMachine, cutMachine, fillMode, fillDepthMm,
                engraveLaser, cutLaser, outlineFilled, null, LaserOverride.none());
    }

    /**
     * No score depth given — uses {@link #DEFAULT_ENGRAVE_DEPTH_MM}.
     */
    public CamSettings(String engraveTool, String cutTool, CamTabs tabs, String material, boolean scoreOutlines,
                       String engraveMachine, String cutMachine, String fillMode, double fillDepthMm,
                       LaserOverride engraveLaser, LaserOverride cutLaser, boolean outlineFilled,
                       String fillTool, LaserOverride fillLaser) {
        // Here the score depth is given as the default directly; passing 0 would reach the same
        // value through the compact constructor.
        this(engraveTool, cutTool, tabs, material, scoreOutlines, engraveMachine, cutMachine, fillMode, fillDepthMm,
                engraveLaser, cutLaser, outlineFilled, fillTool, fillLaser, DEFAULT_ENGRAVE_DEPTH_MM);
    }

    /** Normalises tabs, fill mode/depth, the engrave depth, and each laser override to the defaults. */
    public CamSettings {
        // A null tabs value becomes tabs off, so callers can read tabs().enabled() without a null
        // check.
        tabs = tabs == null ? CamTabs.off() : tabs;
        // Any value other than "vcarve", including null or a misspelling, becomes pocket, so
        // fillMode is always one of the two constants.
        fillMode = FILL_VCARVE.equals(fillMode) ? FILL_VCARVE : FILL_POCKET;
        // Zero or negative depths fall back to the default; with 0 mm, for example, the stored
        // depth is 0.3.
        fillDepthMm = fillDepthMm > 0 ? fillDepthMm : DEFAULT_FILL_DEPTH_MM;
        // Same rule for the score depth, so withEngraveDepthMm(0) resets it to the default rather
        // than storing 0.
        engraveDepthMm = engraveDepthMm > 0 ? engraveDepthMm : DEFAULT_ENGRAVE_DEPTH_MM;
        // Null overrides become the empty override, so downstream code can call isEmpty() and
        // powerSValue() safely.
        engraveLaser = engraveLaser == null ? LaserOverride.none() : engraveLaser;
        cutLaser = cutLaser == null ? LaserOverride.none() : cutLaser;
        fillLaser = fillLaser == null ? LaserOverride.none() : fillLaser;
    }

    /** The score depth, with every other field keeping its current value. */
    public CamSettings withEngraveDepthMm(double mm) {
        // Routes through the canonical constructor, so a non-positive mm still normalises to the
        // default.
        return new CamSettings(engraveTool, cutTool, tabs, material, scoreOutlines,
                engraveMachine, cutMachine, fillMode, fillDepthMm, engraveLaser, cutLaser, outlineFilled,
                fillTool, fillLaser, mm);
    }

    /** Whether the fill is a v-carve. */
    public boolean vcarveFill() {
        return FILL_VCARVE.equals(fillMode);
    }

    /** The preset the fill cuts with — {@link #fillTool} when set, else the engrave tool. */
    public String effectiveFillTool() {
        // Null means the fill shares the engrave tool's preset.
        return fillTool != null ? fillTool : engraveTool;
    }

    /** No selections, no tabs. */
    public static CamSettings empty() {
        // Machines are null, and CamPreflight treats any machine other than "laser" as a router
        // engrave.
        return new CamSettings(null, null, CamTabs.off(), null, false, null, null);
    }
}
