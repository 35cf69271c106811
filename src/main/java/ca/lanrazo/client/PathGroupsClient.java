/*
 * Sends path-group requests for one part to the server through HttpTransport. It creates and
 * deletes groups, renames them, and adds or removes single paths. The URLs are built under the
 * part's path-groups collection. Renaming and membership changes are POSTs to action sub-paths of
 * the group, and each write forwards ifMatch to the transport unchanged.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.RevisionAck;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Path-groups sub-resource (within a part): create/delete/rename + membership. */
final class PathGroupsClient {

    private final HttpTransport transport;

    PathGroupsClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("createPathGroup")
    RevisionAck createPathGroup(String projectId, String partId, String name, @Nullable List<String> initialPathIds, @Nullable Long ifMatch) {
        // A null initialPathIds omits path_ids from the body entirely, whereas an empty list is
        // sent as an empty array.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        if (initialPathIds != null) body.put("path_ids", initialPathIds);
        return transport.post(pathGroupsBase(projectId, partId), body, RevisionAck.class, ifMatch);
    }

    @Operation("deletePathGroup")
    RevisionAck deletePathGroup(String projectId, String partId, String pathGroupId, @Nullable Long ifMatch) {
        return transport.delete(pathGroupsBase(projectId, partId) + "/" + pathGroupId, RevisionAck.class, ifMatch);
    }

    @Operation("renamePathGroup")
    RevisionAck renamePathGroup(String projectId, String partId, String pathGroupId, String name, @Nullable Long ifMatch) {
        // Map.of rejects null values, so a null name throws NullPointerException before any
        // request is sent.
        return transport.post(pathGroupsBase(projectId, partId) + "/" + pathGroupId + "/rename",
                Map.of("name", name), RevisionAck.class, ifMatch);
    }

    @Operation("addPathToPathGroup")
    RevisionAck addPathToPathGroup(String projectId, String partId, String pathGroupId, String pathId, @Nullable Long ifMatch) {
        // Adds exactly one path per call. Like remove-path, it is a POST to an action sub-path
        // instead of a DELETE, and a null pathId fails in Map.of.
        return transport.post(pathGroupsBase(projectId, partId) + "/" + pathGroupId + "/add-path",
                Map.of("path_id", pathId), RevisionAck.class, ifMatch);
    }

    @Operation("removePathFromPathGroup")
    RevisionAck removePathFromPathGroup(String projectId, String partId, String pathGroupId, String pathId, @Nullable Long ifMatch) {
        return transport.post(pathGroupsBase(projectId, partId) + "/" + pathGroupId + "/remove-path",
                Map.of("path_id", pathId), RevisionAck.class, ifMatch);
    }

    private static String pathGroupsBase(String projectId, String partId) {
        return "/projects/" + projectId + "/parts/" + partId + "/path-groups";
    }
}
