package ca.lanrazo.cam.operation.laser;

/**
 * Interface for operations carried out by a laser tool.
 */
public interface LaserOperation {

    /**
     * Resolves the laser power value for this operation.
     *
     * @return the resolved power value
     */
    Integer resolvePowerValue();
}
