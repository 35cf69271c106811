package ca.lanrazo.server.core;

import ca.lanrazo.cam.project.Project;

/**
 * A mutation applied to a project — receives the live, mutable
 * {@link Project} and returns the resulting {@link Event}.
 */
@FunctionalInterface
public interface Mutation {
    /**
     * Called with the live project, so changes take effect directly on it.
     */
    Event apply(Project project);
}
