/*
 * Bundles an immutable, non-empty list of cutting paths with the feed, retract, overscan, entry,
 * tool, spindle, ordering and region settings that belong to all of them. Every shorter
 * constructor delegates to the canonical one with defaults for its trailing components. The
 * compact constructor then validates and copies the path list. Each with-method rebuilds the whole
 * record with one component replaced, so that validation applies to every group created.
 */
package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.polygon.PolygonSet;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A non-empty group of cutting paths sharing tool, feed and entry settings.
 */
public record CuttingGroup(
        List<CuttingPath> paths,
        double hFeedRate,
        double vFeedRate,
        double microRetract,
        double overscan,
        @Nullable EntryStrategy entryStrategy,
        @Nullable UUID toolId,
        int toolNumber,
        double targetEngagement,
        @Nullable SweepProfile sweepProfile,
        @Nullable String label,
        @Nullable String toolName,
        @Nullable Integer rpm,
        @Nullable ClearingOrder clearingOrder,
        boolean manualToolChange,
        @Nullable Integer power,
        boolean preordered,
        @Nullable PolygonSet keepInsideRegion) {

    /**
     * Paths-only group: feeds, retract, overscan and engagement are 0.0, tool number is 0, every
     * nullable setting is null and both flags are false, so hasSettings() returns false for it.
     */
    public CuttingGroup(List<CuttingPath> paths) {
        this(paths, 0.0, 0.0, 0.0, 0.0, null, null, 0, 0.0, null, null, null, null, null, false, null, false, null);
    }

    /**
     * Each shorter constructor fills its missing trailing components the same way: null for
     * nullable settings and false for manualToolChange and preordered. All of them pass through
     * the compact constructor below.
     */
    public CuttingGroup(List<CuttingPath> paths, double hFeedRate, double vFeedRate,
                        double microRetract, double overscan, @Nullable EntryStrategy entryStrategy,
                        @Nullable UUID toolId, int toolNumber,
                        double targetEngagement, @Nullable SweepProfile sweepProfile) {
        this(paths, hFeedRate, vFeedRate, microRetract, overscan, entryStrategy, toolId, toolNumber,
             targetEngagement, sweepProfile, null, null, null, null, false, null, false, null);
    }

    public CuttingGroup(List<CuttingPath> paths, double hFeedRate, double vFeedRate,
                        double microRetract, double overscan, @Nullable EntryStrategy entryStrategy,
                        @Nullable UUID toolId, int toolNumber,
                        double targetEngagement, @Nullable SweepProfile sweepProfile,
                        @Nullable String label) {
        this(paths, hFeedRate, vFeedRate, microRetract, overscan, entryStrategy, toolId, toolNumber,
             targetEngagement, sweepProfile, label, null, null, null, false, null, false, null);
    }

    public CuttingGroup(List<CuttingPath> paths, double hFeedRate, double vFeedRate,
                        double microRetract, double overscan, @Nullable EntryStrategy entryStrategy,
                        @Nullable UUID toolId, int toolNumber,
                        double targetEngagement, @Nullable SweepProfile sweepProfile,
                        @Nullable String label, @Nullable String toolName) {
        this(paths, hFeedRate, vFeedRate, microRetract, overscan, entryStrategy, toolId, toolNumber,
             targetEngagement, sweepProfile, label, toolName, null, null, false, null, false, null);
    }

    public CuttingGroup(List<CuttingPath> paths, double hFeedRate, double vFeedRate,
                        double microRetract, double overscan, @Nullable EntryStrategy entryStrategy,
                        @Nullable UUID toolId, int toolNumber,
                        double targetEngagement, @Nullable SweepProfile sweepProfile,
                        @Nullable String label, @Nullable String toolName, @Nullable Integer rpm) {
        this(paths, hFeedRate, vFeedRate, microRetract, overscan, entryStrategy, toolId, toolNumber,
             targetEngagement, sweepProfile, label, toolName, rpm, null, false, null, false, null);
    }

    /**
     * Most complete convenience form. power and keepInsideRegion can only be set through the
     * canonical constructor, and preordered can also be set through withPreordered.
     */
    public CuttingGroup(List<CuttingPath> paths, double hFeedRate, double vFeedRate,
                        double microRetract, double overscan, @Nullable EntryStrategy entryStrategy,
                        @Nullable UUID toolId, int toolNumber,
                        double targetEngagement, @Nullable SweepProfile sweepProfile,
                        @Nullable String label, @Nullable String toolName, @Nullable Integer rpm,
                        @Nullable ClearingOrder clearingOrder, boolean manualToolChange) {
        this(paths, hFeedRate, vFeedRate, microRetract, overscan, entryStrategy, toolId, toolNumber,
             targetEngagement, sweepProfile, label, toolName, rpm, clearingOrder, manualToolChange, null, false, null);
    }

    /**
     * Runs for every construction route, including the with-methods, so a group never holds a null
     * or empty path list.
     */
    public CuttingGroup {
        if (paths == null || paths.isEmpty()) {
            throw new IllegalArgumentException("CuttingGroup requires at least one path");
        }
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the group. It throws NullPointerException if any path is null.
        paths = List.copyOf(paths);
    }

    /**
     * Copies every other component unchanged. Because the result goes through the compact
     * constructor, passing an empty list throws IllegalArgumentException.
     */
    public CuttingGroup withPaths(List<CuttingPath> newPaths) {
        return new CuttingGroup(newPaths, hFeedRate, vFeedRate, microRetract, overscan,
                entryStrategy, toolId, toolNumber, targetEngagement, sweepProfile,
                label, toolName, rpm, clearingOrder, manualToolChange, power, preordered, keepInsideRegion);
    }

    /**
     * This and the remaining with-methods each replace one component and copy the other seventeen,
     * returning a new record rather than changing this one.
     */
    public CuttingGroup withClearingOrder(@Nullable ClearingOrder newOrder) {
        return new CuttingGroup(paths, hFeedRate, vFeedRate, microRetract, overscan,
                entryStrategy, toolId, toolNumber, targetEngagement, sweepProfile,
                label, toolName, rpm, newOrder, manualToolChange, power, preordered, keepInsideRegion);
    }

    public CuttingGroup withLabel(@Nullable String newLabel) {
        return new CuttingGroup(paths, hFeedRate, vFeedRate, microRetract, overscan,
                entryStrategy, toolId, toolNumber, targetEngagement, sweepProfile,
                newLabel, toolName, rpm, clearingOrder, manualToolChange, power, preordered, keepInsideRegion);
    }

    public CuttingGroup withPreordered(boolean value) {
        return new CuttingGroup(paths, hFeedRate, vFeedRate, microRetract, overscan,
                entryStrategy, toolId, toolNumber, targetEngagement, sweepProfile,
                label, toolName, rpm, clearingOrder, manualToolChange, power, value, keepInsideRegion);
    }

    /**
     * True only when both feed rates are strictly positive and an entry strategy is set;
     * microRetract, overscan, tool and spindle values are not checked. A group with hFeedRate 1200
     * and vFeedRate 0 reports false.
     */
    public boolean hasSettings() {
        return hFeedRate > 0 && vFeedRate > 0 && entryStrategy != null;
    }
}
