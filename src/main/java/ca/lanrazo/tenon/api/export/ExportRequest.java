package ca.lanrazo.tenon.api.export;

/**
 * Export request body: a directory to write the export into, and whether to include the STEP
 * artifact. The single-argument form leaves the STEP artifact out.
 */
public record ExportRequest(String dir, boolean includeStep) {
    public ExportRequest(String dir) {
        // The STEP artifact is left out unless it is asked for explicitly.
        this(dir, false);
    }
}
