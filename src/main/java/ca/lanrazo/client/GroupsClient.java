/*
 * Maps the group operations onto REST paths under /projects/{projectId}/groups, each call
 * delegating to HttpTransport. The ids are concatenated into the path as given, without encoding.
 * Each mutating call passes ifMatch through, so the If-Match header is sent only when it is
 * non-null, and returns the parsed RevisionAck.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.RevisionAck;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** /projects/{id}/groups/* — all mutating routes take If-Match. */
final class GroupsClient {

  private final HttpTransport transport;

  GroupsClient(HttpTransport transport) {
    this.transport = transport;
  }

  @Operation("listGroups")
  List<GroupDto> list(String projectId) {
    final var arr = transport.get("/projects/" + projectId + "/groups", GroupDto[].class);
    // transport.get yields null when a 2xx answer has an empty body, which becomes an empty list
    // here. Arrays.asList wraps the array in a fixed-size list.
    return arr == null ? List.of() : Arrays.asList(arr);
  }

  @Operation("createGroup")
  RevisionAck create(String projectId, String name, @Nullable Long ifMatch) {
    return transport.post("/projects/" + projectId + "/groups", Map.of("name", name),
        RevisionAck.class, ifMatch);
  }

  @Operation("deleteGroup")
  RevisionAck delete(String projectId, String groupId, @Nullable Long ifMatch) {
    // Uses the typed delete overload so the ack is parsed; an empty 2xx body gives null instead.
    return transport.delete("/projects/" + projectId + "/groups/" + groupId,
        RevisionAck.class, ifMatch);
  }

  @Operation("renameGroup")
  RevisionAck rename(String projectId, String groupId, String name, @Nullable Long ifMatch) {
    return transport.post("/projects/" + projectId + "/groups/" + groupId + "/rename",
        Map.of("name", name), RevisionAck.class, ifMatch);
  }

  @Operation("updateGroupProperties")
  RevisionAck updateProperties(String projectId, String groupId,
      Map<String, Object> properties, @Nullable Long ifMatch) {
    // The properties map is serialised as the JSON body of a PATCH.
    return transport.patch("/projects/" + projectId + "/groups/" + groupId + "/properties",
        properties, RevisionAck.class, ifMatch);
  }
}
