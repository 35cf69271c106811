package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.selector.PathSelector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Parsing and selection shared by host-side path queries: geometry-relationship
 * pre-filters and {@link PathSelectorDto} bodies. Free of HTTP context.
 */
final class PathQueryRequests {

    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private PathQueryRequests() {}

    /**
     * Outcome of narrowing a part's paths by geometry relationship.
     *
     * @see #selectCandidates
     */
    record Candidates(
            @Nullable List<Path> paths,
            @Nullable String error) {}

    /**
     * Outcome of parsing an optional {@code selector} body field.
     *
     * @see #parseSelector
     */
    record SelectorResult(
            @Nullable PathSelector selector,
            @Nullable String error) {}

    /**
     * Counts set geometry-relationship fields; JSON null counts as absent.
     *
     * @return an error message when more than one is set, else {@code null}
     */
    static @Nullable String geomFormError(JsonNode body) {
        // The relationship fields are mutually exclusive. Callers should reject the body when this
        // returns non-null, before calling selectCandidates.
        int geomForms = present(body.get("bbox"))
                + present(body.get("contained_in_path_id"))
                + present(body.get("contains_path_id"));
        return geomForms > 1
                ? "at most one of bbox/contained_in_path_id/contains_path_id may be set"
                : null;
    }

    /**
     * 1 when the node is a present (non-null) value, else 0 (absent or JSON
     * null).
     */
    private static int present(@Nullable JsonNode node) {
        return node == null || node.isNull() ? 0 : 1;
    }

    /**
     * Narrows the part's paths by the optional geometry-relationship fields:
     * {@code bbox}, {@code contained_in_path_id}, or {@code contains_path_id},
     * checked in that order; the first one set is used. With none set every
     * path is a candidate.
     */
    static Candidates selectCandidates(Part part, JsonNode body) {
        JsonNode bbox = body.get("bbox");
        JsonNode containedIn = body.get("contained_in_path_id");
        JsonNode contains = body.get("contains_path_id");
        // If several fields are set, only the first in this order is used. That is why
        // geomFormError must run first to keep the rule strict.
        if (present(bbox) == 1) {
            var box = parseBbox(bbox);
            // A bbox that is present but unparsable is an error, not a fallback to all paths.
            return box == null
                    ? new Candidates(null, "bbox requires {min:{x,y,z}, max:{x,y,z}}")
                    : new Candidates(part.findPathsByBoundingBox(box), null);
        }
        if (present(containedIn) == 1) {
            Path container = lookupPath(part, containedIn);
            return container == null
                    ? new Candidates(null, "contained_in_path_id is not a known path on this part")
                    : new Candidates(part.findPathsContainedIn(container), null);
        }
        if (present(contains) == 1) {
            Path inner = lookupPath(part, contains);
            return inner == null
                    ? new Candidates(null, "contains_path_id is not a known path on this part")
                    : new Candidates(part.findContainingPaths(inner), null);
        }
        // This is a fresh mutable copy, so callers can narrow it without touching the part's own
        // list.
        return new Candidates(new ArrayList<>(part.getPaths()), null);
    }

    /**
     * Parses the optional {@code selector} body field into a libcam
     * {@link PathSelector}. Absent/null means no selector.
     */
    static SelectorResult parseSelector(JsonNode body) {
        JsonNode selectorNode = body.get("selector");
        if (selectorNode == null || selectorNode.isNull()) {
            return new SelectorResult(null, null);
        }
        PathSelectorDto selectorDto;
        try {
            // Any mapping or conversion failure is caught here, and its message is passed on in
            // the error text.
            selectorDto = JSON.treeToValue(selectorNode, PathSelectorDto.class);
        } catch (Exception e) {
            // Malformed selector shapes are reported instead of being treated
            // as "no selector".
            return new SelectorResult(null, "selector body shape invalid: " + e.getMessage());
        }
        // toLibCam runs outside the try, so any exception it throws still propagates.
        return new SelectorResult(selectorDto.toLibCam(), null);
    }

    /**
     * Reads a {@link Part.BoundingBox} from a JSON node shaped as
     * {@code {min: {x, y}, max: {x, y}}}.
     */
    @Nullable
    private static Part.BoundingBox parseBbox(JsonNode bbox) {
        JsonNode min = bbox.get("min");
        JsonNode max = bbox.get("max");
        if (min == null || max == null) {
            return null;
        }
        // Only x and y are read. Any z in the body is ignored, and min and max are not checked
        // against each other.
        Double minX = readDouble(min, "x");
        Double minY = readDouble(min, "y");
        Double maxX = readDouble(max, "x");
        Double maxY = readDouble(max, "y");
        if (minX == null
                || minY == null
                || maxX == null
                || maxY == null) {
            return null;
        }
        return new Part.BoundingBox(minX, minY, maxX, maxY);
    }

    /**
     * Reads {@code node[field]} as a double, or {@code null} when absent or
     * non-numeric.
     */
    private static @Nullable Double readDouble(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // Numeric strings such as "1.5" count as absent, which makes the whole bbox invalid.
        return v != null && v.isNumber() ? v.asDouble() : null;
    }

    /**
     * Resolves a {@code "*_path_id"} body field to a path on this part, or
     * {@code null} when the field is not a UUID string or names no path here.
     */
    private static @Nullable Path lookupPath(Part part, JsonNode idNode) {
        // A non-string id, such as a number, is treated like an unknown path rather than a type
        // error.
        if (idNode == null || !idNode.isTextual()) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(idNode.asText());
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Path candidate : part.getPaths()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return null;
    }
}
