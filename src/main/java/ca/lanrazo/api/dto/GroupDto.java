package ca.lanrazo.api.dto;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * API mirror of {@link OperationGroup}. Carries the group's settings plus child
 * operation ids in order.
 *
 * <p>Nullable overrides are null when the group does not set them.
 *
 * @param id             group id
 * @param type           always {@code "group"}
 * @param childIds       ordered ids of the operations that belong to this group
 * @param toolPresetId   tool preset applied to the group; null when unset
 * @param hFeedRate      horizontal feed-rate override; null when unset
 * @param vFeedRate      vertical feed-rate override; null when unset
 * @param depthOfCut     depth-of-cut override; null when unset
 * @param stepover       stepover override; null when unset
 * @param rpm            spindle RPM override; null when unset
 * @param direction      cut direction override as enum name; null when unset
 * @param coolant        coolant mode override as enum name; null when unset
 * @param finishPass     finish-pass override; null when unset
 * @param springPass     spring pass override; null when unset
 * @param clearShoulders shoulder-clearing override; null when unset
 * @param expanded       UI expand/collapse state mirrored from {@link OperationGroup#isExpanded()}
 * @param autoOptimize   the group's auto-optimize flag
 * @param entryStrategy  the group's entry strategy; null when unset
 */
public record GroupDto(
        String id,
        String type,
        List<String> childIds,
        @Nullable String toolPresetId,
        @Nullable Double hFeedRate,
        @Nullable Double vFeedRate,
        @Nullable Double depthOfCut,
        @Nullable Double stepover,
        @Nullable Integer rpm,
        @Nullable String direction,
        @Nullable String coolant,
        @Nullable Double finishPass,
        @Nullable Boolean springPass,
        @Nullable Boolean clearShoulders,
        boolean expanded,
        boolean autoOptimize,
        @Nullable EntryStrategyDto entryStrategy) {

    /**
     * Immutable copy that also rejects a null list or null ids. Every other field is stored as
     * given.
     */
    public GroupDto {
        childIds = List.copyOf(childIds);
    }

    /**
     * A child's id is listed in the same order that getChildren returns the children. Each
     * nullable override stays null when the group leaves it unset, so clients can tell "inherit"
     * apart from an explicit value. Direction and coolant are sent as enum names.
     */
    public static GroupDto from(OperationGroup group) {
        // The list is sized to the child count because it is filled with exactly one id per child.
        List<String> childIds = new ArrayList<>(group.getChildren().size());
        for (Operation child : group.getChildren()) childIds.add(child.getId().toString());
        return new GroupDto(
                group.getId().toString(),
                "group",
                childIds,
                group.getToolPresetId() == null ? null : group.getToolPresetId().toString(),
                group.getHFeedRate(),
                group.getVFeedRate(),
                group.getDepthOfCut(),
                group.getStepover(),
                group.getRpm(),
                group.getDirection() == null ? null : group.getDirection().name(),
                group.getCoolant() == null ? null : group.getCoolant().name(),
                group.getFinishPass(),
                group.getSpringPass(),
                group.getClearShoulders(),
                group.isExpanded(),
                group.isAutoOptimize(),
                EntryStrategyDto.from(group.getEntryStrategy()));
    }
}
