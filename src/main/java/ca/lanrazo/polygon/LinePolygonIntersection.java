package ca.lanrazo.polygon;

/**
 * Represents an intersection between a line segment and a polygon.
 *
 */
public record LinePolygonIntersection(
    Point point,
    int edgeIndex,
    double lineParameter,
    double edgeParameter,
    IntersectionType type
) {

  /**
   * Returns {@code true} if this is a crossing intersection.
   *
   * @return {@code true} for {@link IntersectionType#CROSSING}
   */
  public boolean isCrossing() {
    return type == IntersectionType.CROSSING;
  }

  /**
   * Returns {@code true} if the intersection is near the start or end vertex of the edge.
   *
   * @return {@code true} if edge parameter is near 0.0 or 1.0
   */
  public boolean isAtVertex() {
    // Uses the same 1e-9 tolerance as LineIntersector, so the result agrees with its vertex
    // classification.
    return edgeParameter < 1e-9 || edgeParameter > 0.999999999;
  }

  /**
   * Returns a string representation of this intersection.
   *
   * @return a description including point, edge index, parameter, and type
   */
  @Override
  public String toString() {
    return String.format("Intersection[%s at edge %d, t=%.4f, type=%s]",
        point, edgeIndex, lineParameter, type);
  }
}
