/*
 * Runs two checks on image engrave operations: a missing bitmap, and a scan-line spacing finer
 * than the laser's Y spot size. Each check returns an optional issue and issues collects them in
 * that order, so operations of any other type get an empty list.
 */
package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.laser.ImageEngraveOperation;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Image-related and laser-specific operation checks: a missing image on {@code ImageEngraveOperation}
 * and a laser scan-line pitch that is finer than the laser spot (burning the surface more than once).
 */
final class LaserImageValidator {

    private LaserImageValidator() {
    }

    /**
     * The tool may be null; then only the missing-image check can fire.
     */
    static List<ValidationIssue> issues(Operation operation, @Nullable Tool tool, String opName) {
        List<ValidationIssue> issues = new ArrayList<>();
        missingImageIssue(operation, opName).ifPresent(issues::add);
        scanLinePitchIssue(operation, tool, opName).ifPresent(issues::add);
        return issues;
    }

    private static Optional<ValidationIssue> missingImageIssue(Operation operation, String opName) {
        if (operation instanceof ImageEngraveOperation img) {
            if (img.getImage() == null) {
                return Optional.of(new ValidationIssue(ValidationIssue.Severity.CRITICAL, opName,
                    "Image engraving requires a bitmap image, but none is set",
                    "Set an image on the operation, or use a laser hatch fill to engrave vector artwork"));
            }
        }
        return Optional.empty();
    }

    private static Optional<ValidationIssue> scanLinePitchIssue(Operation operation,
                                                                @Nullable Tool tool,
                                                                String opName) {
        // A missing image skips this check, so that operation gets only the critical issue; the
        // negated dpmm test also rejects NaN along with zero and negatives, which keeps the
        // division below finite.
        if (!(operation instanceof ImageEngraveOperation img) || img.getImage() == null
            || !(tool instanceof LaserTool laserTool) || !(img.getDpmm() > 0)) {
            return Optional.empty();
        }
        // The pitch is the inverse of dots per millimetre, e.g. 10 dpmm gives 0.1 mm between
        // lines.
        double linePitch = 1.0 / img.getDpmm();
        double spot = laserTool.getSpotSizeY();
        // Warns only for a positive spot strictly wider than the pitch, e.g. at 10 dpmm (0.1 mm) a
        // 0.15 mm spot warns but a 0.1 mm spot does not.
        if (!(spot > 0 && linePitch < spot)) {
            return Optional.empty();
        }
        // The suggested resolution is the inverse of the spot size, e.g. a 0.15 mm spot suggests
        // about 7 dpmm.
        return Optional.of(new ValidationIssue(ValidationIssue.Severity.WARNING, opName,
            String.format("Scan lines are %.3g mm apart (%.0f dpmm) but the laser spot is %.3g mm wide — "
                    + "adjacent lines overlap and burn the surface more than once",
                    linePitch, img.getDpmm(), spot),
            String.format("Lower the resolution to about %.0f dpmm (one line per spot width) or coarser",
                1.0 / spot)));
    }
}
