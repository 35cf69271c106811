package ca.lanrazo.api.dto.library;

import java.util.List;

import javax.annotation.Nullable;

/** Write payload for creating or updating a cutting tool. */
public record ToolWriteDto(
        String name,
        /** Concrete kind discriminator. */
        String kind,
        @Nullable Double diameter,
        @Nullable Double height,
        @Nullable Double shankWidth,
        @Nullable Integer flutes,
        @Nullable Double overallHeight,
        @Nullable String partNumber,
        @Nullable Integer toolNumber,
        @Nullable Boolean manualToolChange,
        /** Kind-specific fields; may be null. */
        @Nullable ToolGeometryDto geometry,
        /** Tool origin IDs to associate with the tool. */
        @Nullable List<String> originIds
) {}
