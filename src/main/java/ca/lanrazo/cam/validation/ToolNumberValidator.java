package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects two tools sharing one tool number.
 */
public final class ToolNumberValidator {

    private ToolNumberValidator() {
    }

    /**
     * For each tool number claimed by more than one tool in {@code tools}, returns a warning naming
     * the colliding tools. {@code context} words the message.
     */
    public static List<ValidationIssue> duplicateNumberIssues(Iterable<? extends Tool> tools, String context) {
        // A linked map keeps the warnings in the order each number first appears.
        Map<Integer, List<String>> namesByNumber = new LinkedHashMap<>();
        for (Tool tool : tools) {
            int number = tool.getToolNumber();
            // Numbers of zero or below are treated as unassigned, so several such tools never
            // count as duplicates.
            if (number > 0) {
                namesByNumber.computeIfAbsent(number, k -> new ArrayList<>()).add(tool.getName());
            }
        }
        List<ValidationIssue> issues = new ArrayList<>();
        for (var entry : namesByNumber.entrySet()) {
            if (entry.getValue().size() > 1) {
                issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, "Tool " + entry.getKey(),
                    "Tool number " + entry.getKey() + " is shared by multiple " + context + ": "
                        + String.join(", ", entry.getValue()),
                    "Give each tool a unique tool number"));
            }
        }
        return issues;
    }
}
