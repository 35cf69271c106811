/*
 * Sends one short request sequence per route family to a single TestServer shared by every test:
 * it is started before any test and closed after all. Each test creates its own named project. The
 * machine, tool, preset and material libraries are global, so their contents are shared between
 * tests. Helpers build request bodies from import responses and pick a flat end mill preset by
 * text search. Another helper polls generation jobs until they reach a terminal state.
 */
package ca.lanrazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One short HTTP test per route family, against a real server on a free port. */
class ServerRoutesTest {

    /**
     * Shared by every test; set in start and closed in stop.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws IOException {
        s = new TestServer();
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void healthAndOpenApi() {
        assertEquals("ok", s.get("/health").json().path("status").asText());
        // The OpenAPI document must list both the project creation route and a templated toolpath
        // job route.
        JsonNode paths = s.get("/openapi.json").json().path("paths");
        assertTrue(paths.has("/projects:new"));
        assertTrue(paths.has("/projects/{id}/toolpaths/jobs"));
    }

    /** Create, import an SVG, add a contour, generate, export G-code, save, reopen. */
    @Test
    void endToEnd() throws Exception {
        String id = s.newProject("e2e");
        // The import response holds the part and its paths; the first path becomes the contour's
        // edge.
        JsonNode part = s.importSquare(id);
        String presetId = endmillPreset();
        assertEquals(200, s.post("/projects/" + id + "/operations", contour(part, "Outline", presetId)).status());

        // The job JSON is passed as the failure message, so a failed or cancelled job shows its
        // details.
        JsonNode job = runJob(id);
        assertEquals("complete", job.path("state").asText(), job.toString());
        String gcode = s.post("/projects/" + id + "/export/gcode", Map.of()).body();
        // Any G1 linear move shows the contour reached the exported program.
        assertTrue(gcode.contains("G1"), gcode);

        // The saved file goes under the test server's directory.
        String file = s.dir.resolve("e2e.mcam").toString();
        assertEquals(200, s.post("/projects/" + id + ":save", Map.of("path", file)).status());
        // Closing answers 204; reopening from the file must give 201 with the one saved part and
        // the operation name.
        assertEquals(204, s.post("/projects/" + id + ":close", Map.of()).status());
        TestServer.Res reopened = s.post("/projects:open", Map.of("path", file));
        assertEquals(201, reopened.status());
        assertEquals(1, reopened.json().path("parts").size());
        assertEquals("Outline", reopened.json().path("operations").get(0).path("name").asText());
    }

    @Test
    void projectsListAndSetup() {
        String id = s.newProject("setup");
        // Stock, safe Z and name are each set through their own route; the state read afterwards
        // must hold the written values.
        assertEquals(200, s.put("/projects/" + id + "/setup/stock", Map.of("x", 100, "y", 80, "z", 12)).status());
        assertEquals(200, s.put("/projects/" + id + "/setup/safe-z", Map.of("safe_z", 7.5)).status());
        assertEquals(200, s.put("/projects/" + id + "/setup/name", Map.of("name", "Renamed")).status());
        JsonNode project = s.state(id).path("project");
        assertEquals(12.0, project.path("stock").path("z").asDouble());
        assertEquals(7.5, project.path("safe_z").asDouble());
        // findValuesAsText gathers every id field at any depth of the listing.
        assertTrue(s.get("/projects").json().findValuesAsText("id").contains(id));
    }

