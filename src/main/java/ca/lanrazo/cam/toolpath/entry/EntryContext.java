package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.PolygonSet;

import java.util.Objects;

/**
 * Context for generating entry move segments.
 *
 * <p>Immutable parameter object bundling all spatial parameters needed for entry moves.
 *
 * <p>When you only have basic information (just an entry point and Z heights), use
 * the {@link #simple} factory method or {@link #builder()}:</p>
 * <pre>{@code
 * // Simplest usage - just entry point and Z levels
 * EntryContext ctx = EntryContext.simple(point, 0, -10, 100);
 *
 * // Or use the builder for more options
 * EntryContext ctx = EntryContext.builder()
 *     .entryPoint(point)
 *     .startZ(0)
 *     .targetZ(-10)
 *     .feedRate(100)
 *     .build();
 * }</pre>
 *
 * <p>For path-based entry strategies (ramp, slot), include path information:</p>
 * <pre>{@code
 * EntryContext ctx = EntryContext.builder()
 *     .entryPoint(point)
 *     .startZ(0)
 *     .targetZ(-10)
 *     .path(contourPath)
 *     .pathPoint(pathPointAtEntry)
 *     .feedRate(100)
 *     .build();
 * }</pre>
 * <p>Note: Path information is required to use {@link RampEntry} or {@link SlotEntry}.
 * Attempting to use these strategies without path context will throw an exception.</p>
 */
public final class EntryContext {
    /** The XY position where the entry move begins. */
    private final Point3D entryPoint;

    /** The Z position before entry begins. */
    private final double startZ;

    /** The final Z position after entry completes. */
    private final double targetZ;

    /** The feed rate for entry moves. */
    private final double feedRate;

    /** Optional contour path (null if entry doesn't need path information). */
    private final Path path;

    /** Optional entry position on the path (null if entry doesn't need path information). */
    private final PathPoint pathPoint;

    /** Optional area for advanced planning (null if not needed). */
    private final PolygonSet area;

    private EntryContext(Builder builder) {
        // entryPoint is the only required field; path, pathPoint and area may stay null.
        this.entryPoint = Objects.requireNonNull(builder.entryPoint, "entryPoint is required");
        // Z values and feed rate default to 0 when they are not set on the builder.
        this.startZ = builder.startZ;
        this.targetZ = builder.targetZ;
        this.feedRate = builder.feedRate;
        this.path = builder.path;
        this.pathPoint = builder.pathPoint;
        this.area = builder.area;
    }

    /**
     * Returns the XY position where the entry move begins.
     *
     * @return the entry point in 3D space
     */
    public Point3D getEntryPoint() {
        return entryPoint;
    }

    /**
     * Returns the Z position before entry begins.
     *
     * @return the starting Z coordinate
     */
    public double getStartZ() {
        return startZ;
    }

    /**
     * Returns the final Z position after entry completes.
     *
     * @return the target Z coordinate
     */
    public double getTargetZ() {
        return targetZ;
    }

    /**
     * Returns the feed rate for entry moves.
     *
     * @return the entry feed rate
     */
    public double getFeedRate() {
        return feedRate;
    }

    /**
     * Returns the optional contour path for path-based entry strategies.
     *
     * @return the contour path, or null if not provided
     */
    public Path getPath() {
        return path;
    }

    /**
     * Returns the optional entry position on the path.
     *
     * @return the position on the path where entry begins, or null if not provided
     */
    public PathPoint getPathPoint() {
        return pathPoint;
    }

    /**
     * Returns the optional area for advanced planning.
     *
     * @return the area polygon, or null if not provided
     */
    public PolygonSet getArea() {
        return area;
    }

    /**
     * Checks if path information is available for path-based entry strategies.
     *
     * @return true if both path and pathPoint are available
     */
    public boolean hasPath() {
        // Path-based strategies need both the path and the point on it; either one alone is not
        // enough.
        return path != null && pathPoint != null;
    }

    /**
     * Checks if area information is available.
     *
     * @return true if area is available
     */
    public boolean hasArea() {
        return area != null;
    }

    /**
     * Creates a new builder for constructing an entry context.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a simple entry context with just the essential parameters.
     *
     * <p>This is the easiest way to create an entry context when you don't have
     * full path information.
     *
     * @param entryPoint the XY position where entry begins
     * @param startZ     the Z position before entry
     * @param targetZ    the final Z position after entry
     * @param feedRate   the feed rate for entry moves
     * @return a new EntryContext with the specified parameters
     */
    public static EntryContext simple(Point3D entryPoint, double startZ, double targetZ, double feedRate) {
        // Leaves path, pathPoint and area null, so RampEntry and SlotEntry will reject this
        // context.
        return builder()
                .entryPoint(entryPoint)
                .startZ(startZ)
                .targetZ(targetZ)
                .feedRate(feedRate)
                .build();
    }

    @Override
    public String toString() {
        // The path and area are shown only as presence flags, not printed in full.
        return "EntryContext[entry=" + entryPoint +
               ", startZ=" + startZ +
               ", targetZ=" + targetZ +
               ", hasPath=" + hasPath() +
               ", hasArea=" + hasArea() +
               "]";
    }

    /**
     * Builder for {@link EntryContext}.
     *
     * <p>All configuration is performed through a fluent interface, and the final object
     * is constructed by calling {@link #build()}.</p>
     */
    public static final class Builder {
        /**
         * Fields are plain and mutable; the builder may be reused, and each build captures the
         * current values.
         */
        private Point3D entryPoint;
        private double startZ;
        private double targetZ;
        private double feedRate;
        private Path path;
        private PathPoint pathPoint;
        private PolygonSet area;

        private Builder() {
        }

        /**
         * Sets the entry point for the begin of the move.
         *
         * @param entryPoint the XY position where entry begins
         * @return this builder
         */
        public Builder entryPoint(Point3D entryPoint) {
            this.entryPoint = entryPoint;
            return this;
        }

        /**
         * Sets the starting Z position before entry.
         *
         * @param startZ the Z position before entry
         * @return this builder
         */
        public Builder startZ(double startZ) {
            this.startZ = startZ;
            return this;
        }

        /**
         * Sets the target Z position after entry completes.
         *
         * @param targetZ the final Z position after entry
         * @return this builder
         */
        public Builder targetZ(double targetZ) {
            this.targetZ = targetZ;
            return this;
        }

        /**
         * Sets the feed rate for entry moves.
         *
         * @param feedRate the entry feed rate
         * @return this builder
         */
        public Builder feedRate(double feedRate) {
            this.feedRate = feedRate;
            return this;
        }

        /**
         * Sets the optional contour path for path-based entry strategies.
         *
         * @param path the contour path
         * @return this builder
         */
        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        /**
         * Sets the optional entry position on the path.
         *
         * @param pathPoint the position on the path where entry begins
         * @return this builder
         */
        public Builder pathPoint(PathPoint pathPoint) {
            this.pathPoint = pathPoint;
            return this;
        }

        /**
         * Sets the optional area for advanced planning.
         *
         * @param area the area polygon for the entry operation
         * @return this builder
         */
        public Builder area(PolygonSet area) {
            this.area = area;
            return this;
        }

        /**
         * Builds and returns the configured {@link EntryContext} instance.
         *
         * @return the configured entry context
         * @throws NullPointerException if required fields (entryPoint) are not set
         */
        public EntryContext build() {
            // Throws NullPointerException here if entryPoint was never set.
            return new EntryContext(this);
        }
    }
}
