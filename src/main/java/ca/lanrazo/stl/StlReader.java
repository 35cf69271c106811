package ca.lanrazo.stl;

import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads ASCII and binary STL into a {@link Mesh} (triangle-soup only). */
public final class StlReader {

    /**
     * One facet is 12 little-endian floats (normal plus three vertices, 48 bytes) followed by a
     * 2-byte attribute count.
     */
    private static final int BINARY_TRIANGLE_BYTES = 50;
    /**
     * 80-byte header plus the 4-byte facet count.
     */
    private static final int BINARY_HEADER_BYTES = 84;
    private static final String DEFAULT_NAME = "stl";

    private StlReader() {
    }

    /** Auto-detects binary vs ASCII from {@code data}. */
    public static Mesh read(byte[] data) {
        // Detection rests only on exact length, so an ASCII file whose length equals 84 + 50 ×
        // (the count in bytes 80 to 83) is read as binary. Example: one facet gives 134 bytes.
        if (looksBinary(data)) {
            return readBinary(data);
        }
        return readAscii(new String(data, StandardCharsets.US_ASCII));
    }

    /** Parses an ASCII STL file into a {@link Mesh}. */
    public static Mesh readAscii(String text) {
        String name = "stl";
        List<Vec3> verts = new ArrayList<>();
        // \R matches any line break, so CRLF, LF and CR files split the same way.
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("solid")) {
                String rest = line.substring("solid".length()).trim();
                // Only the first word after "solid" is kept as the name.
                if (!rest.isEmpty()) name = rest.split("\\s+")[0];
            } else if (line.startsWith("vertex")) {
                String[] p = line.split("\\s+");
                // A vertex line must carry three numbers after the keyword, or the indexing fails.
                verts.add(new Vec3(parse(p[1]), parse(p[2]), parse(p[3])));
            }
        }
        return new Mesh(name, groupTriangles(verts));
    }

    /**
     * True when {@code data} is laid out as a binary STL: the 4-byte little-endian
     * count after the 80-byte header makes the total length an exact
     * {@value #BINARY_HEADER_BYTES} + 50×count.
     */
    private static boolean looksBinary(byte[] data) {
        if (data.length < BINARY_HEADER_BYTES) return false;
        // Masked to an unsigned value in a long, so 50 × count cannot overflow int.
        long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        return data.length == BINARY_HEADER_BYTES + (long) BINARY_TRIANGLE_BYTES * count;
    }

    private static Mesh readBinary(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(80);
        long count = buf.getInt() & 0xFFFFFFFFL;
        List<Tri3> tris = new ArrayList<>();
        for (long i = 0; i < count; i++) {
            skipVec(buf);                             // stored normal, not used
            tris.add(new Tri3(getVec(buf), getVec(buf), getVec(buf)));
            // Skips the 2-byte attribute count so the next facet starts aligned.
            buf.getShort();
        }
        return new Mesh("stl", tris);
    }

    /** Groups consecutive triples of vertices into {@link Tri3}. */
    private static List<Tri3> groupTriangles(List<Vec3> verts) {
        List<Tri3> tris = new ArrayList<>();
        // Trailing vertices short of a full triple are dropped.
        for (int i = 0; i + 2 < verts.size(); i += 3) tris.add(new Tri3(verts.get(i), verts.get(i + 1), verts.get(i + 2)));
        return tris;
    }

    private static Vec3 getVec(ByteBuffer buf) {
        return new Vec3(buf.getFloat(), buf.getFloat(), buf.getFloat());
    }

    private static void skipVec(ByteBuffer buf) {
        buf.getFloat();
        buf.getFloat();
        buf.getFloat();
    }

    private static double parse(String token) {
        return Double.parseDouble(token);
    }
}
