/*
 * Converts an open project session into the API's two project envelopes. The full form adds
 * machine, material, stock, strategy and generation settings, and the summary form carries only
 * the name, save path, revision, dirty flag and reference counts. Both forms read the session's
 * libcam project and its ref tracker directly, and the full form also turns the execution-strategy
 * type into its wire word.
 */
package ca.lanrazo.server.api.dto;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectSummaryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.server.core.ProjectSession;

/**
 * Maps live {@link ProjectSession} state to the project envelopes exposed over the API.
 */
public final class ProjectDtoMapper {

    private ProjectDtoMapper() {}

    /**
     * Values go in the DTO constructor's order, and a session with no save path or no machine
     * sends null for those fields instead of calling toString on null.
     */
    public static ProjectDto full(String id, ProjectSession session) {
        Project libcam = session.libcamProject();
        Machine machine = libcam.getMachine();
        return new ProjectDto(
                id,
                libcam.getName(),
                session.savePath() == null ? null : session.savePath().toString(),
                session.currentRevision().value(),
                session.isDirty(),
                session.refs().openRefs(),
                session.refs().subscriberCount(),
                machine == null ? null : machine.getId().toString(),
                libcam.getMaterial(),
                Vec3.from(libcam.getStock()),
                libcam.getClearance(),
                libcam.getSafeZ(),
                libcam.getStockColor(),
                libcam.getNotes(),
                EntryStrategyDto.from(libcam.getEntryStrategy()),
                executionStrategyWire(libcam.getExecutionStrategy()),
                OptimizationConfigDto.from(libcam.getOptimizationConfig()),
                libcam.generation().isAutoGenerateToolpaths(),
                libcam.generation().getGenerationDebounceMs()
        );
    }

    /** The wire's execution-strategy vocabulary for the recorded kernel type. */
    public static String executionStrategyWire(ExecutionStrategy strategy) {
        // With no default branch this switch compiles only while its cases cover every permitted
        // strategy subtype, and a null strategy throws NullPointerException. A CommonPool
        // strategy, for example, goes out as "parallel".
        return switch (strategy) {
            case ExecutionStrategy.Serial s -> "serial";
            case ExecutionStrategy.CommonPool cp -> "parallel";
            case ExecutionStrategy.Custom c -> "custom";
        };
    }

    /**
     * Takes the same leading fields as full but skips the machine and settings conversions.
     */
    public static ProjectSummaryDto summary(String id, ProjectSession session) {
        return new ProjectSummaryDto(
                id,
                session.libcamProject().getName(),
                session.savePath() == null ? null : session.savePath().toString(),
                session.currentRevision().value(),
                session.isDirty(),
                session.refs().openRefs(),
                session.refs().subscriberCount());
    }
}
