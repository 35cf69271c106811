package ca.lanrazo.tenon.server.cam;

import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.ValidationIssueDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolGeometryDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.LibraryState;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.tenon.api.cam.CamTool;
import ca.lanrazo.tenon.api.cam.LaserOverride;
import ca.lanrazo.tenon.api.cam.PanelSend;
import ca.lanrazo.tenon.api.cam.SendResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Tenon's side of LanraZo, through the client library ({@link LanraZoClient}): the tool presets
 * of its library as {@link CamTool}s, and the execution of a {@link SendPlan} — each panel
 * becomes a LanraZo project (its SVG imported, the planned operations created, the toolpath
 * generated and validated), saved as {@code .mcam} with its G-code exported beside the design.
 *
 * <p>A LanraZo that does not answer surfaces as a {@link LanraZoException} with status 0;
 * {@link #reachable} probes for it up front.
 */
public final class LanraZoCam {

    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(1);
    private static final Duration GENERATION_TIMEOUT = Duration.ofMinutes(5);
    private static final long POLL_MILLIS = 200;
    private static final Pattern CLASS_ATTR = Pattern.compile("class=\"([^\"]*)\"");
    private static final Pattern ID_ATTR = Pattern.compile("\\sid=\"([^\"]*)\"");
    private static final Pattern PATH_ELEMENT = Pattern.compile("<path\\b[^>]*>");

    private final String baseUrl;

    /** @param baseUrl the LanraZo server's root, e.g. {@code http://localhost:8787} */
    public LanraZoCam(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** LanraZo's root URL. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Whether LanraZo answers its {@code /health} probe. */
    public boolean reachable() {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/health"))
                .timeout(PROBE_TIMEOUT).GET().build();
        // The connect and request timeouts bound a probe of a silent LanraZo to about a second
        // each.
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(PROBE_TIMEOUT).build()) {
            // Only an exact 200 counts as reachable.
            return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Every tool preset of LanraZo's library with its tool; a {@code machine} of {@code laser}
     * keeps only laser presets, any other non-blank machine only the router bits.
     */
    public List<CamTool> tools(String machine) {
        try (LanraZoClient client = new LanraZoClient(baseUrl)) {
            List<CamTool> tools = camTools(libraryState(client));
            if (machine == null || machine.isBlank()) {
                return tools;
            }
            // Only the exact token laser, after trimming, selects laser presets. Any other
            // non-blank value selects the non-laser ones.
            boolean laser = CamTool.LASER_KIND.equals(machine.trim());
            return tools.stream().filter(t -> t.isLaser() == laser).toList();
        }
    }

    /** Each panel of {@code plan} as a LanraZo project, saved and exported beside the design. */
    public SendResult send(SendPlan plan) {
        try (LanraZoClient client = new LanraZoClient(baseUrl)) {
            Map<String, CamTool> toolsByPreset = toolsByPreset(libraryState(client));
            List<PanelSend> panels = new ArrayList<>();
            for (SendPlan.PanelPlan panel : plan.panels()) {
                // Panels are sent in plan order. A LanraZo that stops answering aborts the whole
                // send and discards the earlier results.
                panels.add(sendPanel(client, plan, panel, toolsByPreset));
            }
            return new SendResult(panels);
        }
    }

    private static LibraryState libraryState(LanraZoClient client) {
        try (Library library = client.library()) {
            return library.state();
        }
    }

    /** The presets joined with their tools; a preset whose tool is gone is left out. */
    static List<CamTool> camTools(LibraryState state) {
        Map<String, ToolDto> tools = state.tools().stream()
                .collect(Collectors.toMap(ToolDto::id, Function.identity(), (a, b) -> a));
        List<CamTool> out = new ArrayList<>();
        for (ToolPresetDto preset : state.toolPresets()) {
            ToolDto tool = tools.get(preset.toolId());
            if (tool == null) {
                continue;
            }
            ToolGeometryDto g = tool.geometry();
            // Angle and tip diameter are filled in only for v-bits that carry geometry; every
            // other tool gets null.
            boolean vbit = CamTool.VBIT_KIND.equals(tool.kind());
            out.add(new CamTool(preset.id(), tool.id(), preset.name(), tool.name(), tool.kind(),
                    tool.diameter(), preset.material(),
                    vbit && g != null ? g.angle() : null,
                    vbit && g != null ? g.tipDiameter() : null));
        }
        return out;
    }

    private static Map<String, CamTool> toolsByPreset(LibraryState state) {
        return camTools(state).stream()
                .collect(Collectors.toMap(CamTool::presetId, Function.identity(), (a, b) -> b));
    }

    /**
     * One panel's project. A failure of LanraZo itself (no answer) propagates; anything else the
     * panel runs into is reported on its {@link PanelSend}.
     */
    private static PanelSend sendPanel(LanraZoClient client, SendPlan plan, SendPlan.PanelPlan panel,
            Map<String, CamTool> toolsByPreset) {
        List<String> issues = new ArrayList<>();
        String mcam = panel.outputBase() + ".mcam";
        try (Project project = client.newProject(panel.projectName())) {
            // Board coordinates are kept, so the tab hints (in board coordinates) land on the contours.
            PartDto part = project.parts().importSvgContent(panel.svg(), panel.projectName(), true).part();
            // A thickness of zero or less leaves the stock unset.
            if (plan.thicknessMm() > 0) {
                // With board coordinates kept, the stock is sized to the bounding box's far corner
                // rather than the part's width and height, so it reaches from the origin to the
                // part's extent.
                project.setup().setStock(part.bbox() == null
                        ? new Vec3(part.width(), part.height(), plan.thicknessMm())
                        : new Vec3(part.bbox().maxX(), part.bbox().maxY(), plan.thicknessMm()));
            }
            if (!plan.notes().isBlank()) {
                project.setup().setNotes(plan.notes());
            }
            List<OperationTypeDto> types = project.operations().listTypes();
            for (CamOp op : operations(plan, panel)) {
                createOperation(project, plan, panel, op, toolsByPreset, types, issues);
            }
            boolean generated = generate(project, issues);
            ValidationReportDto report = project.toolpaths().validate();
            for (ValidationIssueDto issue : report.issues()) {
                // Every finding except info-level ones is recorded as an issue.
                if (!"info".equals(issue.severity())) {
                    issues.add(issue.message());
                }
            }
            // The project file is saved even when generation failed. G-code is exported only after
            // generation finished.
            project.setup().saveAs(mcam, true);
            List<String> gcode = new ArrayList<>();
            if (generated) {
                Path out = Path.of(panel.outputBase() + ".gcode");
                Files.writeString(out, project.export().gcode(), StandardCharsets.UTF_8);
                gcode.add(out.toString());
            }
            // The panel counts as successful only if generation finished and validation reports
            // ok. Issues may be listed either way.
            return new PanelSend(panel.projectName(), mcam, gcode, generated && report.ok(), issues);
        } catch (LanraZoException e) {
            // Status 0 means LanraZo did not answer, so the exception propagates and ends the
            // send. An HTTP error from LanraZo fails only this panel.
            if (e.status() == 0) {
                throw e;
            }
            issues.add(e.getMessage());
        } catch (IOException | RuntimeException e) {
            issues.add(e.getMessage());
        }
        // A failed panel reports no project file and no G-code.
        return new PanelSend(panel.projectName(), null, List.of(), false, issues);
    }

    /**
     * The panel's planned operations that have paths on it, with the outline score ahead of the
     * cuts when the plan scores outlines.
     */
    private static List<CamOp> operations(SendPlan plan, SendPlan.PanelPlan panel) {
        List<CamOp> ops = new ArrayList<>();
        for (CamOp op : panel.operations()) {
            // The outline score goes right before the inside cut, and so before both cuts in
            // CamOperations order. It needs an engrave tool, and a panel plan without an inside
            // cut gets none.
            if (op.kind() == CamOp.Kind.CUT_INSIDE && plan.scoreOutlines() && hasEngraveTool(plan)) {
                ops.add(new CamOp(CamOp.Kind.SCORE, "Score outlines", plan.engraveTool(),
                        CamOperations.OUTSIDE_PATHS));
            }
            ops.add(op);
        }
        // Filtering runs after the insertion, so the outline score is dropped too when the SVG has
        // no outer contour class.
        return ops.stream().filter(op -> hasPaths(panel.svg(), op.pathClass())).toList();
    }

    private static boolean hasEngraveTool(SendPlan plan) {
        return plan.engraveTool() != null && !plan.engraveTool().isBlank();
    }

    /** Whether some path of the SVG carries a class the operation's glob (a prefix and {@code *}) selects. */
    private static boolean hasPaths(String svg, String pathClass) {
        // Only a trailing * is stripped. The test is a plain substring search of the whole SVG
        // text, so engrave score* matches class="engrave score…" on any element.
        String prefix = pathClass.endsWith("*") ? pathClass.substring(0, pathClass.length() - 1) : pathClass;
        return svg.contains("class=\"" + prefix);
    }

    /** Create one operation on the project; a type LanraZo lacks or a rejected create becomes an issue. */
    private static void createOperation(Project project, SendPlan plan, SendPlan.PanelPlan panel, CamOp op,
            Map<String, CamTool> toolsByPreset, List<OperationTypeDto> types, List<String> issues) {
        // A preset missing from the library is treated as a router tool.
        CamTool tool = toolsByPreset.get(op.toolPreset());
        boolean laser = tool != null && tool.isLaser();
        String typeName = typeName(op.kind(), laser);
        // Types are matched by display name with case and non-alphanumerics ignored, so V Carve
        // also matches VCarve or v-carve.
        String type = types.stream()
                .filter(t -> normalized(t.displayName()).equals(normalized(typeName)))
                .map(OperationTypeDto::type)
                .findFirst().orElse(null);
        if (type == null) {
            issues.add(op.name() + ": LanraZo has no " + typeName + " operation");
            return;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        // The plan's depths are positive and are sent negated. For example, 6 mm stock gives the
        // cuts an endDepth of -6.
        properties.put("endDepth", -depth(op.kind(), plan));
        if (op.kind() == CamOp.Kind.CUT_INSIDE || op.kind() == CamOp.Kind.CUT_OUTSIDE) {
            // The cutting side is set only for router contours.
            if (!laser) {
                properties.put("side", op.kind() == CamOp.Kind.CUT_INSIDE ? "INSIDE" : "OUTSIDE");
            }
        }
        if (laser) {
            LaserOverride override = laserOverride(op.kind(), plan);
            // Laser power and speed are sent only when the plan gives them.
            if (override.powerSValue() != null) {
                properties.put("power", override.powerSValue());
            }
            if (override.speedMm() != null) {
                properties.put("hFeedRate", override.speedMm());
            }
        }
        // Manual tabs must lie on the one contour they hold, so a tabbed outside cut is one
        // operation per outer contour (selected by its path id), each with its own tabs.
        boolean tabbed = op.kind() == CamOp.Kind.CUT_OUTSIDE && plan.tabs().enabled() && !laser;
        // Outer contour paths are keyed by id, or by null when they have none. The untabbed case
        // is a single operation with no id selector and no tabs.
        Map<String, List<Vec3>> contours = tabbed ? tabPositions(panel.svg())
                : Collections.singletonMap(null, List.of());
        try {
            for (Map.Entry<String, List<Vec3>> contour : contours.entrySet()) {
                // The class glob, plus the path id for a tabbed cut, selects the paths.
                PathSelectorDto selector = new PathSelectorDto(Map.of("class", op.pathClass()), null,
                        contour.getKey(), null, null, null);
                OperationDto created = project.operations().create(new OperationCreateDto(
                        type, op.name(), null, op.toolPreset(), null, null, properties, true, selector));
                if (!contour.getValue().isEmpty()) {
                    // Tab height is derived from the stock thickness, and the positions are the
                    // contour's hints at z 0.
                    project.operations().setTabs(created.id(), new TabsSpecDto("manual", null,
                            plan.tabs().size(), TabDims.heightMm(plan.thicknessMm()), contour.getValue()));
                }
            }
        } catch (LanraZoException e) {
            if (e.status() == 0) {
                throw e;
            }
            // A rejected create skips this and any remaining contours of the operation, but not
            // the panel.
            issues.add(op.name() + ": " + e.getMessage());
        }
    }

    /** The LanraZo operation type (by display name) an operation runs as on a router or a laser. */
    private static String typeName(CamOp.Kind kind, boolean laser) {
        return switch (kind) {
            // Router and laser map to different LanraZo types. Engraved regions and pocket fills
            // both run as Pocket or Laser Fill.
            case SCORE, FILL_OUTLINE -> laser ? "Laser Engrave" : "Engrave";
            case ENGRAVE, FILL_POCKET -> laser ? "Laser Fill" : "Pocket";
            case FILL_VCARVE -> laser ? "Laser Fill" : "V Carve";
            case CUT_INSIDE, CUT_OUTSIDE -> laser ? "Laser Contour" : "Contour";
        };
    }

    /** How deep an operation goes (mm, positive). */
    private static double depth(CamOp.Kind kind, SendPlan plan) {
        return switch (kind) {
            case SCORE, ENGRAVE, FILL_OUTLINE -> plan.engraveDepthMm();
            case FILL_POCKET, FILL_VCARVE -> plan.fillDepthMm();
            case CUT_INSIDE, CUT_OUTSIDE -> plan.thicknessMm();
        };
    }

    private static LaserOverride laserOverride(CamOp.Kind kind, SendPlan plan) {
        return switch (kind) {
            case SCORE, ENGRAVE, FILL_OUTLINE -> plan.engraveLaser();
            case FILL_POCKET, FILL_VCARVE -> plan.fillLaser();
            case CUT_INSIDE, CUT_OUTSIDE -> plan.cutLaser();
        };
    }

    /** The holding-tab hints ({@code tabcam@}) of each outer contour of the panel, by path id. */
    private static Map<String, List<Vec3>> tabPositions(String svg) {
        Map<String, List<Vec3>> out = new LinkedHashMap<>();
        Matcher path = PATH_ELEMENT.matcher(svg);
        // This is a regex scan of path start tags. Only paths whose class begins with cut
        // contour_outside are collected.
        while (path.find()) {
            Matcher m = CLASS_ATTR.matcher(path.group());
            if (m.find() && m.group(1).startsWith("cut contour_outside")) {
                Matcher id = ID_ATTR.matcher(path.group());
                // Paths without an id share the null key, and their hints are merged into one
                // list.
                List<Vec3> positions = out.computeIfAbsent(id.find() ? id.group(1) : null,
                        k -> new ArrayList<>());
                // The tab hints are read from the class attribute itself.
                for (TabHints.TabPoint p : TabHints.parse(m.group(1))) {
                    positions.add(new Vec3(p.x(), p.y(), 0));
                }
            }
        }
        return out;
    }

    /**
     * Run the toolpath generation and wait for it to settle; false (with the reason as an issue)
     * when it failed or did not finish in time.
     */
    private static boolean generate(Project project, List<String> issues) {
        project.toolpaths().startJob();
        // nanoTime keeps the five-minute limit clear of wall-clock changes. At 200 ms per poll,
        // that is about 1500 status checks.
        long deadline = System.nanoTime() + GENERATION_TIMEOUT.toNanos();
        while (System.nanoTime() < deadline) {
            ToolpathStatusDto status = project.toolpaths().status();
            // Any state other than ready or failed keeps the loop polling.
            if ("ready".equals(status.state())) {
                return true;
            }
            if ("failed".equals(status.state())) {
                issues.add("toolpath generation failed: " + status.error());
                return false;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the panel is reported as not generated.
                Thread.currentThread().interrupt();
                issues.add("toolpath generation interrupted");
                return false;
            }
        }
        issues.add("toolpath generation did not finish within " + GENERATION_TIMEOUT.toMinutes() + " minutes");
        return false;
    }

    private static String normalized(String name) {
        // A null display name normalizes to an empty string, which no type name matches.
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }
}
