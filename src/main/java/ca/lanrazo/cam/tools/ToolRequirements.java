/*
 * Factory for ToolRequirement values: single-property checks built on Tool's capability getters,
 * plus allOf, anyOf and not, which nest into larger conditions. Each call returns a new anonymous
 * instance with a fixed or composed description. Composite descriptions are rebuilt from their
 * parts' getDescription on every call, so messages such as ToolFilter.getIncompatibilityReason
 * show the whole condition.
 */
package ca.lanrazo.cam.tools;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ToolRequirements {

    private ToolRequirements() {
    }

    /**
     * Returns true without reading its argument, so it passes any tool, even null; allOf with no
     * arguments returns this.
     */
    public static ToolRequirement any() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return true;
            }

            @Override
            public String getDescription() {
                return "Any tool";
            }
        };
    }

    /**
     * Rejects every tool; anyOf returns this when given no requirements, in line with an empty OR
     * being false.
     */
    public static ToolRequirement none() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return false;
            }

            @Override
            public String getDescription() {
                return "No tool";
            }
        };
    }

    public static ToolRequirement variableWidth() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.isVariableWidth();
            }

            @Override
            public String getDescription() {
                return "Requires variable-width tool (V-bit or tapered endmill)";
            }
        };
    }

    /**
     * Stricter than variableWidth: a variable-width tool whose angle is 0 or less fails here but
     * passes variableWidth.
     */
    public static ToolRequirement tapered() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.isVariableWidth() && tool.getAngle() > 0;
            }

            @Override
            public String getDescription() {
                return "Requires tapered tool (V-bit or tapered endmill)";
            }
        };
    }

    public static ToolRequirement dynamicPower() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.usesDynamicPower();
            }

            @Override
            public String getDescription() {
                return "Requires dynamic power tool (laser, plasma)";
            }
        };
    }

    /**
     * The exact negation of dynamicPower, so each tool satisfies exactly one of the two.
     */
    public static ToolRequirement spindleTool() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return !tool.usesDynamicPower();
            }

            @Override
            public String getDescription() {
                return "Requires spindle tool (not laser/plasma)";
            }
        };
    }

    public static ToolRequirement sharpCorners() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.hasSharpCorners();
            }

            @Override
            public String getDescription() {
                return "Requires tool with sharp corners";
            }
        };
    }

    /**
     * Passes with one or more flutes; minFlutes(1) gives the same result with a different
     * description.
     */
    public static ToolRequirement hasFlutes() {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.getFlutes() > 0;
            }

            @Override
            public String getDescription() {
                return "Requires fluted cutting tool";
            }
        };
    }

    public static ToolRequirement minFlutes(int minFlutes) {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return tool.getFlutes() >= minFlutes;
            }

            @Override
            public String getDescription() {
                return "Requires tool with at least " + minFlutes + " flutes";
            }
        };
    }

    /**
     * Uses isInstance, so subclasses of toolClass also pass and a null tool fails.
     */
    public static ToolRequirement toolType(Class<? extends Tool> toolClass) {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return toolClass.isInstance(tool);
            }

            @Override
            public String getDescription() {
                return "Requires " + toolClass.getSimpleName();
            }
        };
    }

    /**
     * One argument is returned as is; with more, the list is backed by the given array. The
     * description joins parts with AND, e.g. allOf(sharpCorners(), minFlutes(2)) gives "Requires
     * tool with sharp corners AND Requires tool with at least 2 flutes".
     */
    public static ToolRequirement allOf(ToolRequirement... requirements) {
        if (requirements.length == 0) return any();
        if (requirements.length == 1) return requirements[0];
        
        List<ToolRequirement> reqs = Arrays.asList(requirements);
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                // allMatch stops at the first failing requirement, so later ones are not
                // evaluated.
                return reqs.stream().allMatch(r -> r.isSatisfiedBy(tool));
            }

            @Override
            public String getDescription() {
                return reqs.stream()
                        .map(ToolRequirement::getDescription)
                        .collect(Collectors.joining(" AND "));
            }
        };
    }

    /**
     * Mirrors allOf: no arguments gives none(), one is returned as is; the description is wrapped
     * in parentheses, e.g. "(A OR B)", so it reads unambiguously when nested inside an AND.
     */
    public static ToolRequirement anyOf(ToolRequirement... requirements) {
        if (requirements.length == 0) return none();
        if (requirements.length == 1) return requirements[0];
        
        List<ToolRequirement> reqs = Arrays.asList(requirements);
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                // anyMatch stops at the first requirement that passes.
                return reqs.stream().anyMatch(r -> r.isSatisfiedBy(tool));
            }

            @Override
            public String getDescription() {
                return reqs.stream()
                        .map(ToolRequirement::getDescription)
                        .collect(Collectors.joining(" OR ", "(", ")"));
            }
        };
    }

    /**
     * Wraps rather than simplifies, so not(not(r)) gives the same results as r, with description
     * "NOT (NOT (...))".
     */
    public static ToolRequirement not(ToolRequirement requirement) {
        return new ToolRequirement() {
            @Override
            public boolean isSatisfiedBy(Tool tool) {
                return !requirement.isSatisfiedBy(tool);
            }

            @Override
            public String getDescription() {
                return "NOT (" + requirement.getDescription() + ")";
            }
        };
    }
}
