/*
 * Collects every issue for a project, in order: project settings, each preset, duplicated tool
 * numbers, each operation, and last the laser duty cycle from the estimated toolpath duration.
 * Each operation first reports its own structural issues; five specialised validators then receive
 * the same resolved tool, BaseOperation and source name. The result is a plain list, and
 * hasCriticalIssues tests it for critical entries.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.project.ToolpathStats;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Validates a project and its operations for completeness and correctness.
 */
public class ProjectValidator {

    public List<ValidationIssue> validate(Project project) {
        // Uses the project's own machine; a null project passes a null machine so the other
        // overload reports the missing project.
        return validate(project, project != null ? project.getMachine() : null);
    }

    public List<ValidationIssue> validate(Project project, Machine machine) {
        // A null project yields exactly one critical issue in an immutable singleton list, and no
        // other check runs.
        if (project == null) {
            return Collections.singletonList(new ValidationIssue(
            ValidationIssue.Severity.CRITICAL,
            "Project",
            "No project loaded"
            ));
        }

        List<ValidationIssue> issues = new ArrayList<>();

        // Validate project settings
        if (project.getStock() == null) {
            issues.add(new ValidationIssue(
            ValidationIssue.Severity.CRITICAL,
            "Stock",
            "Stock dimensions not configured",
            "Set stock size in Project Settings"
            ));
        }

        // Zero or a negative value counts as unset.
        if (project.getSafeZ() <= 0) {
            issues.add(new ValidationIssue(
            ValidationIssue.Severity.CRITICAL,
            "Safe Z",
            "Safe Z height not configured",
            "Set Safe Z in Project Settings"
            ));
        }

        // Validate each preset: fields the user must set (independent of any operation).
        for (ToolPreset preset : project.presets().all()) {
            // When the looked-up tool is not a LaserTool, the preset's laser mode alone decides
            // between the laser and endmill checks.
            issues.addAll(PresetValidator.validate(preset, project.tools().get(preset.getToolId())));
        }

        // Tool numbers shared by more than one tool-library tool.
        issues.addAll(ToolNumberValidator.duplicateNumberIssues(project.tools().all(), "tools"));

        // Validate operations
        if (project.getOperations().isEmpty()) {
            issues.add(new ValidationIssue(
            ValidationIssue.Severity.WARNING,
            "Operations",
            "No operations defined",
            "Create operations from imported parts"
            ));
        } else {
            // Each operation is checked against the machine passed in, not the project's own, so
            // the two-argument overload can test another machine.
            for (Operation operation : project.getOperations()) {
                issues.addAll(validateOperation(operation, machine));
            }
        }

        // Laser duty-cycle check (needs the whole-job estimated duration)
        ToolpathStats stats = project.generation().getToolpathStats();
        // Without stats the duration is 0 seconds, which is below the 15-minute threshold, so the
        // duty-cycle check adds nothing.
        double jobSeconds = stats != null ? stats.estimatedDurationSeconds() : 0.0;
        issues.addAll(laserDutyCycleIssues(project, jobSeconds));

        return issues;
    }

    public List<ValidationIssue> validateOperation(Operation operation, Machine machine) {
        if (operation == null) {
            return Collections.emptyList();
        }
        List<ValidationIssue> issues = new ArrayList<>();
        String opName = operation.validationSource();

        // Operation validates its own structural requirements
        issues.addAll(operation.validateOperation());

        ToolPreset preset = operation.getToolPreset().orElse(null);
        // Without a preset only the operation's own structural issues are returned, and every
        // tool-dependent check is skipped.
        if (preset == null) {
            return issues;
        }

        Project opProject = operation.getProject();
        // The tool is resolved through the operation's own project; when that project is null the
        // tool stays null, and each validator handles the missing tool itself.
        Tool tool = opProject != null ? opProject.tools().get(preset.getToolId()) : null;
        // Null for operations that are not a BaseOperation; the validators then skip or adapt the
        // checks that need depth, feed or coolant values.
        BaseOperation baseOp = operation instanceof BaseOperation b ? b : null;

        issues.addAll(LaserImageValidator.issues(operation, tool, opName));
        issues.addAll(ToolReachValidator.issues(baseOp, tool, opName));
        issues.addAll(OperationLimitsValidator.issues(operation, baseOp, tool, machine, opName));
        issues.addAll(VoxelResolutionValidator.issues(baseOp, opProject, opName));
        issues.addAll(DogboneValidator.issues(operation, baseOp, tool, opName));

        return issues;
    }

    /**
     * True if any issue is critical; an empty list gives false.
     */
    public static boolean hasCriticalIssues(List<ValidationIssue> issues) {
        return issues.stream().anyMatch(ValidationIssue::isCritical);
    }

    /** Duty-cycle issues for the given job duration. */
    List<ValidationIssue> laserDutyCycleIssues(Project project, double jobSeconds) {
        return LaserDutyCycleValidator.issues(project, jobSeconds);
    }
}
