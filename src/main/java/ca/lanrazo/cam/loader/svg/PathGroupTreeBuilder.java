package ca.lanrazo.cam.loader.svg;

import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.svg.SvgGroupRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds the {@link PathGroup} organisational tree from the named {@link SvgGroupRef} chains that
 * the renderer provides for each path.
 *
 * <p>Groups are keyed by their <em>unique</em> {@link SvgGroupRef#id id}, so paths that share a
 * group id end up in a single node, while groups with the same name but distinct ids stay
 * distinct. A path is attached to the deepest group in its chain.
 */
final class PathGroupTreeBuilder {

    /**
     * Insertion order is kept so nodes are created in the order paths first mention each group id.
     */
    private final Map<String, PathGroup> byGroupId = new LinkedHashMap<>();
    private final List<PathGroup> roots = new ArrayList<>();
    /**
     * Guards against listing a root twice when several paths start in the same top-level group.
     */
    private final Set<String> rootIds = new HashSet<>();

    /**
     * Places one path under its named group chain (root-most first), creating the group spine on
     * demand and attaching the path to the deepest group.
     */
    void add(List<SvgGroupRef> namedChain, UUID pathId) {
        // A path with no named group is not attached anywhere; it stays loose in the part.
        if (namedChain.isEmpty()) {
            return;
        }
        PathGroup parent = null;
        for (int i = 0; i < namedChain.size(); i++) {
            SvgGroupRef ref = namedChain.get(i);
            // Nodes are looked up by id, not name, so two groups named alike but with distinct ids
            // stay separate.
            PathGroup group = byGroupId.computeIfAbsent(ref.id(), k -> new PathGroup(ref.name()));
            if (i == 0) {
                if (rootIds.add(ref.id())) {
                    roots.add(group);
                }
            } else {
                // Runs for every path that passes through this level, so addChild may see the same
                // child repeatedly.
                parent.addChild(group);
            }
            parent = group;
        }
        // parent is non-null here because the empty chain returned early and the loop ran at least
        // once.
        parent.addPath(pathId);
    }

    /** The top-level named group nodes (each may carry nested subgroups) for the part root. */
    List<PathGroup> roots() {
        return roots;
    }

}
