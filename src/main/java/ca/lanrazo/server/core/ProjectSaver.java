package ca.lanrazo.server.core;

import ca.lanrazo.cam.project.Project;

import java.nio.file.Path;

/**
 * Callback that persists a project to a path.
 */
@FunctionalInterface
public interface ProjectSaver {
    /**
     * Implementations choose how failures are reported; the signature declares no checked
     * exception.
     */
    void save(Project project, Path path);
}
