package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathGroup;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pure helpers for the path-group (sub-assembly) CRUD surface: request
 * body parsing and lookups within a part.
 */
final class PathGroupRequests {

    private PathGroupRequests() { /* static-only */ }

    /**
     * Result of {@link #parseInitialMembers(Part, JsonNode)}. Either the
     * resolved id list, or an error string.
     */
    record InitialMembers(List<UUID> ids, @Nullable String error) {}

    /**
     * Reads {@code ctx}'s body as a {@link JsonNode}. Returns {@code null}
     * when the body is absent / blank / not an object or fails to parse.
     */
    @Nullable
    static JsonNode parseBody(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        // Only JSON objects reach Jackson. Any parse failure is swallowed into null.
        if (!trimmed.startsWith("{")) return null;
        try {
            return ctx.bodyAsClass(JsonNode.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads {@code field} from {@code body} as a string, or
     * returns {@code null} when the field is absent / typed as anything
     * else.
     */
    @Nullable
    static String optString(JsonNode body, String field) {
        JsonNode node = body.get(field);
        // Non-string values such as numbers or booleans are not coerced and read as absent.
        return (node != null && node.isTextual()) ? node.asText() : null;
    }

    /**
     * Parses a JSON text node as a UUID, returning {@code null} when the
     * node isn't textual or parsing fails.
     */
    @Nullable
    static UUID parseUuid(@Nullable JsonNode node) {
        if (node == null || !node.isTextual()) return null;
        try {
            return UUID.fromString(node.asText());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    static PathGroup findPathGroup(Part part, UUID groupId) {
        for (PathGroup g : part.getPathGroups()) {
            if (g.getId().equals(groupId)) return g;
        }
        return null;
    }

    static boolean partContainsPath(Part part, UUID pathId) {
        // This is a linear scan for every lookup, so validating k ids costs k passes over the
        // part's paths.
        for (Path p : part.getPaths()) {
            if (p.getId().equals(pathId)) return true;
        }
        return false;
    }

    static List<String> pathIdsAsStrings(PathGroup group) {
        List<String> out = new ArrayList<>(group.size());
        for (UUID id : group.getPathIds()) out.add(id.toString());
        return out;
    }

    /**
     * Validates the optional {@code path_ids} field on a group create
     * request. Returns the resolved UUID list (empty when absent) or an
     * error message.
     */
    static InitialMembers parseInitialMembers(Part part, @Nullable JsonNode pathIdsNode) {
        List<UUID> ids = new ArrayList<>();
        // An absent field, a JSON null and an empty array all yield an empty list with no error.
        if (pathIdsNode == null || pathIdsNode.isNull()) return new InitialMembers(ids, null);
        if (!pathIdsNode.isArray()) {
            return new InitialMembers(ids, "path_ids must be an array of strings");
        }
        // The loop stops at the first bad entry. The ids gathered so far are still returned
        // alongside the error, so callers must check error before using ids. Order is preserved
        // and duplicate ids are kept.
        for (JsonNode n : pathIdsNode) {
            UUID id = parseUuid(n);
            if (id == null) {
                return new InitialMembers(ids, "path_ids entries must be UUID strings");
            }
            if (!partContainsPath(part, id)) {
                return new InitialMembers(ids, "path_ids contains an id that does not belong to this part: " + id);
            }
            ids.add(id);
        }
        return new InitialMembers(ids, null);
    }
}
