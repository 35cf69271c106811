package ca.lanrazo.cam.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

// ============= Abstract Base Class =============

/**
 * Base class for tool implementations providing common tool-metadata handling
 * (origin ids, part number, slot, manual-change flag).
 */
public abstract class AbstractTool implements Tool {

    /**
     * Kept unique and in first-seen order; addOriginId drops nulls and repeats, but setOriginIds
     * copies its list as given.
     */
    private final List<UUID> originIds = new ArrayList<>();
    @Nullable private String partNumber;
    private int toolNumber;
    private boolean manualToolChange;

    @Override
    public List<UUID> getOriginIds() {
        // Read-only view over the live list, so later additions show through it but callers cannot
        // mutate it.
        return Collections.unmodifiableList(originIds);
    }

    @Override
    public void addOriginId(UUID id) {
        // A null id is ignored, and an id already present is not added again.
        if (id != null && !originIds.contains(id)) {
            originIds.add(id);
        }
    }

    /**
     * Replace the origin-id list.
     * Preserves insertion order of the given list.
     */
    public void setOriginIds(List<UUID> ids) {
        // Cleared first, so a null argument leaves the tool with no origin ids rather than the old
        // ones.
        originIds.clear();
        if (ids != null) {
            originIds.addAll(ids);
        }
    }

    @Nullable
    @Override
    public String getPartNumber() {
        return partNumber;
    }

    @Override
    public void setPartNumber(@Nullable String partNumber) {
        this.partNumber = partNumber;
    }

    @Override
    public int getToolNumber() {
        return toolNumber;
    }

    @Override
    public void setToolNumber(int toolNumber) {
        this.toolNumber = toolNumber;
    }

    @Override
    public boolean isManualToolChange() {
        return manualToolChange;
    }

    @Override
    public void setManualToolChange(boolean manualToolChange) {
        this.manualToolChange = manualToolChange;
    }

    /** Copies the tool metadata (origin ids, part number, slot and manual flag) from this tool to a copy. */
    protected void copyToolMetadataTo(AbstractTool target) {
        // Goes through addOriginId, so ids the target already holds are not duplicated.
        for (UUID id : originIds) {
            target.addOriginId(id);
        }
        target.setPartNumber(partNumber);
        target.setToolNumber(toolNumber);
        target.setManualToolChange(manualToolChange);
    }
}
