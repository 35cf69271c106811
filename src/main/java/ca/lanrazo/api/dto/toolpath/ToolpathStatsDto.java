/*
 * Copies every figure of a library ToolpathStats into a flat record for serialization, with no
 * conversion or rounding, so the values keep whatever units the library reports.
 */
package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.cam.project.ToolpathStats;

/**
 * Toolpath statistics for the frontend: distance, time and operation-volume figures copied
 * from the library's {@code ToolpathStats}.
 */
public record ToolpathStatsDto(
        double totalCuttingDistanceMm,
        double totalRapidDistanceMm,
        double totalTraverseDistanceMm,
        double estimatedDurationSeconds,
        double estimatedCuttingTimeSeconds,
        double estimatedRapidTimeSeconds,
        int totalMoves,
        int cuttingMoves,
        int rapidMoves,
        int toolChanges,
        double operationVolumeMm3,
        double cutVolumeMm3,
        double overcutVolumeMm3,
        boolean resolutionLimited
) {

    public static ToolpathStatsDto from(ToolpathStats raw) {
        // Arguments are positional and must follow the component order; many neighbours share a
        // type, such as the three distances and the three times, so a swap still compiles but
        // reports the wrong figures.
        return new ToolpathStatsDto(
                raw.totalCuttingDistanceMm(),
                raw.totalRapidDistanceMm(),
                raw.totalTraverseDistanceMm(),
                raw.estimatedDurationSeconds(),
                raw.estimatedCuttingTimeSeconds(),
                raw.estimatedRapidTimeSeconds(),
                raw.totalMoves(),
                raw.cuttingMoves(),
                raw.rapidMoves(),
                raw.toolChanges(),
                raw.operationVolumeMm3(),
                raw.cutVolumeMm3(),
                raw.overcutVolumeMm3(),
                raw.resolutionLimited());
    }
}
