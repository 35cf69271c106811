/*
 * Collects validation issues for a LaserRasterOperation. Wiring is checked first, and if it fails
 * the list is returned at once. Otherwise a missing image and a dpmm of 0 or less are each
 * reported as critical, and the horizontal feed is checked last.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation for {@link LaserRasterOperation}.
 */
final class LaserRasterValidator {

    private LaserRasterValidator() {}

    static List<ValidationIssue> validate(LaserRasterOperation op) {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = op.validationSource();
        if (!LaserValidation.appendWiring(op, source, issues)) {
            return issues;
        }

        if (op.getImage() == null) {
            issues.add(LaserValidation.critical(source, "Image must be set"));
        }

        if (op.getDpmm() <= 0) {
            issues.add(LaserValidation.critical(source, "Dots per mm must be greater than 0"));
        }

        LaserValidation.appendHorizontalFeed(op, source, issues);

        return issues;
    }
}