    @Test
    void importsOtherFormats() {
        String id = s.newProject("imports");
        // A minimal ASCII DXF as group-code and value lines: two LINE entities on layer 0, from
        // (0,0) to (30,0) and from (30,0) to (30,20).
        String dxf = String.join("\n", "0", "SECTION", "2", "ENTITIES",
                "0", "LINE", "8", "0", "10", "0", "20", "0", "11", "30", "21", "0",
                "0", "LINE", "8", "0", "10", "30", "20", "0", "11", "30", "21", "20",
                "0", "ENDSEC", "0", "EOF", "");
        // Gerber in millimetres with format 2.6, so 10000000 means 10 mm; aperture D10 is a 0.5 mm
        // circle drawing two segments.
        String gerber = String.join("\n", "%FSLAX26Y26*%", "%MOMM*%", "%ADD10C,0.5*%", "D10*",
                "X0Y0D02*", "X10000000Y0D01*", "X10000000Y5000000D01*", "M02*", "");
        // Excellon with a 1.0 mm tool T1 drilling two holes.
        String excellon = String.join("\n", "M48", "METRIC", "T1C1.0", "%", "T1", "X10.0Y10.0", "X20.0Y10.0", "M30", "");
        // A one-facet ASCII STL lying at z = 1.
        String stl = String.join("\n", "solid t",
                "facet normal 0 0 1", "outer loop", "vertex 0 0 1", "vertex 10 0 1", "vertex 0 10 1", "endloop", "endfacet",
                "endsolid t", "");
        assertEquals(200, s.post("/projects/" + id + "/parts:import-dxf", Map.of("content", dxf, "name", "a.dxf")).status());
        assertEquals(200, s.post("/projects/" + id + "/parts:import-gerber", Map.of("content", gerber, "name", "a.gbr")).status());
        assertEquals(200, s.post("/projects/" + id + "/parts:import-excellon", Map.of("content", excellon, "name", "a.drl")).status());
        // Three imports give three parts; the STL below is not a part but attaches to an
        // operation.
        assertEquals(3, s.state(id).path("parts").size());

        s.post("/projects/" + id + "/operations", Map.of("type", "surface_roughing", "name", "Surf"));
        // The only operation in this project is the surface roughing one just created.
        String opId = s.state(id).path("operations").get(0).path("id").asText();
        // The STL text is sent base64-encoded, with its format named.
        assertEquals(200, s.post("/projects/" + id + "/operations/" + opId + "/surface",
                Map.of("content", Base64.getEncoder().encodeToString(stl.getBytes(StandardCharsets.UTF_8)),
                        "format", "stl")).status());
        assertEquals(200, s.get("/projects/" + id + "/operations/" + opId + "/surface/geometry").status());
    }

    @Test
    void partModifiersPathsAndPathGroups() {
        String id = s.newProject("paths");
        JsonNode part = s.importSquare(id);
        String partId = part.path("part").path("id").asText();
        String pathId = part.path("paths").get(0).path("id").asText();
        String pp = "/projects/" + id + "/parts/" + partId;

        // The modifier is appended to the part and shows as the part's modifier; deleting index 0
        // removes it again.
        assertEquals(200, s.post(pp + "/modifiers", Map.of("type", "flip", "label", "m", "enabled", true, "axis", "X")).status());
        assertEquals("flip", s.state(id).path("parts").get(0).path("part").path("modifier").path("type").asText());
        assertEquals(200, s.delete(pp + "/modifiers/0").status());

        assertEquals(200, s.post(pp + "/paths/" + pathId + "/rename", Map.of("name", "outer")).status());
        assertEquals("outer", s.get(pp + "/paths/" + pathId).json().path("name").asText());
        assertEquals(200, s.get(pp + "/paths/" + pathId + "/geometry").status());

        assertEquals(200, s.post(pp + "/path-groups", Map.of("name", "G")).status());
        // The group id is read back from the part, since the create response is not used.
        String groupId = s.get(pp).json().path("path_groups").get(0).path("id").asText();
        assertEquals(200, s.post(pp + "/path-groups/" + groupId + "/add-path", Map.of("path_id", pathId)).status());
        assertEquals(pathId, s.get(pp).json().path("path_groups").get(0).path("path_ids").get(0).asText());
        assertEquals(200, s.delete(pp + "/path-groups/" + groupId).status());

        // A modifier chain put back by undo still follows a later change to a path of its base.
        Map<String, Object> flip = Map.of("type", "flip", "label", "m", "enabled", true, "axis", "X");
        s.post(pp + "/modifiers", flip);
        s.post(pp + "/modifiers", flip);
        // Undo removes the second flip, leaving a chain of one that was put back from history.
        s.post("/projects/" + id + "/undo", Map.of());
        // A change to the base path's own modifier; the path must read back with a modifier set.
        s.put(pp + "/paths/" + pathId + "/modifier", Map.of("style", "CORNER", "diameter", 6.0));
        assertFalse(s.get(pp + "/paths/" + pathId).json().path("modifier").isNull());
    }

