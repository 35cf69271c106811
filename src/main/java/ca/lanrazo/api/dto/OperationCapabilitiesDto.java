package ca.lanrazo.api.dto;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.selector.SelectorCapable;

import java.util.List;

/**
 * Wire shape of {@link OperationCapabilities} — what geometry and features an
 * operation type supports.
 *
 * @param requiresEdge       true when the operation needs an edge
 * @param supportsIslands    whether the operation accepts islands
 * @param supportsTabs       whether the operation accepts tabs
 * @param supportsSelector   operation class is a {@link SelectorCapable}
 * @param compatibleMachines machine ids this operation is usable with
 */
public record OperationCapabilitiesDto(
        boolean requiresEdge,
        boolean supportsIslands,
        boolean supportsTabs,
        boolean supportsSelector,
        List<String> compatibleMachines) {

    /**
     * Immutable copy. A null list or null machine id is rejected.
     */
    public OperationCapabilitiesDto {
        compatibleMachines = List.copyOf(compatibleMachines);
    }

    public static OperationCapabilitiesDto from(
            OperationCapabilities caps,
            Class<? extends Operation> opClass) {
        // supportsSelector is not part of OperationCapabilities. It is true when opClass
        // implements SelectorCapable, subclasses included.
        return new OperationCapabilitiesDto(
                caps.requiresEdge(),
                caps.supportsIslands(),
                caps.supportsTabs(),
                SelectorCapable.class.isAssignableFrom(opClass),
                caps.compatibleMachines());
    }
}
