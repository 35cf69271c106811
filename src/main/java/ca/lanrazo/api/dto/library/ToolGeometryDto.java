package ca.lanrazo.api.dto.library;

import javax.annotation.Nullable;

/**
 * Kind-specific tool geometry: cutter profile (v-bit {@code angle} / {@code tipDiameter},
 * tapered {@code taperAngle}, ball-end {@code ballRadius}), laser maker-info, and the
 * calculated {@code cuttingHeight}. All fields optional — only the ones that apply to the
 * tool's kind are set.
 */
public record ToolGeometryDto(
        @Nullable Double angle,
        @Nullable Double tipDiameter,
        @Nullable Double ballRadius,
        @Nullable Double taperAngle,
        @Nullable String manufacturer,
        @Nullable String modelName,
        @Nullable Double powerWatts,
        @Nullable Double wavelength,
        @Nullable Double spotSizeX,
        @Nullable Double spotSizeY,
        @Nullable Double divergenceParallel,
        @Nullable Double divergencePerpendicular,
        @Nullable Integer maxPower,
        @Nullable Double cuttingHeight
) {}
