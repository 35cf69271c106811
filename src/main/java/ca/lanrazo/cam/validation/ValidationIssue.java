package ca.lanrazo.cam.validation;

import javax.annotation.Nullable;

/**
 * One finding of operation or project validation.
 *
 * @param severity   how serious the finding is; a critical issue blocks generation
 * @param source     the label of what was checked (operation, preset or project name)
 * @param message    what is wrong
 * @param suggestion how to fix it, or null when there is no hint
 */
public record ValidationIssue(Severity severity, String source, String message,
                              @Nullable String suggestion) {

    /** How serious a validation finding is. */
    public enum Severity {
        /** Worth knowing; generation goes on. */
        WARNING,
        /** Generation cannot go on until it is fixed. */
        CRITICAL
    }

    /**
     * A finding with no fix hint; the suggestion is left null.
     */
    public ValidationIssue(Severity severity, String source, String message) {
        this(severity, source, message, null);
    }

    /** Whether this issue blocks toolpath generation. */
    public boolean isCritical() {
        // Only CRITICAL counts here; a WARNING never blocks generation.
        return severity == Severity.CRITICAL;
    }
}
