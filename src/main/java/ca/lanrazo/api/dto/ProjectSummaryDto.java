package ca.lanrazo.api.dto;

import javax.annotation.Nullable;

/** Short summary of a project. */
public record ProjectSummaryDto(
        String id,
        String name,
        @Nullable String path,
        long revision,
        boolean dirty,
        int clients,
        int subscribers) {}
