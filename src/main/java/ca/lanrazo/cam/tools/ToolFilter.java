/*
 * Static helpers that check tools against an operation's ToolRequirement in either direction:
 * keeping the tools that suit an operation, or the operations that suit a tool. The filtered lists
 * keep the input collection's iteration order.
 */
package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.operation.Operation;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class ToolFilter {

    private ToolFilter() {
    }

    /**
     * The requirement is fetched once, then every tool is tested against it.
     */
    public static List<Tool> filterCompatibleTools(Collection<Tool> tools, Operation operation) {
        ToolRequirement requirement = operation.getToolRequirement();
        return filterByRequirement(tools, requirement);
    }

    public static List<Tool> filterByRequirement(Collection<Tool> tools, ToolRequirement requirement) {
        return tools.stream()
                .filter(requirement::isSatisfiedBy)
                .collect(Collectors.toList());
    }

    public static List<Operation> filterCompatibleOperations(
            Collection<? extends Operation> operations,
            Tool tool
    ) {
        return operations.stream()
                .filter(op -> op.getToolRequirement().isSatisfiedBy(tool))
                .collect(Collectors.toList());
    }

    public static boolean isCompatible(Tool tool, Operation operation) {
        return operation.getToolRequirement().isSatisfiedBy(tool);
    }

    public static boolean satisfies(Tool tool, ToolRequirement requirement) {
        return requirement.isSatisfiedBy(tool);
    }

    /**
     * Returns null when compatible, otherwise the requirement's whole description rather than the
     * part that failed; for allOf this lists every condition joined by AND.
     */
    @Nullable
    public static String getIncompatibilityReason(Tool tool, Operation operation) {
        ToolRequirement requirement = operation.getToolRequirement();
        if (requirement.isSatisfiedBy(tool)) {
            return null;
        }
        return requirement.getDescription();
    }
}