    @Test
    void operationEdits() {
        String id = s.newProject("ops");
        JsonNode part = s.importSquare(id);
        assertTrue(s.get("/projects/" + id + "/operations/types").json().toString().contains("contour"));
        // The edge ties the contour to the square's first path.
        s.post("/projects/" + id + "/operations", Map.of("type", "contour", "name", "A", "edge", edge(part)));
        String op = "/projects/" + id + "/operations/" + s.state(id).path("operations").get(0).path("id").asText();

        assertEquals(200, s.post(op + "/rename", Map.of("name", "B")).status());
        assertEquals(200, s.put(op + "/enabled", Map.of("enabled", false)).status());
        // Tabs, entry point, selector and properties only have their 200 checked; name and enabled
        // are read back below.
        assertEquals(200, s.put(op + "/tabs", Map.of("mode", "auto", "count", 2, "width", 4.0, "height", 1.0)).status());
        assertEquals(200, s.put(op + "/entry_point", Map.of("point", Map.of("x", 1, "y", 2, "z", 0))).status());
        assertEquals(200, s.put(op + "/selector", Map.of("name_include", "rect")).status());
        assertEquals(200, s.patch(op + "/properties", Map.of("offset", 0.5)).status());
        JsonNode got = s.get(op).json();
        assertEquals("B", got.path("name").asText());
        assertFalse(got.path("enabled").asBoolean());

        // The copy follows the original, so reordering to ids.get(1), ids.get(0) must put the copy
        // first.
        assertEquals(200, s.post(op + ":duplicate", Map.of()).status());
        List<String> ids = s.state(id).path("operations").findValuesAsText("id");
        assertEquals(2, ids.size());
        assertEquals(200, s.post("/projects/" + id + "/operations:reorder",
                Map.of("order", List.of(ids.get(1), ids.get(0)))).status());
        assertEquals(ids.get(1), s.state(id).path("operations").get(0).path("id").asText());
        // op still names the original operation, so deleting it leaves only the copy.
        assertEquals(200, s.delete(op).status());
        assertEquals(1, s.state(id).path("operations").size());
    }

    @Test
    void groups() {
        String id = s.newProject("groups");
        // A contour with no edge or preset, used only for grouping.
        s.post("/projects/" + id + "/operations", Map.of("type", "contour", "name", "A"));
        String opId = s.state(id).path("operations").get(0).path("id").asText();
        assertEquals(200, s.post("/projects/" + id + "/groups", Map.of("name", "G")).status());
        String groupId = s.get("/projects/" + id + "/groups").json().get(0).path("id").asText();
        assertEquals(200, s.put("/projects/" + id + "/operations/" + opId + "/group", Map.of("group_id", groupId)).status());
        assertEquals(200, s.post("/projects/" + id + "/groups/" + groupId + "/rename", Map.of("name", "H")).status());
        assertEquals(200, s.patch("/projects/" + id + "/groups/" + groupId + "/properties", Map.of("depth_of_cut", 1.5)).status());
        JsonNode node = s.state(id).path("operations").get(0);
        // After the operation joins the group, the first entry of the operations list reads H, the
        // renamed group.
        assertEquals("H", node.path("name").asText());
        assertEquals(1.5, s.get("/projects/" + id + "/groups").json().get(0).path("depth_of_cut").asDouble());
        assertEquals(200, s.delete("/projects/" + id + "/groups/" + groupId).status());
        assertEquals(0, s.get("/projects/" + id + "/groups").json().size());
        // Deleting the group leaves its operation in the project.
        assertEquals(1, s.state(id).path("operations").size());
    }

    /** A property update refused part-way leaves the values written before the refusal undone. */
    @Test
    void refusedPropertyUpdateLeavesTheOperationUnchanged() {
        String id = s.newProject("props");
        s.post("/projects/" + id + "/operations", Map.of("type", "contour", "name", "A"));
        String op = "/projects/" + id + "/operations/" + s.state(id).path("operations").get(0).path("id").asText();
        // LinkedHashMap keeps insertion order, so endDepth is met before the invalid side value.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("endDepth", -2.0);
        body.put("side", "NOWHERE");
        // The unknown side value makes the whole update fail with 422, after endDepth has been
        // handled.
        assertEquals(422, s.patch(op + "/properties", body).status());
        // A later accepted update refreshes the operation as the server reports it.
        assertEquals(200, s.patch(op + "/properties", Map.of("stepover", 0.4)).status());
        // endDepth reads null, so the -2.0 from the refused update did not stay behind for the
        // accepted one.
        assertTrue(s.get(op).json().path("properties").path("endDepth").isNull());
    }

    @Test
    void projectToolsFollowOperationPresets() {
        String id = s.newProject("tools");
        JsonNode part = s.importSquare(id);
        String presetId = endmillPreset();
        // Using the preset in an operation brings the preset, and the tool it uses, into the
        // project's lists.
        s.post("/projects/" + id + "/operations", contour(part, "A", presetId));
        assertTrue(s.get("/projects/" + id + "/tool_presets").json().findValuesAsText("id").contains(presetId));
        assertEquals(200, s.get("/projects/" + id + "/tool_presets/" + presetId).status());
        // The project lists exactly one tool, the one the preset uses.
        assertEquals(1, s.get("/projects/" + id + "/tools").json().size());
    }

