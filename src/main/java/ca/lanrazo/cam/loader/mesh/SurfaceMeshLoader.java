package ca.lanrazo.cam.loader.mesh;

import ca.lanrazo.cam.operation.surface.SurfaceOperation;
import ca.lanrazo.cam.operation.surface.SurfaceSource;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Heightfield;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.step.iso10303.StepFile;
import ca.lanrazo.step.iso10303.StepMesh;
import ca.lanrazo.step.iso10303.StepParser;
import ca.lanrazo.stl.StlReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Conversions from CAD formats (STEP/STL) into the toolpath engine's surface types
 * ({@link Mesh}, {@link Heightfield}).
 */
public final class SurfaceMeshLoader {

    private SurfaceMeshLoader() {
    }

    /** Parses a STEP file from disk and tessellates it into a triangle mesh. */
    public static Mesh meshFromStep(Path file, double chord) throws IOException {
        // Rejects zero, negative and NaN-free non-positive chords before any I/O, so a bad
        // tolerance fails fast without reading the file.
        requirePositiveChord(chord);
        // The whole file is decoded as UTF-8 text; STEP is parsed from a string, not a stream.
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // The file name only labels the parse error; a root path with no name yields the string
        // "null".
        StepFile step = parseStep(text, String.valueOf(file.getFileName()));
        return StepMesh.tessellate(step, chord);
    }

    /** Parses STEP text (e.g. an uploaded {@code .stp}) and tessellates it into a triangle mesh. */
    public static Mesh meshFromStepBytes(byte[] step, double chord) throws IOException {
        requirePositiveChord(chord);
        // Uploaded bytes are decoded as UTF-8, the same as the on-disk path, so both routes parse
        // identical text.
        String text = new String(step, StandardCharsets.UTF_8);
        // Byte input has no file name, so errors are labelled with a fixed description instead.
        StepFile file = parseStep(text, "STEP data");
        return StepMesh.tessellate(file, chord);
    }

    /** Reads an STL file from disk into a triangle mesh. */
    public static Mesh meshFromStl(Path file) throws IOException {
        // Unlike STEP, STL takes raw bytes and needs no chord tolerance or text decoding.
        return StlReader.read(Files.readAllBytes(file));
    }

    /** Reads STL bytes (e.g. an uploaded {@code .stl}) into a triangle mesh. */
    public static Mesh meshFromStlBytes(byte[] stl) {
        return StlReader.read(stl);
    }

    /** Lowers a triangle mesh into the {@link Heightfield} the toolpath engine consumes. */
    public static Heightfield heightfield(Mesh mesh) {
        return Heightfield.of(mesh);
    }

    // ---- file -> Heightfield ----------------------------------------------------------

    /** Builds a {@link Heightfield} directly from a STEP file. */
    public static Heightfield heightfieldFromStep(Path file, double chord) throws IOException {
        return Heightfield.of(meshFromStep(file, chord));
    }

    /** Builds a {@link Heightfield} directly from an STL file. */
    public static Heightfield heightfieldFromStl(Path file) throws IOException {
        return Heightfield.of(meshFromStl(file));
    }

    /**
     * Loads a {@link SurfaceSource} into a surface-driven operation: records the source, converts its
     * bytes to a triangle mesh, and attaches the resulting {@link Heightfield} and {@link Aabb} via
     * {@link SurfaceOperation#setSurface}. Returns {@code false} (and leaves the op surface-less) for an
     * empty mesh.
     */
    public static boolean attach(SurfaceOperation op, SurfaceSource source) throws IOException {
        // The source is recorded before conversion, so it stays on the operation even when the
        // mesh is empty or conversion throws.
        op.setSurfaceSource(source);
        Mesh mesh = meshFrom(source);
        // An empty mesh leaves any previously set surface untouched and reports false rather than
        // attaching an empty heightfield.
        if (mesh.isEmpty()) {
            return false;
        }
        // Bounds come from the mesh itself, not the heightfield, and are attached together with
        // it.
        Aabb bounds = mesh.bounds();
        op.setSurface(Heightfield.of(mesh), bounds);
        return true;
    }

    /** Converts a {@link SurfaceSource} to its {@link Mesh} using its original bytes + format. */
    public static Mesh meshFrom(SurfaceSource source) throws IOException {
        // The switch is exhaustive over the format enum, so adding a format fails to compile until
        // it is handled here.
        return switch (source.format()) {
            case STEP -> meshFromStepBytes(source.data(), source.chord());
            case STL -> meshFromStlBytes(source.data());
        };
    }

    private static void requirePositiveChord(double chord) {
        // NaN compares false here, so a NaN chord passes this check.
        if (chord <= 0) {
            throw new IllegalArgumentException("chord must be positive, got " + chord);
        }
    }

    /** Runtime exceptions from the STEP parser are surfaced as a load error. */
    private static StepFile parseStep(String text, String sourceName) throws IOException {
        try {
            // Only runtime exceptions are wrapped; errors such as out-of-memory still propagate
            // unchanged.
            return StepParser.parse(text);
        } catch (RuntimeException e) {
            throw new IOException("Failed to parse STEP file '" + sourceName + "': " + e.getMessage(), e);
        }
    }
}
