package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.surface.SurfaceSource;
import ca.lanrazo.cam.operation.surface.SurfaceSourceFormat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The surface-machining request-parsing helpers: turning a {@code POST .../surface} body into a
 * libcam {@link SurfaceSource}, with no coupling to the session/mutation machinery. The handler
 * parses AND loads the mesh with this before the revision check, so a malformed request or a
 * STEP/STL load failure is a 422 that never falsely conflicts.
 */
final class SurfaceRequests {

    private SurfaceRequests() {
    }

    /** A parsed surface source, or the first validation error. */
    record Parsed(@Nullable SurfaceSource source, @Nullable String error) {
    }

    private static Parsed err(String message) {
        return new Parsed(null, message);
    }

    /**
     * Parses a {@code POST .../surface} body into a {@link SurfaceSource}:
     * {@code {path | content, format?, chord?}}. Exactly one of {@code path} (a file path the
     * server reads) or {@code content} (the file contents inline: STEP text as-is, STL as base64)
     * must be set. {@code format} is {@code step} or {@code stl}: required for an inline
     * {@code content} import (which has no filename to read it off), and for {@code path} imports it
     * is inferred from the file extension when omitted but an explicit value still wins.
     * {@code chord} (the chordal tolerance, in model units) defaults to the operation's own sampling
     * step when absent. An unknown or missing format is a validation error, not a silent guess.
     */
    static Parsed parse(JsonNode body, Operation op) throws IOException {
        String path = OperationHttp.optString(body, "path");
        String content = OperationHttp.optString(body, "content");
        // Both-set and neither-set are rejected before format resolution, so those errors take
        // priority over a bad format.
        if (path != null && content != null) {
            return err("path and content are mutually exclusive");
        }
        if (path == null && content == null) {
            return err("missing required field: path or content");
        }

        // An explicit format overrides the extension. For example, "x.stl" with format "step" is
        // read as STEP.
        SurfaceSourceFormat format = resolveFormat(OperationHttp.optString(body, "format"), path);
        if (format == null) {
            return err("unknown or missing surface format (expected step or stl)");
        }
        // A chord that is present but not numeric, such as the string "0.1", silently falls back
        // to the default instead of erroring.
        double chord = body.has("chord") && body.get("chord").isNumber()
                ? body.get("chord").asDouble()
                : defaultChord(op);
        byte[] data;
        try {
            // An IOException from reading the path is not caught here. It propagates to the
            // handler, which reports it as 422.
            data = path != null
                    ? Files.readAllBytes(Paths.get(path))
                    : bytesFromContent(content, format);
        } catch (IllegalArgumentException e) {
            return err("inline content is not valid base64: " + e.getMessage());
        }
        // An empty file or empty decoded content is rejected before SurfaceSource is built.
        if (data.length == 0) {
            return err("surface source is empty");
        }
        try {
            return new Parsed(new SurfaceSource(format, data, chord), null);
        } catch (IllegalArgumentException e) {
            return err(e.getMessage());
        }
    }

    /**
     * Resolves the {@link SurfaceSourceFormat} from an explicit {@code format} string, or infers it
     * from the {@code path}'s extension when there is no explicit value. An explicit format always
     * wins; this only matters for {@code path} imports where the caller omitted it. Returns
     * {@code null} when neither is available or the extension/value is not {@code stl}/{@code step}.
     */
    @Nullable
    private static SurfaceSourceFormat resolveFormat(@Nullable String explicit,
            @Nullable String path) {
        if (explicit != null) {
            return switch (explicit.toLowerCase(Locale.ROOT)) {
                case "step" -> SurfaceSourceFormat.STEP;
                case "stl" -> SurfaceSourceFormat.STL;
                default -> null;  // unknown value — a validation error, not a guess
            };
        }
        if (path == null) {
            return null;  // inline content has no extension to infer from
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // Both ".step" and ".stp" map to STEP. The match ignores case, so "PART.STP" also counts.
        if (lower.endsWith(".step") || lower.endsWith(".stp")) {
            return SurfaceSourceFormat.STEP;
        }
        if (lower.endsWith(".stl")) {
            return SurfaceSourceFormat.STL;
        }
        return null;
    }

    /**
     * Turns the inline {@code content} string into the source bytes the loader triangulates. A
     * {@code step} payload is text, so its UTF-8 bytes ARE the file; an {@code stl} payload can be
     * binary, so it travels as base64 — this decodes it.
     */
    private static byte[] bytesFromContent(String content, SurfaceSourceFormat format) {
        // The basic Base64 decoder rejects characters outside the alphabet, including line breaks.
        // Wrapped base64 fails with IllegalArgumentException, which is reported as invalid base64.
        return format == SurfaceSourceFormat.STEP
                ? content.getBytes(StandardCharsets.UTF_8)
                : Base64.getDecoder().decode(content);
    }

    /** A default chordal tolerance from the operation's own sampling step. */
    private static double defaultChord(Operation op) {
        if (op instanceof SurfaceFinishOperation finish) {
            return finish.getSampleStep();
        }
        if (op instanceof SurfaceRoughingOperation rough) {
            return rough.getSliceStep();
        }
        // Fallback for any op that is neither a finish nor a roughing op.
        return 0.5;
    }
}
