package ca.lanrazo.api.dto.library;

import java.util.List;

import javax.annotation.Nullable;

/** Read model of a cutting tool in the library. */
public record ToolDto(
        String id,
        String name,
        /** The concrete kind discriminator. */
        String kind,
        double diameter,
        double height,
        double shankWidth,
        int flutes,
        double overallHeight,
        @Nullable String partNumber,
        int toolNumber,
        boolean manualToolChange,
        /** Kind-specific fields; may be null. */
        @Nullable ToolGeometryDto geometry,
        LibraryMeta meta,
        /** Tool origin IDs the tool is registered against. */
        List<String> originIds
) {}
