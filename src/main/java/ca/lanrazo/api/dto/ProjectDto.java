package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import javax.annotation.Nullable;

/** Full project details. */
public record ProjectDto(
        String id,
        String name,
        @Nullable String path,
        long revision,
        boolean dirty,
        int clients,
        int subscribers,
        @Nullable String machineId,
        @Nullable String material,
        Vec3 stock,
        double clearance,
        double safeZ,
        @Nullable String stockColor,
        @Nullable String notes,
        /** Null when no entry strategy is set. */
        @Nullable EntryStrategyDto entryStrategy,
        String executionStrategy,
        OptimizationConfigDto optimization,
        boolean autoGenerateToolpaths,
        long generationDebounceMs) {}
