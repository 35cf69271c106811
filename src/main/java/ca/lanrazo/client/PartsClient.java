/*
 * Sends part requests for one project to the server through HttpTransport. It lists, fetches and
 * deletes parts, edits part modifiers by index, and imports part files. Every import overload
 * narrows to importBody, or to importStepBody for STEP. The source goes in the request body under
 * either path or content, and each optional flag is only included when it is set. Shorter
 * overloads fill the defaults: preservePosition false, split false and contourMode null. ifMatch
 * is forwarded unchanged to the transport on every write.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.RevisionAck;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Parts sub-resource: import DXF / SVG / STEP / Gerber / Excellon + part modifiers (bodies are inline text or paths). */
final class PartsClient {

    /**
     * Shared transport that performs every HTTP call here and decodes the responses.
     */
    private final HttpTransport transport;

    PartsClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("listParts")
    List<PartDto> list(String projectId) {
        PartDto[] arr = transport.get(partsBase(projectId), PartDto[].class);
        // A null response becomes an empty list. Otherwise Arrays.asList gives a fixed-size list
        // backed by the array, so callers cannot add or remove items.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("importDxf")
    RevisionAck importDxf(String projectId, String path, @Nullable String name, @Nullable Long ifMatch) {
        // Defaults preservePosition to false and then routes through importVia with the file path
        // as the source.
        return importDxf(projectId, path, name, false, ifMatch);
    }

    RevisionAck importDxf(String projectId, String path, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        return importVia(projectId, "import-dxf", path, name, preservePosition, ifMatch);
    }

    @Operation("importSvg")
    RevisionAck importSvg(String projectId, String path, @Nullable String name, @Nullable Long ifMatch) {
        return importSvg(projectId, path, name, false, ifMatch);
    }

    RevisionAck importSvg(String projectId, String path, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        // Split only exists for SVG imports, where it is sent as split_top_level_groups. This
        // overload fixes it to false.
        return importSvg(projectId, path, name, preservePosition, false, ifMatch);
    }

    RevisionAck importSvg(String projectId, String path, @Nullable String name, boolean preservePosition, boolean split, @Nullable Long ifMatch) {
        // Uses the source key "path", while the Content variants below send the same endpoint
        // "content" with inline text.
        return importBody(projectId, "import-svg", "path", path, name, preservePosition, split, ifMatch);
    }

    RevisionAck importSvgContent(String projectId, String content, @Nullable String name, @Nullable Long ifMatch) {
        return importSvgContent(projectId, content, name, false, ifMatch);
    }

    RevisionAck importSvgContent(String projectId, String content, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        return importSvgContent(projectId, content, name, preservePosition, false, ifMatch);
    }

    RevisionAck importSvgContent(String projectId, String content, @Nullable String name, boolean preservePosition, boolean split, @Nullable Long ifMatch) {
        return importBody(projectId, "import-svg", "content", content, name, preservePosition, split, ifMatch);
    }

    RevisionAck importDxfContent(String projectId, String content, @Nullable String name, @Nullable Long ifMatch) {
        return importDxfContent(projectId, content, name, false, ifMatch);
    }

    RevisionAck importDxfContent(String projectId, String content, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        // DXF has no split option, so the inline-text form goes through importContentVia, which
        // always sends split as false.
        return importContentVia(projectId, "import-dxf", content, name, preservePosition, ifMatch);
    }

    @Operation("importStep")
    RevisionAck importStep(String projectId, String path, @Nullable String name, @Nullable Long ifMatch) {
        // contourMode null means no contour_mode key is sent.
        return importStep(projectId, path, name, false, null, ifMatch);
    }

    RevisionAck importStep(String projectId, String path, @Nullable String name, boolean preservePosition, @Nullable String contourMode, @Nullable Long ifMatch) {
        return importStepBody(projectId, "path", path, name, preservePosition, contourMode, ifMatch);
    }

    RevisionAck importStepContent(String projectId, String content, @Nullable String name, boolean preservePosition, @Nullable String contourMode, @Nullable Long ifMatch) {
        return importStepBody(projectId, "content", content, name, preservePosition, contourMode, ifMatch);
    }

    @Operation("importGerber")
    RevisionAck importGerber(String projectId, String path, @Nullable String name, @Nullable Long ifMatch) {
        // The Gerber and Excellon imports always pass preservePosition false, and no overload here
        // lets a caller set it.
        return importVia(projectId, "import-gerber", path, name, false, ifMatch);
    }

    RevisionAck importGerberContent(String projectId, String content, @Nullable String name, @Nullable Long ifMatch) {
        return importContentVia(projectId, "import-gerber", content, name, false, ifMatch);
    }

    @Operation("importExcellon")
    RevisionAck importExcellon(String projectId, String path, @Nullable String name, @Nullable Long ifMatch) {
        return importVia(projectId, "import-excellon", path, name, false, ifMatch);
    }

    RevisionAck importExcellonContent(String projectId, String content, @Nullable String name, @Nullable Long ifMatch) {
        return importContentVia(projectId, "import-excellon", content, name, false, ifMatch);
    }

    @Operation("getPart")
    PartDto get(String projectId, String partId) {
        return transport.get(partPath(projectId, partId), PartDto.class);
    }

    @Operation("deletePart")
    RevisionAck delete(String projectId, String partId, @Nullable Long ifMatch) {
        return transport.delete(partPath(projectId, partId), RevisionAck.class, ifMatch);
    }

    @Operation("pushPartModifier")
    RevisionAck pushModifier(String projectId, String partId, PartModifierDto modifier, @Nullable Long ifMatch) {
        // Appends a modifier with a POST to the part's modifiers collection, whereas update and
        // remove below address an existing modifier by its integer index in the URL.
        return transport.post(partPath(projectId, partId) + "/modifiers", modifier, RevisionAck.class, ifMatch);
    }

    @Operation("updatePartModifier")
    RevisionAck updateModifier(String projectId, String partId, int index, PartModifierDto modifier, @Nullable Long ifMatch) {
        // Uses PATCH on /modifiers/{index}. For example, index 2 on part q of project p targets
        // /projects/p/parts/q/modifiers/2.
        return transport.patch(partPath(projectId, partId) + "/modifiers/" + index, modifier, RevisionAck.class, ifMatch);
    }

    @Operation("removePartModifier")
    RevisionAck removeModifier(String projectId, String partId, int index, @Nullable Long ifMatch) {
        return transport.delete(partPath(projectId, partId) + "/modifiers/" + index, RevisionAck.class, ifMatch);
    }

    private RevisionAck importVia(String projectId, String suffix, String path, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        // Split is fixed to false here, so only the public SVG overloads can set it.
        return importBody(projectId, suffix, "path", path, name, preservePosition, /* split */ false, ifMatch);
    }

    private RevisionAck importContentVia(String projectId, String suffix, String content, @Nullable String name, boolean preservePosition, @Nullable Long ifMatch) {
        return importBody(projectId, suffix, "content", content, name, preservePosition, /* split */ false, ifMatch);
    }

    private RevisionAck importBody(String projectId, String suffix, String sourceKey, String sourceValue,
                                   @Nullable String name, boolean preservePosition, boolean split, @Nullable Long ifMatch) {
        // LinkedHashMap keeps insertion order, so the body keys come out as source, name,
        // preserve_position, split_top_level_groups. False flags and a null name are left out
        // rather than sent as false or null. For example, importSvg(p, "a.svg", null, true, false,
        // null) posts {"path":"a.svg","preserve_position":true} to /projects/p/parts:import-svg.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(sourceKey, sourceValue);
        if (name != null) body.put("name", name);
        if (preservePosition) body.put("preserve_position", true);
        if (split) body.put("split_top_level_groups", true);
        return transport.post(partsBase(projectId) + ":" + suffix, body, RevisionAck.class, ifMatch);
    }

    /**
     * This is kept apart from importBody because STEP takes contour_mode and no split flag, and
     * always posts to the :import-step action.
     */
    private RevisionAck importStepBody(String projectId, String sourceKey, String sourceValue,
                                      @Nullable String name, boolean preservePosition,
                                      @Nullable String contourMode, @Nullable Long ifMatch) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(sourceKey, sourceValue);
        if (name != null) body.put("name", name);
        if (preservePosition) body.put("preserve_position", true);
        if (contourMode != null) body.put("contour_mode", contourMode);
        return transport.post(partsBase(projectId) + ":import-step", body, RevisionAck.class, ifMatch);
    }

    private static String partsBase(String projectId) {
        // Ids are concatenated as given. Import actions add ":" plus a suffix to this base, while
        // per-part calls add "/" plus the part id.
        return "/projects/" + projectId + "/parts";
    }

    private static String partPath(String projectId, String partId) {
        return partsBase(projectId) + "/" + partId;
    }
}
