package ca.lanrazo.cam.operation.surface;

import java.util.Arrays;
import java.util.Objects;

/**
 * An imported model's source geometry: its format, the raw file bytes
 * (never empty; defensively copied) and the tessellation chord tolerance in
 * mm, which must be positive for STEP.
 */
public final class SurfaceSource {

    private final SurfaceSourceFormat format;
    private final byte[] data;
    private final double chord;

    public SurfaceSource(SurfaceSourceFormat format, byte[] data, double chord) {
        this.format = Objects.requireNonNull(format, "format");
        Objects.requireNonNull(data, "data");
        // Empty data is rejected, so every stored source carries bytes.
        if (data.length == 0) {
            throw new IllegalArgumentException("surface source data must not be empty");
        }
        // Chord is checked only for STEP; an STL source may carry any value.
        if (format == SurfaceSourceFormat.STEP && chord <= 0) {
            throw new IllegalArgumentException("chord must be positive for STEP, got " + chord);
        }
        // The clone stops the caller from changing the stored bytes after construction.
        this.data = data.clone();
        this.chord = chord;
    }

    public SurfaceSourceFormat format() {
        return format;
    }

    /** A defensive copy of the source bytes. */
    public byte[] data() {
        return data.clone();
    }

    /** Tessellation chord tolerance in mm. */
    public double chord() {
        return chord;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SurfaceSource other))
            return false;
        // Double.compare makes the chord comparison consistent with hashCode, including for NaN.
        return format == other.format
                && Double.compare(chord, other.chord) == 0
                && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(format, chord, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "SurfaceSource[format=" + format + ", chord=" + chord + ", bytes=" + data.length + "]";
    }
}
