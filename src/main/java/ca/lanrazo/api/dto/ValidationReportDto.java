package ca.lanrazo.api.dto;

import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a project validation.
 *
 * @param ok true when no critical issues were found
 * @param issues flat list of all issues found
 */
public record ValidationReportDto(boolean ok, List<ValidationIssueDto> issues) {

    public ValidationReportDto {
        // A defensive immutable copy is taken. List.copyOf throws if the list or any element is
        // null.
        issues = List.copyOf(issues);
    }

    /**
     * Build from the issues a project's validator produced.
     *
     * @param raw the validator's output
     * @return the report with {@code ok} true iff none of {@code raw} is critical
     */
    public static ValidationReportDto from(final List<ValidationIssue> raw) {
        final List<ValidationIssueDto> mapped = new ArrayList<>(raw.size());
        var critical = false;
        for (final ValidationIssue issue : raw) {
            mapped.add(ValidationIssueDto.from(issue));
            // The loop does not stop at the first critical issue, because every issue must still
            // be mapped into the report.
            if (issue.isCritical()) {
                critical = true;
            }
        }
        // An empty input gives ok true with no issues.
        return new ValidationReportDto(!critical, mapped);
    }
}