    /** A tool's references are the operations whose preset uses it, not every operation with a preset. */
    @Test
    void toolReferencesAreTheOperationsUsingTheTool() {
        String id = s.newProject("tool-refs");
        JsonNode part = s.importSquare(id);
        String smallTool = find(s.get("/tools").json(), "1/8in flat end mill").path("id").asText();
        // find matches on the whole JSON text, so the preset is found through any mention of the
        // small tool's id.
        String smallPreset = find(s.get("/tool_presets").json(), smallTool).path("id").asText();
        s.post("/projects/" + id + "/operations", contour(part, "A", endmillPreset()));
        // A uses whatever preset endmillPreset picks; B uses the small tool's preset, and its id
        // is read from position 1.
        s.post("/projects/" + id + "/operations", contour(part, "B", smallPreset));
        String b = s.state(id).path("operations").get(1).path("id").asText();

        // Deleting a tool that is in use gives 409 with a list of the references to it.
        TestServer.Res r = s.delete("/tools/" + smallTool);
        assertEquals(409, r.status());
        List<String> referencing = new ArrayList<>();
        // The shared server holds other tests' projects, so only references from this project are
        // kept.
        for (JsonNode ref : r.json().path("references")) {
            if (id.equals(ref.path("project_id").asText())) referencing.add(ref.path("id").asText());
        }
        // Only operation B may be listed.
        assertEquals(List.of(b), referencing);
    }

    @Test
    void toolpathQueriesAndSvgExport() {
        String id = s.newProject("toolpaths");
        JsonNode part = s.importSquare(id);
        // A stock the size of the square: the outside contour cuts the margin around it, which holds
        // no material, so the voxels start at the stock's edge and only its edge voxels count as cut
        // (the ring in the margin is about 1600 mm³), none as overcut.
        s.put("/projects/" + id + "/setup/stock", Map.of("x", 40, "y", 20, "z", 6));
        s.post("/projects/" + id + "/operations", contour(part, "A", endmillPreset()));
        String tp = "/projects/" + id + "/toolpaths";
        // Voxels asked for before any job has run give 409.
        assertEquals(409, s.get(tp + "/voxels").status());
        assertEquals("complete", runJob(id).path("state").asText());
        assertEquals(200, s.get(tp + "/status").status());
        assertTrue(s.get(tp + "/geometry").json().toString().length() > 2);
        // Below 100 mm³ because only the stock's edge voxels count as cut.
        assertTrue(s.get(tp + "/stats").json().path("cut_volume_mm3").asDouble() < 100);
        JsonNode voxels = s.get(tp + "/voxels").json();
        // The first z column's x, the origin plus ix times the resolution, must land at 0, the
        // stock's edge.
        assertEquals(0, voxels.path("origin").path("x").asDouble()
                + voxels.path("z_columns").get(0).path("ix").asInt() * voxels.path("resolution_mm").asDouble(), 1e-9);
        assertEquals(0, s.get(tp + "/overcut-regions").json().path("polygons").size());
        // Exactly one job has run so far in this project.
        assertEquals(1, s.get(tp + "/jobs").json().size());
        assertTrue(s.post("/projects/" + id + "/export/svg", Map.of()).body().contains("<svg"));

        // A new job reads as computing at once, not as the finished job before it.
        s.post(tp + "/jobs", Map.of());
        // Read right after posting, with no wait.
        assertEquals("computing", s.get(tp + "/status").json().path("state").asText());
    }

    @Test
    void libraryCrudAndReset() {
        for (String kind : List.of("machines", "tools", "tool_presets", "materials")) {
            // Every library starts with at least one shipped entry.
            assertTrue(s.get("/" + kind).json().size() > 0, kind);
        }
        // Create answers 204 with no body, so the new id is found by searching for the quoted
        // name, which matches it only as a whole JSON string.
        assertEquals(204, s.post("/materials", Map.of("name", "Test oak", "category", "wood")).status());
        JsonNode oak = find(s.get("/materials").json(), "\"Test oak\"");
        String mid = oak.path("id").asText();
        assertEquals(204, s.put("/materials/" + mid, Map.of("name", "Test ash", "category", "wood")).status());
        assertEquals("Test ash", s.get("/materials/" + mid).json().path("name").asText());
        // Reset on the material just created is refused with 422; reset on the first listed tool
        // succeeds with 204.
        assertEquals(422, s.post("/materials/" + mid + ":reset", Map.of()).status());
        assertEquals(204, s.delete("/materials/" + mid).status());
        // After the delete the material is gone and reads as 404.
        assertEquals(404, s.get("/materials/" + mid).status());

        String toolId = s.get("/tools").json().get(0).path("id").asText();
        assertEquals(204, s.post("/tools/" + toolId + ":reset", Map.of()).status());
    }

