package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPathArcFitter;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Builds the cutting groups of {@link BaseOperation#getPathGroups()}:
 * arc fit, resolved parameters, tool info and labels.
 */
final class CuttingGroupEnricher {

    private CuttingGroupEnricher() {}

    /**
     * Tool identity resolved from the operation's tool preset.
     *
     * @param id the tool's identifier; null if no tool preset is set
     * @param number the tool's programmed number; 0 if no tool preset is set
     * @param name the tool's name
     * @param manualChange whether the tool requires a manual change
     */
    private record ToolInfo(@Nullable UUID id, int number,
                            @Nullable String name, boolean manualChange) {
    }

    /**
     * The cutting groups for this operation. With selector fan-out
     * ({@link BaseOperation#isSelectorFanout}) they come from
     * {@link OperationRegionFanout}; otherwise the operation's raw groups
     * are enriched by {@link #enrich}.
     *
     * @return the cutting groups, empty when the operation produced none
     */
    static List<CuttingGroup> groups(BaseOperation op) {
        // The fan-out path returns its own groups and does not go through enrich here.
        if (op.isSelectorFanout()) {
            return OperationRegionFanout.pathGroups(op);
        }
        List<CuttingGroup> raw = op.createCuttingGroups();
        // An empty result short-circuits before feed resolution, so an operation with no groups
        // never throws for missing feeds.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        return enrich(op, raw);
    }

    /**
     * Create enriched cutting groups by copying the configured values
     * from this operation.
     *
     * @param rawGroups the raw cutting groups to enrich
     * @return enriched cutting groups with configuration applied
     */
    static List<CuttingGroup> enrich(BaseOperation op, List<CuttingGroup> rawGroups) {
        // Arc-fit first; a no-op unless enabled in the project config.
        List<CuttingGroup> groups = arcFit(op, rawGroups);

        // Resolved once before the loop; a missing feed or entry strategy throws before any group
        // is built.
        double hfr = op.resolveHFeedRate();
        double vfr = op.resolveVFeedRate();
        double mr = op.resolveMicroRetract();
        double os = op.resolveOverscanDistance();
        EntryStrategy es = op.resolveEntryStrategy();
        SweepProfile sp = op.resolveSweepProfile();
        ToolInfo tool = toolInfo(op);
        // A zero or negative rpm is passed on as null so no literal S0 is emitted.
        Integer rpm = normalizeRpm(op.resolveRpmValue());
        Integer power = op.resolveLaserPower();
        String opName = op.getName();
        // A group stays preordered if either the group itself or the operation asks for it.
        boolean preserve = op.preservesEmittedPathOrder();
        PolygonSet keepInsideRegion = op.getOperationRegion();

        int groupCount = groups.size();
        List<CuttingGroup> out = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            CuttingGroup g = groups.get(i);
            // The 0.0 argument is the same for every group.
            out.add(new CuttingGroup(
                    g.paths(),
                    hfr, vfr, mr, os,
                    es, tool.id(), tool.number(),
                    0.0,
                    sp,
                    label(g, opName, groupCount, i),
                    tool.name(), rpm,
                    g.clearingOrder(), tool.manualChange(),
                    power,
                    g.preordered() || preserve,
                    keepInsideRegion));
        }
        return out;
    }

    /** Arc-fits the groups when the project enables arc fitting. */
    private static List<CuttingGroup> arcFit(BaseOperation op, List<CuttingGroup> groups) {
        if (op.getProject() == null) {
            return groups;
        }
        OptimizationConfig config = op.getProject().getOptimizationConfig();
        if (!config.isArcFitEnabled()) {
            return groups;
        }
        // Fitting runs before parameters are attached, so enriched groups carry the fitted paths.
        return CuttingPathArcFitter.fromConfig(config).fitArcs(groups);
    }

    private static ToolInfo toolInfo(BaseOperation op) {
        UUID toolId = op.getToolPreset()
                .map(ToolPreset::getToolId)
                .orElse(null);
        // Without a preset tool the info is id null, number 0, no name.
        if (toolId == null) {
            return new ToolInfo(null, 0, null, false);
        }
        if (op.getProject() == null) {
            return new ToolInfo(toolId, 0, null, false);
        }
        // The number is looked up even when the tool itself is not found, so a known id with no
        // tool keeps its number.
        int toolNum = op.getProject().tools().numberOf(toolId);
        Tool tool = op.getProject().tools().get(toolId);
        if (tool == null) {
            return new ToolInfo(toolId, toolNum, null, false);
        }
        return new ToolInfo(toolId, toolNum, tool.getName(),
                tool.isManualToolChange());
    }

    /**
     * A zero or negative spindle speed means "unset" and becomes null
     * rather than a literal S0.
     */
    private static @Nullable Integer normalizeRpm(@Nullable Integer rpm) {
        // Example: 0 or -100 become null, 12000 passes through.
        return (rpm != null && rpm <= 0) ? null : rpm;
    }

    /**
     * Label a cutting group: an explicitly carried label wins;
     * multi-group results get the "{name} — pass {i+1}" form;
     * single-group results carry the operation name.
     */
    private static String label(CuttingGroup g, String opName, int groupCount, int i) {
        String existing = g.label();
        // A label already on the group is kept even when there are several groups.
        if (existing != null) {
            return existing;
        }
        // Pass numbers are 1-based: the third of three groups is "name — pass 3".
        return (groupCount > 1)
                ? opName + BaseOperation.PASS_LABEL_INFIX + (i + 1)
                : opName;
    }
}
