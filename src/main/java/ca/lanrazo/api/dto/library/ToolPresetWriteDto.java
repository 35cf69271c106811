package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.EntryStrategyDto;

import javax.annotation.Nullable;

/** Write payload for creating or updating a per-tool feeds/speeds preset. */
public record ToolPresetWriteDto(
        String name,
        String toolId,
        @Nullable String material,
        @Nullable Double hFeedRate,
        @Nullable Double vFeedRate,
        @Nullable Integer rpm,
        @Nullable Double depthOfCut,
        @Nullable Double stepover,
        @Nullable Double chipload,
        @Nullable Boolean useChiploadFeed,
        @Nullable EntryStrategyDto entryStrategy,
        @Nullable String direction,
        @Nullable Double finishPass,
        @Nullable Boolean springPass,
        @Nullable Boolean clearShoulders,
        @Nullable String coolant,
        @Nullable String laserMode,
        @Nullable Integer power,
        @Nullable Integer numPasses,
        @Nullable Double zStep
) {}
