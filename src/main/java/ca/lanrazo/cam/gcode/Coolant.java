package ca.lanrazo.cam.gcode;

/**
 * Requested Coolant operation.
 *
 * See also {@link CoolantConfig}.
 */
public enum Coolant {
    /**
     * A request for a coolant mode; the actual M codes come from CoolantConfig.
     */
    OFF,
    STREAM,
    MIST,
    AIR
}
