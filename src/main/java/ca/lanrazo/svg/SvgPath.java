package ca.lanrazo.svg;

import ca.lanrazo.polygon.PathFitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One SVG path converted to straight/arc edges plus whether the source path was closed.
 *
 * <p>{@code groupId} / {@code groupName} come from the innermost group in the
 * {@link #groups()} chain that has a name. {@code attributes} carries the path's own
 * attributes merged over its ancestor groups' (path wins).
 */
public record SvgPath(PathFitter.FittedPath geometry,
                      boolean closed,
                      String name,
                      Map<String, String> attributes,
                      List<SvgGroupRef> groups) {

    public SvgPath {
        // Null becomes empty. Map.copyOf does not keep the insertion order of a LinkedHashMap and
        // rejects null keys or values.
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
        groups = groups == null ? List.of() : List.copyOf(groups);
    }

    /** Geometry-only convenience (no name, attributes, or group membership). */
    public SvgPath(PathFitter.FittedPath geometry, boolean closed) {
        this(geometry, closed, null, Map.of(), List.of());
    }

    /** How many edges the path has (vertices minus one). */
    public int edgeCount() {
        // Example: 4 vertices give 3 edges; a list with no vertices gives 0, not -1.
        return Math.max(0, geometry.vertices().size() - 1);
    }

    /** Id of the innermost named enclosing group, or {@code null}. */
    public String groupId() {
        SvgGroupRef ref = innermostNamed();
        return ref == null ? null : ref.id();
    }

    /** Display name of the innermost named enclosing group, or {@code null}. */
    public String groupName() {
        SvgGroupRef ref = innermostNamed();
        return ref == null ? null : ref.name();
    }

    private SvgGroupRef innermostNamed() {
        // groups runs outermost first, so scanning from the end finds the innermost; a group with
        // an id but no name is skipped.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (groups.get(i).name() != null) {
                return groups.get(i);
            }
        }
        return null;
    }

    /** Returns a copy carrying the given name, attributes, and group chain. */
    public SvgPath withMetadata(String resolvedName, Map<String, String> attrs, List<SvgGroupRef> groupChain) {
        // Null attributes become an empty map; the constructor then makes its own immutable copy.
        Map<String, String> copy = attrs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(attrs);
        return new SvgPath(geometry, closed, resolvedName, copy, groupChain);
    }
}
