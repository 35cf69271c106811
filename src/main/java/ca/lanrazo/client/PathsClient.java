/*
 * Sends path requests for one part to the server through HttpTransport. It lists paths, runs id
 * queries and fetches single paths. It reads geometry for one path, for a whole part or for the
 * whole project. It also renames paths and sets, replaces or clears path modifiers. URLs are built
 * from pathsBase and pathPath. The read calls use transport overloads with no ifMatch, and each
 * write passes ifMatch through.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathIdList;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathQueryDto;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Paths sub-resource: list/query/rename/modifier + per-path / per-part / per-project geometry. */
final class PathsClient {

    private final HttpTransport transport;

    PathsClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("listPaths")
    List<PathDto> list(String projectId, String partId) {
        PathDto[] arr = transport.get(pathsBase(projectId, partId), PathDto[].class);
        // A null response becomes an empty list. A non-null one is a fixed-size view over the
        // decoded array.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("queryPaths")
    PathIdList query(String projectId, String partId, PathQueryDto query) {
        // The query is a POST to the ":query" action because it carries a request body, but it
        // uses the overload with no ifMatch and returns matching ids, not full paths.
        return transport.post(pathsBase(projectId, partId) + ":query", query, PathIdList.class);
    }

    @Operation("getPath")
    PathDto get(String projectId, String partId, String pathId) {
        return transport.get(pathPath(projectId, partId, pathId), PathDto.class);
    }

    @Operation("getPathGeometry")
    PathGeometryDto getGeometry(String projectId, String partId, String pathId) {
        return transport.get(pathPath(projectId, partId, pathId) + "/geometry", PathGeometryDto.class);
    }

    @Operation("getPartGeometry")
    Map<String, PathGeometryDto> partGeometry(String projectId, String partId) {
        // GEOMETRY_MAP carries the full generic type Map<String, PathGeometryDto> to the
        // transport, which a plain Class argument cannot express because of erasure. It is a
        // static field, so it is set up when the class initializes, before any call can use it.
        Map<String, PathGeometryDto> map = transport.get(
                "/projects/" + projectId + "/parts/" + partId + "/geometry", GEOMETRY_MAP);
        // A null response becomes an immutable empty map, so callers can iterate without a null
        // check but cannot modify the result.
        return map == null ? Map.of() : map;
    }

    @Operation("getProjectGeometry")
    Map<String, PathGeometryDto> allGeometry(String projectId) {
        Map<String, PathGeometryDto> map = transport.get(
                "/projects/" + projectId + "/geometry", GEOMETRY_MAP);
        return map == null ? Map.of() : map;
    }

    /** Cached map-of-geometry type (avoids re-constructing the JavaType per call). */
    private static final JavaType GEOMETRY_MAP = TypeFactory.defaultInstance()
            .constructMapType(Map.class, String.class, PathGeometryDto.class);

    @Operation("renamePath")
    RevisionAck rename(String projectId, String partId, String pathId, String name, @Nullable Long ifMatch) {
        return transport.post(pathPath(projectId, partId, pathId) + "/rename", Map.of("name", name), RevisionAck.class, ifMatch);
    }

    @Operation("setPathModifier")
    RevisionAck setModifier(String projectId, String partId, String pathId, PathModifierDto modifier, @Nullable Long ifMatch) {
        // Sets one modifier with PUT on /modifier, while setModifiers below PUTs a list to
        // /modifiers.
        return transport.put(pathPath(projectId, partId, pathId) + "/modifier", modifier, RevisionAck.class, ifMatch);
    }

    @Operation("setPathModifiers")
    RevisionAck setModifiers(String projectId, String partId, String pathId, List<PathModifierDto> modifiers, @Nullable Long ifMatch) {
        // The list is wrapped as {"modifiers": [...]}. Map.of throws NullPointerException if
        // modifiers is null.
        return transport.put(pathPath(projectId, partId, pathId) + "/modifiers",
                Map.of("modifiers", modifiers), RevisionAck.class, ifMatch);
    }

    @Operation("clearPathModifier")
    RevisionAck clearModifier(String projectId, String partId, String pathId, @Nullable Long ifMatch) {
        // Clears the single-modifier endpoint with DELETE; nothing is sent in the body.
        return transport.delete(pathPath(projectId, partId, pathId) + "/modifier", RevisionAck.class, ifMatch);
    }

    private static String pathsBase(String projectId, String partId) {
        // The ids are concatenated as given into /projects/{projectId}/parts/{partId}/paths, which
        // pathPath extends with "/" plus the path id.
        return "/projects/" + projectId + "/parts/" + partId + "/paths";
    }

    private static String pathPath(String projectId, String partId, String pathId) {
        return pathsBase(projectId, partId) + "/" + pathId;
    }
}
