package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectSummaryDto;

import java.util.List;

/**
 * Observer for {@link OpenProjects}. Every callback fires on its notifier
 * thread, one notification at a time, so keep it fast. {@link #onProjectsChanged}
 * fires once per applied frame, after the specific callback, and once per
 * reseed.
 */
public interface OpenProjectsListener {

    /** Fires after every frame and every reseed, carrying an immutable
     * snapshot of the full roster. */
    default void onProjectsChanged(List<ProjectSummaryDto> projects) {}

    /**
     * Fires after a project.created frame, before onProjectsChanged.
     */
    default void onProjectCreated(ProjectSummaryDto project) {}

    default void onProjectRenamed(ProjectSummaryDto project) {}

    /**
     * Only fires for ids the replica held at the time.
     */
    default void onProjectClosed(String projectId) {}
}