    @Test
    void materialTuningGrid() {
        // The first machine and the first tool whose JSON mentions laser.
        JsonNode machine = find(s.get("/machines").json(), "laser");
        JsonNode tool = find(s.get("/tools").json(), "laser");
        TestServer.Res r = s.post("/material-tuning-grid", Map.of(
                "mode", "engrave", "machine_id", machine.path("id").asText(), "tool_id", tool.path("id").asText(),
                "material_name", "Plywood", "rows", 2, "cols", 2, "feed_min", 500, "feed_max", 1000,
                "power_min", 100, "power_max", 500));
        assertEquals(201, r.status(), r.body());
        // A 2 by 2 grid gives 4 cells, and the project named in the reply must be fetchable.
        assertEquals(4, r.json().path("cells").size());
        assertEquals(200, s.get("/projects/" + r.json().path("project_id").asText()).status());
    }

    @Test
    void undoRedo() {
        String id = s.newProject("undo");
        s.importSquare(id);
        // The import is recorded, so undo is available; undo removes the part and redo brings it
        // back.
        assertTrue(s.get("/projects/" + id + "/undo").json().path("can_undo").asBoolean());
        assertEquals(200, s.post("/projects/" + id + "/undo", Map.of()).status());
        assertEquals(0, s.state(id).path("parts").size());
        assertEquals(200, s.post("/projects/" + id + "/redo", Map.of()).status());
        assertEquals(1, s.state(id).path("parts").size());
    }

    @Test
    void debugExceptions() {
        // Opening a missing file is expected to fail and record an exception; the response itself
        // is not checked.
        s.post("/projects:open", Map.of("path", s.dir.resolve("not-a-project.mcam").toString()));
        JsonNode list = s.get("/debug/exceptions").json();
        // Longer than 2 characters means more than an empty array.
        assertTrue(list.toString().length() > 2);
        assertEquals(200, s.delete("/debug/exceptions").status());
        // After the clear, the list holds no entries with an id.
        assertTrue(s.get("/debug/exceptions").json().findValuesAsText("id").isEmpty());
    }

    // ---- helpers ----

    private static Map<String, String> edge(JsonNode partState) {
        // Body fragment naming the part and its first path, both taken from an import response.
        return Map.of("part_id", partState.path("part").path("id").asText(),
                "path_id", partState.path("paths").get(0).path("id").asText());
    }

    /** A shipped preset whose tool is a flat end mill. */
    private static String endmillPreset() {
        // The first tool whose JSON mentions flat end mill; the preset is the first one whose
        // tool_id is that tool.
        String toolId = find(s.get("/tools").json(), "flat end mill").path("id").asText();
        for (JsonNode p : s.get("/tool_presets").json()) {
            if (toolId.equals(p.path("tool_id").asText())) return p.path("id").asText();
        }
        throw new AssertionError("no end-mill preset in " + s.get("/tool_presets").body());
    }

    /** A contour around the part's first path, 3 mm deep. */
    private static Map<String, Object> contour(JsonNode part, String name, String presetId) {
        // The endDepth of -3.0 gives the 3 mm depth; Map.of keeps no key order.
        return Map.of("type", "contour", "name", name, "tool_preset_id", presetId, "edge", edge(part),
                "properties", Map.of("endDepth", -3.0));
    }

    /** Starts a generation job and polls it to a terminal state. */
    private static JsonNode runJob(String id) {
        // The newest job is the last in the list; up to 600 polls 50 ms apart, about 30 s in all.
        s.post("/projects/" + id + "/toolpaths/jobs", Map.of());
        for (int i = 0; i < 600; i++) {
            JsonNode jobs = s.get("/projects/" + id + "/toolpaths/jobs").json();
            JsonNode job = jobs.get(jobs.size() - 1);
            // Any terminal state returns; the caller checks which one it is.
            if (List.of("complete", "failed", "cancelled").contains(job.path("state").asText())) return job;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("job did not finish");
    }

    /** The first item whose JSON mentions {@code word} (case-insensitive). */
    private static JsonNode find(JsonNode items, String word) {
        for (JsonNode n : items) {
            // Both sides are lowercased with Locale.ROOT, so matching does not depend on the
            // default locale.
            if (n.toString().toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) return n;
        }
        throw new AssertionError(word + " not found in " + items);
    }
}
