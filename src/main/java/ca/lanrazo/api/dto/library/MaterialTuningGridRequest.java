package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.geometry.Vec2;

import javax.annotation.Nullable;

/** Parameters for generating a material-tuning test-grid sweep. */
public record MaterialTuningGridRequest(
        String mode,
        String machineId,
        String toolId,
        String materialName,
        @Nullable Double materialThickness,
        int rows,
        int cols,
        double feedMin,
        double feedMax,
        @Nullable Integer powerMin,
        @Nullable Integer powerMax,
        @Nullable Integer power,
        @Nullable Integer passesMin,
        @Nullable Integer passesMax,
        @Nullable Vec2 origin,
        @Nullable Double cellSize,
        @Nullable Double cellGap
) {}
