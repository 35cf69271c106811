package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The value-resolution half of {@link OperationGroup}'s preset cascade — the
 * "group → preset → parent group" order, resolved here so
 * the group class only declares <em>which</em> value a child asks for.
 */
final class GroupCascade {

    private GroupCascade() {
    }

    /**
     * Returns a cascaded value by checking the group's local overrides first,
     * then its tool preset, then its parent group's cascade (recursively).
     *
     * @param <T>          value type
     * @param presetGetter function to extract the value from a BaseToolPreset
     * @return the first non-null value found, or null if none
     */
    @Nullable
    static <T> T resolve(OperationGroup group, Function<BaseToolPreset, T> presetGetter) {
        // 1. Local override
        T val = presetGetter.apply(snapshot(group));
        if (val != null) return val;

        // 2. Group's tool preset
        if (group.getToolPresetId() != null && group.getProject() != null) {
            // A preset that is missing or not a BaseToolPreset is skipped and the walk continues
            // to the parent.
            ToolPreset preset = group.getProject().presets().get(group.getToolPresetId());
            if (preset instanceof BaseToolPreset btp) {
                T presetVal = presetGetter.apply(btp);
                if (presetVal != null) return presetVal;
            }
        }

        // 3. Parent group (recursive)
        OperationGroup parent = group.getParentGroup();
        // Recursion ends at a group with no parent; a cycle in parent links would not terminate.
        return (parent != null) ? parent.cascadeValue(presetGetter) : null;
    }

    /**
     * Snapshot the group's local override values into a temporary BaseToolPreset.
     */
    private static BaseToolPreset snapshot(OperationGroup group) {
        // Random id and name are placeholders; this preset is never stored.
        BaseToolPreset p = new BaseToolPreset(UUID.randomUUID(), "group-overrides",
                (UUID) null, null);
        p.setHFeedRate(group.getHFeedRate());
        p.setVFeedRate(group.getVFeedRate());
        p.setDepthOfCut(group.getDepthOfCut());
        p.setStepover(group.getStepover());
        p.setRpm(group.getRpm());
        p.setEntryStrategy(group.getOpEntryStrategy());
        p.setDirection(group.getDirection());
        p.setFinishPass(group.getFinishPass());
        p.setSpringPass(group.getSpringPass());
        p.setClearShoulders(group.getClearShoulders());
        p.setCoolant(group.getCoolant());
        return p;
    }
}
