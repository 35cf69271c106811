/*
 * Maps project lifecycle and setup changes onto REST calls through the single shared
 * HttpTransport. Each method builds a path under /projects, wraps its arguments in a small body,
 * and returns the transport's decoded reply. Lifecycle actions POST to colon-suffixed paths such
 * as /projects/{id}:save. Setup setters PUT to /projects/{id}/setup/<field>, forward a nullable
 * ifMatch revision and return a RevisionAck. The class keeps no state besides the transport, so
 * its methods need no particular call order.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectSummaryDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.SaveResponse;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Project-lifecycle REST surface: list / create / open / load / save / close a project,
 * plus the project setup setters. Every call is a thin transport wrapper.
 */
final class ProjectsClient {
    /**
     * The only collaborator, set once in the constructor and used by every call.
     */
    private final HttpTransport transport;

    ProjectsClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("listOpenProjects")
    List<ProjectSummaryDto> list() {
        // The server's JSON array is decoded as an array and then adapted to a List.
        ProjectSummaryDto[] arr = transport.get("/projects", ProjectSummaryDto[].class);
        // A null decode becomes an immutable empty list rather than null. Otherwise Arrays.asList
        // returns a fixed-size list backed by the decoded array.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("newProject")
    ProjectStateDto newProject(@Nullable String name) {
        // Map.of rejects null values, so a null name is sent as no body at all rather than a map
        // holding null.
        Object body = name == null ? null : Map.of("name", name);
        return transport.post("/projects:new", body, ProjectStateDto.class);
    }

    @Operation("openProject")
    ProjectStateDto open(String path) {
        // Map.of throws NullPointerException for a null path before any request is made.
        return transport.post("/projects:open", Map.of("path", path), ProjectStateDto.class);
    }

    @Operation("getProject")
    ProjectStateDto get(String projectId) {
        return transport.get(projectPath(projectId), ProjectStateDto.class);
    }

    @Operation("saveProject")
    SaveResponse save(String projectId, @Nullable String path) {
        // Defaults to no overwrite and no expected revision. For example, save("p1", null) posts
        // to /projects/p1:save with no body.
        return save(projectId, path, false, null);
    }

    /**
     * Saves the project: a null path saves in place (no body); otherwise the path and the
     * {@code overwrite} flag are sent. A non-null {@code ifMatch} is passed to the transport
     * as the expected revision of the save request.
     */
    SaveResponse save(String projectId, @Nullable String path, boolean overwrite,
                      @Nullable Long ifMatch) {
        Object body = null;
        if (path != null) {
            // A LinkedHashMap keeps the keys in insertion order, so "path" precedes "overwrite" in
            // the body.
            Map<String, Object> withPath = new java.util.LinkedHashMap<>();
            withPath.put("path", path);
            withPath.put("overwrite", overwrite);
            body = withPath;
        }
        // This is the four-argument post, the one that carries the ifMatch revision. The other
        // POST calls in this class use the three-argument form.
        return transport.post(projectPath(projectId) + ":save", body, SaveResponse.class, ifMatch);
    }

    @Operation("closeProject")
    void close(String projectId, boolean force) {
        // The force flag is always sent, with either value. Void.class is passed because no reply
        // body is read.
        transport.post(projectPath(projectId) + ":close", Map.of("force", force), Void.class);
    }

    @Operation("setMachine")
    RevisionAck setMachine(String projectId, String machineId, @Nullable Long ifMatch) {
        // A null machineId makes Map.of throw NullPointerException, unlike material, which is
        // allowed to be null.
        return transport.put(projectPath(projectId) + "/setup/machine", Map.of("machine_id", machineId), RevisionAck.class, ifMatch);
    }

    @Operation("setMaterial")
    RevisionAck setMaterial(String projectId, @Nullable String material, @Nullable Long ifMatch) {
        // A LinkedHashMap is used instead of Map.of because it accepts a null value, which lets a
        // null material be sent as an explicit JSON null.
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("material", material);
        return transport.put(projectPath(projectId) + "/setup/material", body, RevisionAck.class, ifMatch);
    }

    @Operation("setStock")
    RevisionAck setStock(String projectId, Vec3 stock, @Nullable Long ifMatch) {
        // The Vec3 is sent as the whole body, with no wrapping key.
        return transport.put(projectPath(projectId) + "/setup/stock", stock, RevisionAck.class, ifMatch);
    }

    @Operation("setClearance")
    RevisionAck setClearance(String projectId, double clearance, @Nullable Long ifMatch) {
        // The primitive double is autoboxed into the map, so it can never be null here.
        return transport.put(projectPath(projectId) + "/setup/clearance", Map.of("clearance", clearance), RevisionAck.class, ifMatch);
    }

    @Operation("setSafeZ")
    RevisionAck setSafeZ(String projectId, double safeZ, @Nullable Long ifMatch) {
        return transport.put(projectPath(projectId) + "/setup/safe-z", Map.of("safe_z", safeZ), RevisionAck.class, ifMatch);
    }

    /** Stock-body color; a null value is sent as JSON null. */
    @Operation("setStockColor")
    RevisionAck setStockColor(String projectId, @Nullable String stockColor, @Nullable Long ifMatch) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        // The key is always present, even when stockColor is null.
        body.put("stock_color", stockColor);
        return transport.put(projectPath(projectId) + "/setup/stock-color", body, RevisionAck.class, ifMatch);
    }

