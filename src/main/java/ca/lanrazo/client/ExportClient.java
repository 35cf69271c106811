/*
 * Posts export requests to per-project export paths through the shared HttpTransport and returns
 * the response body as text. Each one-argument form delegates with a null request.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;

import javax.annotation.Nullable;

/**
 * Grouped export sub-client (G-code, SVG). See {@link LanraZoClient}. Both
 * return the response body as text.
 */
final class ExportClient {

    private final HttpTransport transport;

    ExportClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("exportGcode")
    String gcode(String projectId) {
        return gcode(projectId, null);
    }

    /**
     * The project id goes into the path as given, and the optional request, null included, is
     * passed through as the POST body.
     */
    String gcode(String projectId, @Nullable GcodeExportRequest request) {
        return transport.postString("/projects/" + projectId + "/export/gcode", request);
    }

    @Operation("exportSvg")
    String svg(String projectId) {
        return svg(projectId, null);
    }

    String svg(String projectId, @Nullable SvgExportRequest request) {
        return transport.postString("/projects/" + projectId + "/export/svg", request);
    }
}
