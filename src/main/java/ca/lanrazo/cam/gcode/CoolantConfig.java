package ca.lanrazo.cam.gcode;

/**
 * Pairs the on and off M codes for one coolant output.
 */
public record CoolantConfig(String onCommand, String offCommand) {
    public String getOnCommand() { return onCommand; }
    public String getOffCommand() { return offCommand; }

    /**
     * Mist coolant configuration.
     * On: M7, Off: M9
     */
    public static final CoolantConfig MIST = new CoolantConfig("M7", "M9");

    /**
     * Air blast configuration.
     * On: M8, Off: M9
     */
    public static final CoolantConfig AIR = new CoolantConfig("M8", "M9");
}
