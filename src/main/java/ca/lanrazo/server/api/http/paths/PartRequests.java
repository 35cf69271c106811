package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;
import ca.lanrazo.step.iso10303.ContourMode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Shared request-parsing helpers for the part HTTP handlers: body field readers, the
 * load-from-parts seam ({@link #loadFrom} + {@link PartLoader}), the modifier-stack helpers, and
 * the part → DTO projections — pure helpers with no HTTP, session, or mutation-machinery
 * dependencies.
 */
final class PartRequests {

    /**
     * Shared Jackson mapper for converting flat modifier bodies into {@link PartModifierDto}.
     * Reused across requests — {@code ObjectMapper} is thread-safe once configured.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private PartRequests() {
    }

    /**
     * The seam over the per-format loaders, matching their shared shape (a path plus two flags). An
     * unreadable or malformed file is the loader's own {@link IOException}.
     */
    @FunctionalInterface
    interface PartLoader {
        /** Loads parts from {@code file}; {@code preservePosition}/{@code split} per the format. */
        List<Part> load(Path file, boolean preservePosition, boolean split) throws IOException;
    }

    /**
     * The loaded parts and the resolved absolute source path ({@code null} on the {@code content}
     * branch, which has no path).
     */
    record Loaded(List<Part> parts, @Nullable String absPath) {
    }

    /** A parsed part-modifier body: the flat spec, or null with a validation error. */
    record ParsedModifier(@Nullable PartModifierDto spec, @Nullable String error) {
    }

    /** A resolved modifier-stack index, or -1 with an error. */
    record LayerIndex(int index, @Nullable String error) {
    }

    /**
     * The parsed STEP contour mode, or an error. An absent field means the horizontal-flats
     * default. A present-but-unrecognized value is a validation error rather than a silent default
     * so a typo does not produce a wrong-but-valid import.
     */
    record ParsedContourMode(@Nullable ContourMode mode, @Nullable String error) {
    }

    // ---- body field readers ----

    /** The STEP contour mode from the body, defaulting to horizontal-flats when absent. */
    static ParsedContourMode contourMode(final Map<String, Object> body) {
        final String raw = stringField(body, "contour_mode");
        if (raw == null) {
            // A missing or blank field means the default, because stringField maps blank to null.
            return new ParsedContourMode(ContourMode.HORIZONTAL_FLATS_BY_Z, null);
        }
        try {
            // valueOf matches names exactly and is case-sensitive, so "outline_only" is rejected.
            return new ParsedContourMode(ContourMode.valueOf(raw), null);
        } catch (final IllegalArgumentException e) {
            return new ParsedContourMode(null, "unknown contour_mode: " + raw
                    + " (expected HORIZONTAL_FLATS_BY_Z, ALL_PLANAR_FACES, or OUTLINE_ONLY)");
        }
    }

    /** A non-blank string field, or null when absent / blank / not a string. */
    @Nullable
    static String stringField(final Map<String, Object> body, final String key) {
        final Object v = body.get(key);
        return (v instanceof String s && !s.isBlank()) ? s : null;
    }

    /** A boolean flag field, false when absent or not a boolean. */
    static boolean boolField(final Map<String, Object> body, final String key) {
        // Only a JSON boolean true counts. The string "true" reads as false.
        return body.get(key) instanceof Boolean b && b;
    }

    // ---- load-from-parts seam ----

    /**
     * Loads parts either from inline {@code content} or from {@code rawPath}; {@code content} wins
     * when set.
     *
     * <ul>
     *   <li><b>content branch</b> writes the text to a temp {@code <stem>.<ext>} (the loaders take a
     *       {@link Path}), loads that temp file, and deletes it.</li>
     *   <li><b>path branch</b> loads the file in place when {@code filename} is null; otherwise it
     *       copies the file to a temp {@code <stem>.<ext>} named after {@code filename} and loads
     *       that.</li>
     * </ul>
     */
    static Loaded loadFrom(final @Nullable String rawPath, final @Nullable String content, final @Nullable String filename,
                           final String ext, final PartLoader loader,
                           final boolean preservePosition, final boolean split) throws IOException {
        // Content takes precedence. A path sent alongside content is ignored.
        if (content != null) {
            // By-value text → stage to a temp and reuse the by-path loader.
            final List<Part> parts = stageAndLoad(filename, ext, loader, preservePosition, split,
                    staged -> writeContent(staged, content));
            // content branch has no source path to echo.
            return new Loaded(parts, null);
        }
        final Path file = Paths.get(rawPath).toAbsolutePath();
        // With no filename, the loader sees the source file's own name. With a filename, it sees a
        // staged copy named after that filename instead.
        final List<Part> parts = filename == null
                ? loader.load(file, preservePosition, split)  // load in place
                : stageAndLoad(filename, ext, loader, preservePosition, split,
                        staged -> Files.copy(file, staged));
        // The echoed path is the absolute path, not the raw one from the request.
        return new Loaded(parts, file.toString());
    }

    /** Writes inline {@code content} verbatim to the staged temp file (the {@link Stager} for the content branch). */
    private static void writeContent(final Path staged, final String content) throws IOException {
        Files.writeString(staged, content, StandardCharsets.UTF_8);
    }

    /**
     * Stages bytes to a temp file, loads it, and deletes the temp. The temp lives in a fresh
     * per-import directory and is named {@code <stem>.<ext>}, where the stem is {@code filename} with
     * path separators replaced by {@code _} and surrounding whitespace stripped (falling back to
     * {@code "part"} when that leaves nothing). Both the temp and its directory are deleted after
     * the load.
     */
    private static List<Part> stageAndLoad(final @Nullable String filename, final String ext, final PartLoader loader,
                                           final boolean preservePosition, final boolean split, final Stager stager) throws IOException {
        // Example: " sub/dir\part " becomes "sub_dir_part", and with ext "stl" the staged file is
        // "sub_dir_part.stl". A blank or whitespace-only filename falls back to "part".
        String stem = filename == null ? "" : filename.replaceAll("[/\\\\]", "_").strip();
        if (stem.isEmpty()) {
            stem = "part";
        }
        // A fresh directory per import keeps concurrent imports with the same name from colliding.
        // It also means Files.copy never meets an existing target.
        final Path dir = Files.createTempDirectory("mc-import");
        final Path staged = dir.resolve(stem + "." + ext);
        try {
            stager.writeTo(staged);
            return loader.load(staged, preservePosition, split);
        } finally {
            // The file is deleted before the directory because a non-empty directory cannot be
            // deleted. This cleanup also runs when the loader throws, and the load exception still
            // propagates.
            try {
                Files.deleteIfExists(staged);
                Files.deleteIfExists(dir);
            } catch (final IOException ignored) {
                // Best-effort temp cleanup: a leftover temp does not affect the import result.
            }
        }
    }

    /**
     * Writes the caller's bytes into the staged temp file: the content branch writes the inline
     * string verbatim; the path branch copies the caller's on-disk source.
     */
    @FunctionalInterface
    private interface Stager {
        void writeTo(Path target) throws IOException;
    }

    /** Projects one part's paths to {@link PathDto}s. */
    static List<PathDto> pathsOf(final Part part) {
        // A fresh list is built on every call.
        final List<PathDto> out = new ArrayList<>();
        for (final ca.lanrazo.cam.geometry.Path p : part.getPaths()) {
            out.add(PathDto.from(p));
        }
        return out;
    }

    /**
     * Flattens a part's modifier stack (the {@link PartModifier} decorator chain) into an ORDERED
     * shape list, BOTTOM of the stack first — the innermost modifier sits at the front of the list
     * and the outermost is the last entry. A non-wrapped part yields an empty list. Each link is
     * projected to its flat {@link PartModifierDto} (type discriminator + only that layer's own
     * fields), the same shape the create path consumes.
     */
    static List<PartModifierDto> layersOf(final Part part) {
        final List<PartModifierDto> layers = new ArrayList<>();
        // Walk from the top of the stack down to the base part, then reverse to get bottom-first.
        Part p = part;
        // The walk stops at the first link that is not a PartModifier, and that base part is not
        // included.
        while (p instanceof PartModifier pm) {
            layers.add(PartModifierDto.from(pm));
            p = pm.getBase();
        }
        Collections.reverse(layers);
        return layers;
    }

    /**
     * Parses {@code raw} as a modifier-stack index and bounds-checks it against {@code size}, or
     * returns the not-found message when it is not a valid index into the stack.
     */
    static LayerIndex resolveLayerIndex(final String raw, final int size) {
        final int index;
        try {
            index = Integer.parseInt(raw);
        } catch (final NumberFormatException e) {
            return new LayerIndex(-1, "no modifier at index: " + raw);
        }
        // For an empty stack, size is 0, so every index is rejected.
        if (index < 0 || index >= size) {
            return new LayerIndex(-1, "no modifier at index: " + index);
        }
        return new LayerIndex(index, null);
    }

    /**
     * Parses a flat modifier body into one {@link PartModifierDto} layer. The body's own fields ARE
     * the variant fields, so the map converts straight into the DTO; this then validates that the
     * {@code type} discriminator is known and that the type-specific required fields are present
     * and well-formed (a {@code transform} scale, a {@code flip} axis).
     */
    static ParsedModifier parseModifier(final Map<String, Object> body) {
        final PartModifierDto spec;
        try {
            spec = JSON.convertValue(body, PartModifierDto.class);
        } catch (final IllegalArgumentException e) {
            // A body that does not convert (e.g. a wrong-typed field) is a validation error.
            return new ParsedModifier(null, "modifier shape invalid: " + e.getMessage());
        }
        final String err = validateModifier(spec);
        return err != null ? new ParsedModifier(null, err) : new ParsedModifier(spec, null);
    }

    /** Validates a parsed {@link PartModifierDto}'s type-specific required fields, or null when valid. */
    @Nullable
    private static String validateModifier(final PartModifierDto spec) {
        if ("transform".equals(spec.type())) {
            final Double scale = spec.scale();
            // A scale of zero, a negative scale, NaN and infinities are all rejected.
            return (scale != null && Double.isFinite(scale) && scale > 0)
                    ? null : "transform modifier scale must be a positive finite number";
        }
        if ("flip".equals(spec.type())) {
            // Only presence is checked here.
            return spec.axis() != null ? null : "flip modifier requires an axis (X or Y)";
        }
        // Only "transform" and "flip" are accepted. A missing type is reported as "unknown
        // modifier type: null".
        return "unknown modifier type: " + spec.type();
    }
}
