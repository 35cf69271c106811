/*
 * Checks an operation's RPM, horizontal feed and coolant against machine and chipload limits, with
 * each helper appending warnings to one shared list in that order. Only the RPM check works
 * without a BaseOperation, and it falls back to an OperationGroup's resolved RPM. The feed check
 * needs a BaseOperation, and the coolant check treats a missing one as coolant off. A null machine
 * skips the range and coolant comparisons but not the missing-RPM warning.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Machine-capability limits on an operation's cutting parameters: spindle RPM against the machine's
 * min/max, horizontal feed against the chipload-derived maximum, and coolant support.
 */
final class OperationLimitsValidator {

    private OperationLimitsValidator() {
    }

    static List<ValidationIssue> issues(Operation operation, @Nullable BaseOperation baseOp,
                                        @Nullable Tool tool, @Nullable Machine machine, String opName) {
        List<ValidationIssue> issues = new ArrayList<>();
        rpmIssues(operation, baseOp, tool, machine, opName, issues);
        feedIssues(baseOp, opName, issues);
        coolantIssues(baseOp, machine, opName, issues);
        return issues;
    }

    private static void rpmIssues(Operation operation, @Nullable BaseOperation baseOp,
                                  @Nullable Tool tool, @Nullable Machine machine,
                                  String opName, List<ValidationIssue> issues) {
        // A null tool or a dynamic-power tool has no spindle speed to check, so nothing is
        // reported.
        boolean usesRpm = tool != null && !tool.usesDynamicPower();
        if (!usesRpm) {
            return;
        }
        Integer rpm;
        if (baseOp != null) {
            rpm = baseOp.resolveRpmValue();
        } else if (operation instanceof OperationGroup group) {
            rpm = group.resolveRpmValue();
        } else {
            rpm = null;
        }
        // An unset RPM takes priority, and the else-if chain adds at most one RPM warning; the
        // limits are inclusive, so an RPM equal to the machine minimum or maximum passes.
        if (rpm == null || rpm <= 0) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING,
                opName, "Spindle RPM not set", "Set RPM in operation or preset properties"));
        } else if (machine != null && rpm < machine.getMinRpm()) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING,
                opName, String.format("RPM (%d) is below machine minimum (%d)",
                    rpm, machine.getMinRpm()), "Increase RPM or check machine settings"));
        } else if (machine != null && rpm > machine.getMaxRpm()) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING,
                opName, String.format("RPM (%d) exceeds machine maximum (%d)",
                    rpm, machine.getMaxRpm()), "Decrease RPM or check machine settings"));
        }
    }

    private static void feedIssues(@Nullable BaseOperation baseOp, String opName, List<ValidationIssue> issues) {
        // Only an explicit TRUE skips the check; a null chipload-feed setting is treated as off
        // and the feed is compared.
        if (baseOp == null || Boolean.TRUE.equals(baseOp.resolveUseChiploadFeedValue())) {
            return;
        }
        Double hFeed = baseOp.resolveHFeedRateValue();
        Double chiploadMax = baseOp.chiploadFeedRate();
        // Allows 10% over the chipload maximum, e.g. a 1000 mm/min maximum passes 1100 and warns
        // at 1101; if either value is null, nothing is compared.
        if (hFeed != null && chiploadMax != null && hFeed > chiploadMax * 1.1) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                String.format("Horizontal feed (%.0f mm/min) exceeds the chipload-based maximum "
                    + "(%.0f mm/min) by more than 10%%", hFeed, chiploadMax),
                "Reduce the feed rate, or enable chipload-based feed on the preset"));
        }
    }

    private static void coolantIssues(@Nullable BaseOperation baseOp, @Nullable Machine machine,
                                      String opName, List<ValidationIssue> issues) {
        Coolant coolant = baseOp != null ? baseOp.resolveCoolantValue() : Coolant.OFF;
        if (coolant == Coolant.OFF || machine == null) {
            return;
        }
        // Mist and air count as available when the machine's matching setting is non-null; any
        // other mode that is not OFF is assumed available.
        boolean coolantAvailable = switch (coolant) {
            case MIST -> machine.getMistCoolant() != null;
            case AIR -> machine.getAirCoolant() != null;
            default -> true;
        };
        if (!coolantAvailable) {
            // The mode name is lower-cased for the message, e.g. MIST reads "mist".
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
                String.format("Uses %s coolant but machine doesn't support it",
                    coolant.name().toLowerCase()), "Disable coolant or configure machine coolant settings"));
        }
    }
}
