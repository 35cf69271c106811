package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.laser.LaserOperation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Validates laser engrave jobs against the diode's sustained duty cycle: jobs over 15 minutes
 * should stay at or below 80% of maximum power.
 */
final class LaserDutyCycleValidator {

    private LaserDutyCycleValidator() {
    }

    /**
     * Power above this fraction of the tool's maximum triggers the warning. At 1000 maximum,
     * anything above 800 warns.
     */
    private static final double LASER_DUTY_CYCLE_FRACTION = 0.8;
    private static final double LASER_LONG_JOB_SECONDS = 15.0 * 60.0;

    /**
     * Warns (rather than blocks) when the project's estimated toolpath time exceeds 15 minutes while
     * a laser operation is driven above 80% power. Does nothing for short jobs, non-laser projects,
     * or when no time has been estimated yet.
     */
    static List<ValidationIssue> issues(Project project, double jobSeconds) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A job of exactly 15 minutes, or an estimate of 0 when none exists yet, produces no
        // issues.
        if (jobSeconds <= LASER_LONG_JOB_SECONDS) {
            return issues;
        }
        // Rounded for the message only: 930 seconds reads as "16 min".
        long minutes = Math.round(jobSeconds / 60.0);
        for (Operation operation : project.getOperations()) {
            // Disabled operations are not emitted, so they cannot stress the diode.
            if (!operation.isEnabled()) {
                continue;
            }
            ValidationIssue issue = dutyCycleIssue(project, operation, minutes);
            if (issue != null) {
                issues.add(issue);
            }
        }
        return issues;
    }

    @Nullable
    private static ValidationIssue dutyCycleIssue(Project project, Operation operation, long minutes) {
        if (!(operation instanceof LaserOperation)) {
            return null;
        }
        ToolPreset preset = operation.getToolPreset().orElse(null);
        if (preset == null) {
            return null;
        }
        Tool tool = project.tools().get(preset.getToolId());
        // A non-positive maximum would make the threshold and the percentage meaningless, so such
        // tools are skipped.
        if (!(tool instanceof LaserTool laserTool) || laserTool.getMaxPower() <= 0) {
            return null;
        }
        int power = ((LaserOperation) operation).resolvePowerValue();
        int maxPower = laserTool.getMaxPower();
        if (power <= maxPower * LASER_DUTY_CYCLE_FRACTION) {
            return null;
        }
        // The percentage is relative to the tool maximum. A power of 900 out of 1000 reports 90%.
        int pct = (int) Math.round(100.0 * power / maxPower);
        String opName = operation.getName() != null ? operation.getName() : "Laser operation";
        return new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
            String.format("Laser power is %d%%, but this job runs about %d min — Sienci recommends staying at or "
                    + "below 80%% for jobs over 15 minutes to protect the diode", pct, minutes),
            "Lower the laser power to 80% or below, or split the job into shorter runs");
    }
}
