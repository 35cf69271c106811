package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.WindingDirection;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract base class for path modifiers that transform paths non-destructively at the
 * point of use.
 *
 * <p>Modifiers wrap a base path and produce a modified version on demand, holding a
 * reference to the untouched data in a private field. Identity and naming come from the
 * base (non-destructive), but the geometry is typically different.</p>
 *
 * <h2>Non-Destructive Design</h2>
 *
 * <p>The base path is never modified. Modifiers hold a reference to it and produce a
 * transformed version on demand. This enables:</p>
 * <ul>
 *   <li>Instant operation removal (just remove the modifier)</li>
 *   <li>Parameter adjustment without re-acquiring geometry</li>
 *   <li>Multiple modifiers stacking on a single path</li>
 *   <li>Clear separation between source data and processed data</li>
 * </ul>
 *
 * <p>{@link #getName()} appends the modifier's name to the base name. {@code getId()},
 * {@code isClosed()} and {@code getAttributes()} come from the base; geometric operations
 * such as {@code distributePoints()}, {@code closestPointTo()} and {@code reverse()} operate
 * on the modified geometry.</p>
 *
 * <h2>Lazy Evaluation</h2>
 *
 * <p>Modified segments are calculated lazily and cached. For operations requiring more
 * than just segments, a {@link BasePath} is created from the modified data to handle
 * the complexity of {@link Path} methods.</p>
 *
 * @see AbstractDogboneModifier
 */
public abstract class PathModifier implements Path {

    /** The base path being modified (never mutated). */
    protected final Path base;

    /** Cached modified segments (lazily computed). */
    private volatile List<PathSegment> cachedSegments;

    /** Cached modified path for delegating Path operations (lazily created). */
    private volatile Path modifiedPath;

    /**
     * Creates a new path modifier wrapping the given base path.
     *
     * @param base the base path to modify (must not be null)
     * @throws IllegalArgumentException if base is null
     */
    protected PathModifier(Path base) {
        // A null base is rejected up front, since every delegated call dereferences base.
        if (base == null) {
            throw new IllegalArgumentException("Base path cannot be null");
        }
        this.base = base;
    }

    /**
     * Gets the base (unmodified) path.
     *
     * @return the base path being modified
     */
    public Path getBase() {
        return base;
    }

    @Override
    public UUID getId() {
        return base.getId();
    }

    @Override
    public String getName() {
        // Append the modifier display name for clarity.
        return base.getName() + " (" + getModifierName() + ")";
    }

    @Override
    public void setName(String name) {
        // Delegate to base (modifiers don't change the identity)
        base.setName(name);
    }

    @Override
    public boolean isClosed() {
        return base.isClosed();
    }

    @Override
    public Map<String, String> getAttributes() {
        return base.getAttributes();
    }

    // ========== Segment Operations ==========

    @Override
    public final List<PathSegment> getSegments() {
        // Two threads racing here may both compute the segments; the volatile write means each
        // sees a fully published list, and the last write wins.
        if (cachedSegments == null) {
            cachedSegments = computeModifiedSegments();
        }
        return cachedSegments;
    }

    /**
     * Invalidates cached segments and derived data.
     *
     * <p>Call this when modifier parameters change to force recalculation
     * on next access.</p>
     */
    protected void invalidateCache() {
        // modifiedPath is cleared as well, because it was built from the old segments.
        cachedSegments = null;
        modifiedPath = null;
    }

    /**
     * Gets a human-readable name for this modifier type (e.g., "corner-dogbone").
     * This will be appended in parentheses to the base path name.
     *
     * @return the modifier type name
     */
    protected abstract String getModifierName();

    /**
     * Computes the modified segments from the base path.
     *
     * <p>Called lazily and cached. Must return a complete list of segments
     * implementing the modifier's transformation.</p>
     *
     * @return complete list of modified segments
     */
    protected abstract List<PathSegment> computeModifiedSegments();

    /**
     * Gets or creates a cached modified path with the transformed segments.
     *
     * <p>This is lazily initialized when Path methods are called.
     * It represents what a BasePath with the modified segments would look like.</p>
     *
     * @return cached modified path
     */
    protected Path getModifiedPath() {
        if (modifiedPath == null) {
            // The BasePath holds the same segment list instance returned by getSegments.
            modifiedPath = new BasePath(
                base.getId(),  // Same ID as base (non-destructive identity)
                base.getName() + " (" + getModifierName() + ")",
                getSegments(),
                base.isClosed(),
                base.getAttributes()
            );
        }
        return modifiedPath;
    }

    // ========== Path Interface Methods (Delegate to Modified Path) ==========

    @Override
    public WindingDirection getDirection() {
        // Winding comes from the modified geometry, which the reliefs can change from the base's.
        return getModifiedPath().getDirection();
    }

    @Override
    public Path reverse() {
        return getModifiedPath().reverse();
    }

    @Override
    public double getLength() {
        return getModifiedPath().getLength();
    }

    @Override
    public PathPoint getPointAtDistance(double distance) {
        return getModifiedPath().getPointAtDistance(distance);
    }

    @Override
    public PathPoint getPointAtParameter(double t) {
        return getModifiedPath().getPointAtParameter(t);
    }

    @Override
    public PathPoint closestPointTo(Point3D point) {
        return getModifiedPath().closestPointTo(point);
    }

    @Override
    public List<PathPoint> distributePoints(int count) {
        return getModifiedPath().distributePoints(count);
    }

    @Override
    public Path reorderFrom(PathPoint startPoint) {
        return getModifiedPath().reorderFrom(startPoint);
    }

    @Override
    public Path offset(double distance) {
        return getModifiedPath().offset(distance);
    }

    @Override
    public Path offset(double distance, JoinStyle joinStyle) {
        return getModifiedPath().offset(distance, joinStyle);
    }

    @Override
    public List<Path> offsetToMultiple(double distance, JoinStyle joinStyle) {
        return getModifiedPath().offsetToMultiple(distance, joinStyle);
    }

    @Override
    public Path copy() {
        // Return a copy of the modified version, not a PathModifier
        return getModifiedPath().copy();
    }

    @Override
    public int compareTo(Path other) {
        // A null other sorts before this modifier.
        if (other == null) {
            return 1;
        }
        // Compare by ID (same as base)
        return this.getId().compareTo(other.getId());
    }
}