    /** Renames the project. */
    @Operation("setProjectName")
    RevisionAck setProjectName(String projectId, String name, @Nullable Long ifMatch) {
        return transport.put(projectPath(projectId) + "/setup/name", Map.of("name", name), RevisionAck.class, ifMatch);
    }

    /** Replaces the project notes; a null value is sent as JSON null. */
    @Operation("setNotes")
    RevisionAck setNotes(String projectId, @Nullable String notes, @Nullable Long ifMatch) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("notes", notes);
        return transport.put(projectPath(projectId) + "/setup/notes", body, RevisionAck.class, ifMatch);
    }

    /** Project-default cutter-entry strategy. */
    @Operation("setProjectEntryStrategy")
    RevisionAck setProjectEntryStrategy(String projectId, ca.lanrazo.api.dto.EntryStrategyDto strategy,
                                        @Nullable Long ifMatch) {
        // The strategy DTO is nested under a "strategy" key. Map.of rejects a null strategy.
        return transport.put(projectPath(projectId) + "/setup/entry-strategy", Map.of("strategy", strategy), RevisionAck.class, ifMatch);
    }

    /** Project-default execution strategy. */
    @Operation("setExecutionStrategy")
    RevisionAck setExecutionStrategy(String projectId, String executionStrategy, @Nullable Long ifMatch) {
        return transport.put(projectPath(projectId) + "/setup/execution-strategy", Map.of("execution_strategy", executionStrategy), RevisionAck.class, ifMatch);
    }

    /** Project-wide toolpath-optimization settings. */
    @Operation("setOptimization")
    RevisionAck setOptimization(String projectId, ca.lanrazo.api.dto.library.OptimizationConfigDto optimization,
                                @Nullable Long ifMatch) {
        // The optimization DTO is sent unwrapped as the whole body.
        return transport.put(projectPath(projectId) + "/setup/optimization", optimization, RevisionAck.class, ifMatch);
    }

    /** Auto-generate toolpaths switch. */
    @Operation("setAutoGenerate")
    RevisionAck setAutoGenerate(String projectId, boolean autoGenerate, @Nullable Long ifMatch) {
        return transport.put(projectPath(projectId) + "/setup/auto-generate", Map.of("auto_generate_toolpaths", autoGenerate), RevisionAck.class, ifMatch);
    }

    /** Auto-generate settle window in ms. */
    @Operation("setGenerationDebounce")
    RevisionAck setGenerationDebounce(String projectId, long debounceMs, @Nullable Long ifMatch) {
        // The long milliseconds value is sent under the generation_debounce_ms key.
        return transport.put(projectPath(projectId) + "/setup/generation-debounce", Map.of("generation_debounce_ms", debounceMs), RevisionAck.class, ifMatch);
    }

    private static String projectPath(String projectId) {
        // The id is appended as given, with no encoding. For example, "p1" gives "/projects/p1",
        // to which callers add ":save" or "/setup/name".
        return "/projects/" + projectId;
    }
}
