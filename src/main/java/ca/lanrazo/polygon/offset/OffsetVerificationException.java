package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.Point;

/**
 * Thrown when an offset result vertex lies closer to the input boundary than
 * the requested offset distance — the offset gouged inward across the true
 * offset (see {@link OffsetVerifier}).
 */
public final class OffsetVerificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * The point is transient, so it is not kept when the exception is serialized and vertex()
     * returns null after deserialization.
     */
    private final transient Point vertex;
    private final double actualDistance;
    private final double requiredDistance;

    OffsetVerificationException(Point vertex, double actualDistance,
                                    double requiredDistance) {
        // The message includes gouge depth, computed the same way as gougeDepth(), and says how to
        // turn the check off.
        super(String.format(
                "offset result vertex %s is %.6f from the input boundary but the "
                        + "offset distance is %.6f — the offset gouged %.6f inside the "
                        + "true offset (disable with OffsetOptions.verify=false)",
                vertex, actualDistance, requiredDistance,
                requiredDistance - actualDistance));
        this.vertex = vertex;
        this.actualDistance = actualDistance;
        this.requiredDistance = requiredDistance;
    }

    /** The offending result vertex. */
    public Point vertex() {
        return vertex;
    }

    /** The vertex's actual distance to the nearest input boundary. */
    public double actualDistance() {
        return actualDistance;
    }

    /** The requested offset distance (all result vertices should be at least
     *  this far from the input boundary). */
    public double requiredDistance() {
        return requiredDistance;
    }

    /** The gouge depth: how far inside the true offset the vertex dipped. */
    public double gougeDepth() {
        return requiredDistance - actualDistance;
    }
}
