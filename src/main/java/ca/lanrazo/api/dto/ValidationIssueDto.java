package ca.lanrazo.api.dto;

import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.Locale;

import javax.annotation.Nullable;

/** One validation finding, mirroring {@link ValidationIssue} with lowercase severity. */
public record ValidationIssueDto(
        /** The severity name in lowercase. */
        String severity,
        String source,
        String message,
        @Nullable String suggestion) {

    public static ValidationIssueDto from(final ValidationIssue issue) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. In a Turkish
        // locale, for example, "INFO" would otherwise lowercase with a dotless i.
        return new ValidationIssueDto(
                issue.severity().name().toLowerCase(Locale.ROOT),
                issue.source(),
                issue.message(),
                issue.suggestion());
    }
}
