/*
 * A predicate on tools with a readable description for messages.
 */
package ca.lanrazo.cam.tools;

@FunctionalInterface
public interface ToolRequirement {

    boolean isSatisfiedBy(Tool tool);

    default String getDescription() {
        return "Tool requirement";
    }
}
