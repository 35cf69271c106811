/*
 * Maps each operations endpoint of a project onto one method. That method builds the URL from the
 * project and operation ids, shapes a request body from its arguments, and hands both to the
 * shared HttpTransport with the expected response type. Writes return a RevisionAck and pass an
 * optional ifMatchRevision straight through, while reads return DTOs, with array responses turned
 * into lists. The class holds no state beyond the transport, and the Operation annotation on most
 * methods tags each one with its operation id for runtime lookup.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@code /projects/{id}/operations/...} — creation, edits, group moves,
 * surface attach, and the geometry reads of a project's operations.
 */
final class OperationsClient {

    /**
     * Shared by every call; each method sends exactly one request through it.
     */
    private final HttpTransport transport;

    OperationsClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("listOperations")
    List<OperationDto> list(String projectId) {
        OperationDto[] arr = transport.get(opsBase(projectId), OperationDto[].class);
        // A null result becomes an immutable empty list. Otherwise Arrays.asList wraps the array
        // as a fixed-size list that rejects add and remove.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("createOperation")
    RevisionAck create(String projectId, OperationCreateDto spec, @Nullable Long ifMatchRevision) {
        // POSTs the spec DTO as the body to the collection path; for project p1 that is
        // /projects/p1/operations.
        return transport.post(opsBase(projectId), spec, RevisionAck.class, ifMatchRevision);
    }

    @Operation("createOperationsBatch")
    RevisionAck createBatch(String projectId, List<OperationCreateDto> operations, @Nullable Long ifMatchRevision) {
        // The batch action is a colon suffix on the collection path, giving
        // /projects/p1/operations:batch for p1, with the list placed under an operations key.
        // Map.of throws NullPointerException on a null list.
        return transport.post(opsBase(projectId) + ":batch", Map.of("operations", operations),
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("reorderOperations")
    RevisionAck reorder(String projectId, @Nullable String groupId, List<String> operationIds,
                        @Nullable Long ifMatchRevision) {
        // For the top level the body carries only order, unlike moveToGroup, which sends group_id
        // as an explicit null.
        Map<String, Object> body = new HashMap<>();
        if (groupId != null) {
            body.put("group_id", groupId); // omitted for the top level
        }
        body.put("order", operationIds);
        return transport.post(opsBase(projectId) + ":reorder", body, RevisionAck.class, ifMatchRevision);
    }

    @Operation("listOperationTypes")
    List<OperationTypeDto> listTypes(String projectId) {
        // Types live under the collection path, /projects/p1/operations/types, and a null array
        // becomes an empty list as in list.
        OperationTypeDto[] arr = transport.get(opsBase(projectId) + "/types", OperationTypeDto[].class);
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("getOperation")
    OperationDto get(String projectId, String operationId) {
        // Returns the decoded operation as the transport gives it, without a null check.
        return transport.get(opPath(projectId, operationId), OperationDto.class);
    }

    @Operation("deleteOperation")
    RevisionAck delete(String projectId, String operationId, @Nullable Long ifMatchRevision) {
        // Deletes by operation path; as with every write here, the revision argument is passed
        // through unchanged.
        return transport.delete(opPath(projectId, operationId), RevisionAck.class, ifMatchRevision);
    }

    @Operation("updateOperationProperties")
    RevisionAck updateProperties(String projectId, String operationId, Map<String, Object> properties,
                                 @Nullable Long ifMatchRevision) {
        // The map is sent as the whole PATCH body, with its keys being the properties to change.
        return transport.patch(opPath(projectId, operationId) + "/properties", properties,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("renameOperation")
    RevisionAck rename(String projectId, String operationId, String name, @Nullable Long ifMatchRevision) {
        // Map.of throws NullPointerException for a null name, so a name is required here.
        return transport.post(opPath(projectId, operationId) + "/rename", Map.of("name", name),
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationEnabled")
    RevisionAck setEnabled(String projectId, String operationId, boolean enabled, @Nullable Long ifMatchRevision) {
        // The boolean is boxed into a one-key body.
        return transport.put(opPath(projectId, operationId) + "/enabled", Map.of("enabled", enabled),
                RevisionAck.class, ifMatchRevision);
    }

    /** A {@code null} {@code toolPresetId} is sent explicitly. */
    @Operation("setOperationToolPreset")
    RevisionAck setToolPreset(String projectId, String operationId, @Nullable String toolPresetId,
                              @Nullable Long ifMatchRevision) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tool_preset_id", toolPresetId); // LinkedHashMap allows the explicit null
        return transport.put(opPath(projectId, operationId) + "/tool_preset", body,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationTabs")
    RevisionAck setTabs(String projectId, String operationId, TabsSpecDto tabs, @Nullable Long ifMatchRevision) {
        // The tabs DTO is sent as the body as it is.
        return transport.put(opPath(projectId, operationId) + "/tabs", tabs,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("attachSurface")
    RevisionAck attachSurface(String projectId, String operationId, String nodePath,
                              @Nullable Double chord, @Nullable Long ifMatchRevision) {
        // Keys are ordered path then chord. Chord is left out entirely when null, so the body
        // holds either path alone or path and chord.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("path", nodePath);
        if (chord != null) {
            body.put("chord", chord);
        }
        return transport.post(opPath(projectId, operationId) + "/surface", body,
                RevisionAck.class, ifMatchRevision);
    }

    /** Like {@link #attachSurface}, but sends the surface {@code content} and
     * its {@code format} instead of a {@code path}. */
    RevisionAck attachSurfaceContent(String projectId, String operationId, String content,
                                     String format, @Nullable Double chord,
                                     @Nullable Long ifMatchRevision) {
        // Same endpoint as attachSurface; only the body keys differ, and content and format are
        // always present.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", content);
        body.put("format", format);
        if (chord != null) {
            body.put("chord", chord);
        }
        return transport.post(opPath(projectId, operationId) + "/surface", body,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationSelector")
    RevisionAck setSelector(String projectId, String operationId, PathSelectorDto selector,
                            @Nullable Long ifMatchRevision) {
        // The selector DTO is the whole PUT body.
        return transport.put(opPath(projectId, operationId) + "/selector", selector,
                RevisionAck.class, ifMatchRevision);
    }

    /** Moves the operation under {@code groupId}, or to the top level when
     * {@code null} (sent as an explicit {@code group_id} null). */
    @Operation("moveOperationToGroup")
    RevisionAck moveToGroup(String projectId, String operationId, @Nullable String groupId,
                            @Nullable Long ifMatchRevision) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A LinkedHashMap is used because Map.of would reject the null that means top level.
        body.put("group_id", groupId);
        return transport.put(opPath(projectId, operationId) + "/group", body,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("duplicateOperation")
    RevisionAck duplicate(String projectId, String operationId, @Nullable String name,
                          @Nullable Long ifMatchRevision) {
        // Without a name, no body object is built and null goes to the transport; with one, the
        // body holds just the name.
        Object body = name == null ? null : Map.of("name", name);
        return transport.post(opPath(projectId, operationId) + ":duplicate", body,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationTarget")
    RevisionAck setTarget(String projectId, String operationId, OperationTargetDto target,
                          @Nullable Long ifMatchRevision) {
        // The target DTO is the whole PUT body.
        return transport.put(opPath(projectId, operationId) + "/target", target,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationEntryPoint")
    RevisionAck setEntryPoint(String projectId, String operationId, @Nullable Vec3 point,
                              @Nullable Long ifMatchRevision) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("point", point); // a null point is sent explicitly
        return transport.put(opPath(projectId, operationId) + "/entry_point", body,
                RevisionAck.class, ifMatchRevision);
    }

    @Operation("setOperationEntryStrategy")
    RevisionAck setEntryStrategy(String projectId, String operationId, @Nullable EntryStrategyDto strategy,
                                 @Nullable Long ifMatchRevision) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("strategy", strategy); // a null strategy is sent explicitly
        return transport.put(opPath(projectId, operationId) + "/entry_strategy", body,
                RevisionAck.class, ifMatchRevision);
    }

    /** The operation's region, or {@code null} when none is returned. */
    @Nullable
    @Operation("getOperationRegion")
    PolygonSetDto getRegion(String projectId, String operationId) {
        // Returns the transport's result directly, so a null from it reaches the caller.
        return transport.get(opPath(projectId, operationId) + "/region",
                PolygonSetDto.class);
    }

    /** The operation's tab positions, or {@code null} when none are returned. */
    @Nullable
    @Operation("getOperationTabPositions")
    TabPositionsDto getTabPositions(String projectId, String operationId) {
        // Nested under the operation's tabs path, for example
        // /projects/p1/operations/o7/tabs/positions.
        return transport.get(opPath(projectId, operationId) + "/tabs/positions",
                TabPositionsDto.class);
    }

    /** The attached surface's geometry, or {@code null} when none is returned. */
    @Nullable
    @Operation("getSurfaceGeometry")
    SurfaceGeometryDto getSurfaceGeometry(String projectId, String operationId) {
        // Nested under the same surface path that attachSurface posts to, with /geometry appended.
        return transport.get(opPath(projectId, operationId) + "/surface/geometry",
                SurfaceGeometryDto.class);
    }

    // --- helpers ---

    private static String opsBase(String projectId) {
        // The project id is inserted verbatim; the colon action suffixes and sub-paths used above
        // are appended to this base.
        return "/projects/" + projectId + "/operations";
    }

    private static String opPath(String projectId, String operationId) {
        // Adds the operation id as one more segment: p1 and o7 give /projects/p1/operations/o7.
        return opsBase(projectId) + "/" + operationId;
    }
}
