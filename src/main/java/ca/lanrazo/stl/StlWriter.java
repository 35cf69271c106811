package ca.lanrazo.stl;

import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/** Writes a {@link Mesh} as ASCII or binary STL. */
public final class StlWriter {

    private static final int BINARY_TRIANGLE_BYTES = 50;
    private static final int BINARY_HEADER_BYTES = 84;

    private StlWriter() {
    }

    /** Writes {@code mesh} as an ASCII STL string. */
    public static String ascii(Mesh mesh) {
        List<Tri3> tris = mesh.triangles();
        // Pre-size to roughly the final length so the builder rarely regrows.
        StringBuilder sb = new StringBuilder(64 + tris.size() * 210);
        sb.append("solid ").append(mesh.name()).append('\n');
        for (Tri3 tri : tris) {
            Vec3 n = tri.normal();
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
            sb.append(String.format(Locale.ROOT, "  facet normal %.6e %.6e %.6e%n    outer loop%n",
                    n.x(), n.y(), n.z()));
            vertex(sb, tri.a());
            vertex(sb, tri.b());
            vertex(sb, tri.c());
            sb.append("    endloop\n  endfacet\n");
        }
        sb.append("endsolid ").append(mesh.name()).append('\n');
        return sb.toString();
    }

    /** Writes {@code mesh} as a binary STL (80-byte header, uint32 count, 50-byte facets). */
    public static byte[] binary(Mesh mesh) {
        List<Tri3> tris = mesh.triangles();
        // 84 bytes plus 50 per facet, exactly; two triangles give 184 bytes.
        ByteBuffer buf = ByteBuffer.allocate(BINARY_HEADER_BYTES + BINARY_TRIANGLE_BYTES * tris.size())
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[80]);                    // header (blank)
        // Written as a signed int; StlReader masks it back to unsigned.
        buf.putInt(tris.size());
        for (Tri3 tri : tris) {
            // The normal is recomputed from the triangle on every write, not carried over from
            // input.
            putVec(buf, tri.normal());
            putVec(buf, tri.a());
            putVec(buf, tri.b());
            putVec(buf, tri.c());
            buf.putShort((short) 0);              // attribute byte count
        }
        return buf.array();
    }

    private static void vertex(StringBuilder sb, Vec3 v) {
        // Vertices keep four decimals, while facet normals use six decimals in exponent form.
        sb.append(String.format(Locale.ROOT, "      vertex %.4f %.4f %.4f%n", v.x(), v.y(), v.z()));
    }

    private static void putVec(ByteBuffer buf, Vec3 v) {
        // Binary STL stores 32-bit floats, so doubles are narrowed here.
        buf.putFloat((float) v.x()).putFloat((float) v.y()).putFloat((float) v.z());
    }
}
