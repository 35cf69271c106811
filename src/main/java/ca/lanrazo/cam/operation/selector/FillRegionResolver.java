/*
 * Builds the fill regions for an operation. With a selector, every path of every part of the
 * project is tested and the matches are nested by IslandNesting. Without a selector, the single
 * optional edge is wrapped together with the given islands.
 */
package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/** Fill region resolution: with a selector, the nesting tree of the matched paths; otherwise the given edge with its islands. */
public final class FillRegionResolver {
    private FillRegionResolver() {}

    public static List<IslandNesting.FillRegion> resolve(@Nullable PathSelector selector,
                                                         @Nullable Project project,
                                                         Optional<Path> edge,
                                                         List<Path> islands) {
        if (selector != null) {
            // A selector without a project has nothing to match against, so the result is empty
            // and the edge argument is not used as a fallback.
            if (project == null) {
                return List.of();
            }
            List<Path> matched = new ArrayList<>();
            for (Part part : project.getParts()) {
                for (Path path : part.getPaths()) {
                    if (selector.matches(part, path)) {
                        matched.add(path);
                    }
                }
            }
            return IslandNesting.nest(matched);
        }
        // The islands are paired with the edge as given, with no containment check. An absent edge
        // yields no regions.
        return edge.map(e -> List.of(new IslandNesting.FillRegion(e, islands)))
            .orElse(List.of());
    }
}
