/*
 * An immutable record of what an operation type requires and supports, plus the machine kinds it
 * runs on. Three shared constants cover common spindle and laser cases.
 */
package ca.lanrazo.cam.operation;

import java.util.List;

public record OperationCapabilities(
        boolean requiresEdge,
        boolean supportsIslands,
        boolean supportsTabs,
        boolean supportsSelector,
        List<String> compatibleMachines
) {
    public OperationCapabilities {
        // List.copyOf makes an immutable copy and throws on a null list or null elements.
        compatibleMachines = List.copyOf(compatibleMachines);
    }

    public OperationCapabilities(boolean requiresEdge, boolean supportsIslands,
                                  boolean supportsTabs, List<String> compatibleMachines) {
        // The four-argument form always sets supportsSelector to true, as all three constants do.
        this(requiresEdge, supportsIslands, supportsTabs, true, compatibleMachines);
    }

    public static final OperationCapabilities SPINDLE_EDGE_ONLY =
            new OperationCapabilities(true, false, false, List.of("spindle"));

    public static final OperationCapabilities SPINDLE_EDGE_WITH_ISLANDS =
            new OperationCapabilities(true, true, false, List.of("spindle"));

    public static final OperationCapabilities LASER_EDGE_ONLY =
            new OperationCapabilities(true, false, false, List.of("laser"));
}
