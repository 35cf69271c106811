package ca.lanrazo.cam.geometry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Abstract base class for parts that modify geometry from another part
 * Pure CAM concept - no JavaFX dependencies
 */
public abstract class PartModifier implements Part {
    private final Part base;
    private String label;
    private boolean enabled = true;

    /**
     * Optional notifier hook, run on any change to the modifier — rename,
     * enable toggle, parameter edit, or a change in the base part.
     */
    private transient Runnable changeListener;

    /**
     * Cache for transformed paths.
     * - null = not yet computed, will be computed lazily
     * - non-null = cached output of {@link #getPaths()}
     * Cleared by {@link #markChanged()} so the next read recomputes from
     * {@code base.getPaths()}.
     */
    private transient SortedSet<Path> cachedPaths;

    /**
     * Create a modifier wrapping another part
     *
     * @param base  the part to modify
     * @param label user-facing label
     */
    protected PartModifier(Part base, String label) {
        if (base == null) {
            throw new IllegalArgumentException("Base part cannot be null");
        }
        this.base = base;
        this.label = label;

        // Wire ourselves as the base's change listener so any geometry-affecting
        // mutation upstream propagates through the modifier chain and drops
        // cached output derived from stale upstream paths.
        base.setChangeListener(this::markChanged);
    }

    /**
     * Get the wrapped base part
     */
    public Part getBase() {
        return base;
    }

    /**
     * Get the type identifier for this modifier (e.g., "OffsetPart")
     */
    public abstract String getType();

    /**
     * Transform the paths from the base part
     * Override this to apply your modification
     *
     * @param basePaths paths from the base part
     * @return transformed paths
     */
    protected abstract SortedSet<Path> transform(SortedSet<Path> basePaths);

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        // A label change invalidates the cache too, even though the label plays no part in
        // transform.
        markChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        markChanged();
    }

    /**
     * Cache invalidation handle.
     *
     * <p>Called from {@link #setEnabled}, {@link #setLabel} and the base's
     * change listener. Cached {@link #getPaths()} output is dropped so the
     * next caller triggers a recompute against the (current) base, and the
     * change listener, if any, is run.
     */
    protected final void markChanged() {
        // The cache is cleared before the listener runs, so a listener that reads getPaths sees
        // the recomputed output.
        cachedPaths = null;
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * Get paths from this part.
     *
     * <ul>
     *   <li>Disabled modifiers return {@code base.getPaths()} verbatim (transform not invoked).
     *   <li>Enabled modifiers compute {@code transform(base.getPaths())}.
     * </ul>
     * The result is memoized until {@link #markChanged()} is called.
     *
     * @return ordered set of paths (cached on first read per modifier state)
     */
    @Override
    public SortedSet<Path> getPaths() {
        // A cached set is returned as is, so a caller that edits it changes what every later
        // caller sees until markChanged runs.
        if (cachedPaths != null) {
            return cachedPaths;
        }

        // The base is read fresh on each recompute, so stacked modifiers resolve bottom-up through
        // their own caches.
        SortedSet<Path> result = enabled ? transform(base.getPaths()) : base.getPaths();

        cachedPaths = result;
        return result;
    }

    /**
     * For a modifier the source paths are exactly what {@link #getPaths()}
     * returns. Stacked modifiers compose: deeper stacks see only the previous
     * modifier's output as their source set.
     */
    @Override
    public SortedSet<Path> getSourcePaths() {
        // Unlike a leaf part, this is the transformed output, so the find helpers on a modifier
        // search its results.
        return getPaths();
    }

    @Override
    public Optional<Path> getPath(UUID id) {
        for (Path path : getPaths()) {
            if (path.getId().equals(id)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }

    /**
     * For modifiers, ALL transformed output paths are selectable.
     *
     * @return unmodifiable collection of all current path outputs
     */
    @Override
    public Collection<Path> getSelectablePaths() {
        return Collections.unmodifiableCollection(getPaths());
    }

    /**
     * Derived from the base part — modifiers don't have their own
     * id / name; they decorate the base.
     */
    @Override
    public UUID getId() {
        // A modifier shares its base's id, so it cannot be told apart from its base by id alone.
        return base.getId();
    }

    @Override
    public String getName() {
        return base.getName();
    }

    /**
     * Modifiers proxy path-group state through to their base part — the
     * user's groups are part-level metadata, not modifier-level state.
     */
    @Override
    public java.util.List<PathGroup> getPathGroups() {
        return base.getPathGroups();
    }

    @Override
    public void addPathGroup(PathGroup group) {
        base.addPathGroup(group);
    }

    @Override
    public void removePathGroup(java.util.UUID id) {
        base.removePathGroup(id);
    }

    @Override
    public BoundingBox getBoundingBox() {
        return boundingBox(getPaths());
    }

    @Override
    public double getWidth() {
        return getBoundingBox().width();
    }

    @Override
    public double getHeight() {
        return getBoundingBox().height();
    }

    @Override
    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    // ========== Helper methods ==========

    protected static BoundingBox boundingBox(SortedSet<Path> paths) {
        // Unlike the interface helper, this starts from the largest finite values and uses a flag,
        // so an empty set yields a zero box at the origin rather than infinities.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        boolean hasPoints = false;
        for (Path path : paths) {
            for (PathSegment segment : path.getSegments()) {
                minX = Math.min(minX, Math.min(segment.start().x(), segment.end().x()));
                minY = Math.min(minY, Math.min(segment.start().y(), segment.end().y()));
                maxX = Math.max(maxX, Math.max(segment.start().x(), segment.end().x()));
                maxY = Math.max(maxY, Math.max(segment.start().y(), segment.end().y()));
                hasPoints = true;

                // For arcs, include the arc's own extents
                if (segment instanceof ArcSegment arc) {
                    var bb = arc.boundingBox();
                    minX = Math.min(minX, bb.minX());
                    minY = Math.min(minY, bb.minY());
                    maxX = Math.max(maxX, bb.maxX());
                    maxY = Math.max(maxY, bb.maxY());
                }
            }
        }
        // No paths or only empty paths give (0,0,0,0), width and height zero, instead of an
        // exception.
        return hasPoints ? new BoundingBox(minX, minY, maxX, maxY) : new BoundingBox(0, 0, 0, 0);
    }
}
