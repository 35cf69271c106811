/*
 * Named list of triangles with non-null fields; bounds walks every vertex to build the enclosing
 * box that Heightfield relies on.
 */
package ca.lanrazo.mesh;

import java.util.List;
import java.util.Objects;

public record Mesh(String name, List<Tri3> triangles) {

    public Mesh {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(triangles, "triangles must not be null");
        // Unmodifiable copy; a null triangle makes List.copyOf throw.
        triangles = List.copyOf(triangles);
    }

    public int triangleCount() {
        return triangles.size();
    }

    public boolean isEmpty() {
        return triangles.isEmpty();
    }

    // Fails loud on an empty mesh.
    public Aabb bounds() {
        if (triangles.isEmpty()) {
            throw new IllegalStateException("an empty mesh has no bounds");
        }
        Vec3 first = triangles.get(0).a();
        // Seeding with a real vertex keeps the box tight; each vertex is then merged in as a
        // zero-size box.
        Aabb box = new Aabb(first, first);
        for (Tri3 t : triangles) {
            box = box.merge(new Aabb(t.a(), t.a()));
            box = box.merge(new Aabb(t.b(), t.b()));
            box = box.merge(new Aabb(t.c(), t.c()));
        }
        return box;
    }
}
