package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.project.Project;

import javax.annotation.Nullable;

/**
 * Resolves the machine's laser scan offset (mm) for the scan planners; 0 when
 * no project or machine is attached.
 */
final class LaserScanCompensation {

    private LaserScanCompensation() {}

    /**
     * A missing project or machine gives 0, meaning no scan compensation.
     */
    static double resolve(@Nullable Project project) {
        if (project == null || project.getMachine() == null) {
            return 0.0;
        }
        return project.getMachine().getLaserScanOffsetMm();
    }
}
