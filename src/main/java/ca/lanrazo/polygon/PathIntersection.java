package ca.lanrazo.polygon;

/**
 * Represents the intersection of two polygon edges.
 *
 * <p>An intersection consists of a point where two edges cross, plus
 * parametric coordinates on each edge describing the position along
 * that edge where the crossing occurs.
 *
 * @param point the intersection point
 * @param edgeIndex1 index of the first edge (edge from vertex i to vertex i+1)
 * @param parameter1 parameter along edge 1, in {@code [0, 1]}
 * @param edgeIndex2 index of the second edge (edge from vertex j to vertex j+1)
 * @param parameter2 parameter along edge 2, in {@code [0, 1]}
 */
public record PathIntersection(
        Point point,
        int edgeIndex1,
        double parameter1,
        int edgeIndex2,
        double parameter2
) {
    @Override
    public String toString() {
        return String.format("PathIntersection[%s, edge1=%d(%.4f), edge2=%d(%.4f)]",
                point, edgeIndex1, parameter1, edgeIndex2, parameter2);
    }
}
