package ca.lanrazo.api.dto.toolpath;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Request body for SVG export. Every field is optional.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SvgExportRequest(
        @Nullable List<String> layers,
        @Nullable String strokeColor,
        @Nullable Double strokeWidth,
        @Nullable String fillColor,
        @Nullable Boolean stockOutline,
        @Nullable String stockColor
) {}
