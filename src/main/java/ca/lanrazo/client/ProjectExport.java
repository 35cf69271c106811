package ca.lanrazo.client;

import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;

/**
 * Accessor for a project's toolpath export (G-code / SVG). It keeps no replica: each call forwards to the export service with this
 * handle's {@code projectId}.
 */
public final class ProjectExport {

    private final LanraZoClient client;
    private final String projectId;

    ProjectExport(LanraZoClient client, String projectId) {
        this.client = client;
        this.projectId = projectId;
    }

    /** Exports the project as G-code. */
    public String gcode() {
        // Export changes no project state, so nothing is applied to a replica; every call is a
        // round trip to the service.
        return client.export().gcode(projectId);
    }

    /** Exports the project as G-code using the given request. */
    public String gcode(GcodeExportRequest request) {
        return client.export().gcode(projectId, request);
    }

    /** Exports the project as SVG. */
    public String svg() {
        return client.export().svg(projectId);
    }

    /** Exports the project as SVG using the given request. */
    public String svg(SvgExportRequest request) {
        return client.export().svg(projectId, request);
    }
}
