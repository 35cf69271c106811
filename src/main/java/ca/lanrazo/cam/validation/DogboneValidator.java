/*
 * Reports dogbone warnings for one operation. It walks the operation's edge path through its chain
 * of path modifiers to find a dogbone modifier. It then asks that modifier for counts of dropped
 * corners, overlapping notches and relieved corners, and compares its diameter with the tool width
 * at cutting depth. Each check yields an optional warning, and issues gathers the present ones in
 * a fixed order. Nothing is reported without an edge, a dogbone modifier or a tool.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.CornerDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.PathModifier;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

final class DogboneValidator {
    private DogboneValidator() {}

    /**
     * Returns at most three warnings, ordered dropped corners, overlapping notches, then tool
     * collapse; baseOp may be null, which only disables the collapse check.
     */
    static List<ValidationIssue> issues(Operation operation, @Nullable BaseOperation baseOp,
                                        @Nullable Tool tool, String opName) {
        List<ValidationIssue> issues = new ArrayList<>();
        Path edge = operation.getEdge().orElse(null);
        AbstractDogboneModifier dogbone = edge != null ? findDogbone(edge) : null;
        // Returning here skips all three checks, including the two that never read the tool.
        if (dogbone == null || tool == null) {
            return issues;
        }

        droppedCornerIssue(dogbone, opName).ifPresent(issues::add);
        overlappingNotchIssue(dogbone, opName).ifPresent(issues::add);
        collapseIssue(dogbone, baseOp, tool, opName).ifPresent(issues::add);
        return issues;
    }

    private static Optional<ValidationIssue> droppedCornerIssue(AbstractDogboneModifier dogbone, String opName) {
        // A count of zero or below means every corner kept its relief, so no warning is made.
        int dropped = dogbone.shortEdgeDroppedCornerCount();
        if (dropped <= 0) {
            return Optional.empty();
        }
        return Optional.of(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                String.format("%d corner(s) have an adjacent edge shorter than the dogbone diameter (%.3g mm), "
                        + "so the relief is dropped and those corners will not be cut",
                        dropped, dogbone.getDiameter()),
                "Reduce the dogbone diameter to fit the slot"));
    }

    private static Optional<ValidationIssue> overlappingNotchIssue(AbstractDogboneModifier dogbone, String opName) {
        int overlapping = dogbone.overlappingNotchCount();
        if (overlapping <= 0) {
            return Optional.empty();
        }
        return Optional.of(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                String.format("%d wall(s) are shorter than twice the dogbone diameter (%.3g mm), so the "
                        + "notches at their two ends overlap and cut a self-intersecting path",
                        overlapping, dogbone.getDiameter()),
                "Reduce the dogbone diameter, or use a wider slot"));
    }

    private static Optional<ValidationIssue> collapseIssue(AbstractDogboneModifier dogbone,
                                                           @Nullable BaseOperation baseOp,
                                                           Tool tool, String opName) {
        // Collapse only matters when at least one corner was relieved, and without a BaseOperation
        // there is no end depth to size the tool at.
        if (baseOp == null || dogbone.relievedCornerCount() <= 0) {
            return Optional.empty();
        }
        Double endDepth = baseOp.resolveEndDepthValue();
        // A negative end depth is negated into a height, e.g. -6 gives 6; a null, zero or positive
        // depth samples the tool width at 0.
        double cuttingHeight = endDepth != null && endDepth < 0 ? -endDepth : 0;
        double toolWidth = tool.getWidthAtHeight(cuttingHeight);
        // Equality counts as collapse, e.g. a 3.175 mm dogbone with a 3.175 mm tool warns.
        if (dogbone.getDiameter() <= toolWidth) {
            return Optional.of(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                    String.format("Dogbone diameter (%.3g mm) does not exceed the tool diameter (%.3g mm), "
                            + "so the relief collapses under the tool-radius offset and will not be cut",
                            dogbone.getDiameter(), toolWidth),
                    "Increase the dogbone diameter above the tool diameter"));
        }
        // Runs only when the first check passed, so at most one collapse warning is made; with a 3
        // mm tool a corner dogbone between 3 and 6 mm (exclusive) passes, and 6 mm warns.
        if (dogbone instanceof CornerDogboneModifier && dogbone.getDiameter() >= 2 * toolWidth) {
            return Optional.of(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                    String.format("Corner dogbone diameter (%.3g mm) is at least twice the tool diameter (%.3g mm), "
                            + "so the tool cannot reach the corner vertex and the relief will not be cut",
                            dogbone.getDiameter(), toolWidth),
                    "Reduce the corner dogbone diameter below twice the tool diameter"));
        }
        return Optional.empty();
    }

    @Nullable
    private static AbstractDogboneModifier findDogbone(Path edge) {
        // Follows getBase down the chain and stops at the first path that is not a PathModifier;
        // if several dogbones are stacked, the outermost one is returned.
        for (Path p = edge; p instanceof PathModifier modifier; p = modifier.getBase()) {
            if (p instanceof AbstractDogboneModifier dogbone) {
                return dogbone;
            }
        }
        // Null when the chain holds no dogbone, which issues treats as nothing to report.
        return null;
    }
}
